package f8

/**
 * Parameters are contravariant and the result covariant, as in Kotlin's own function types.
 */
interface p_2<in P1, in P2, out R> : Function<R> {
    /** Invokes the function with the specified arguments. */
    fun h(p1: P1, p2: P2): R
}
