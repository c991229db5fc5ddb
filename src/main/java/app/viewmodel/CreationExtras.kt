package app.viewmodel

/**
 * Holds typed values looked up by CreationKey. The store sits in the base class so that one
 * instance can copy another's entries. EmptyCreationExtras returns null for every key.
 */
public abstract class CreationExtras {
    /**
     * Empty creation extras with no data.
     */
    public object EmptyCreationExtras : CreationExtras() {
        override fun <T> get(key: CreationKey<T>): T? = null
    }

    /**
     * Key for the elements of [CreationExtras]
     *
     * @param T type of an element associated with this key. Used as a type-safety marker
     * and not instantiated at runtime.
     */
    public interface CreationKey<T>

    /**
     * Returns an element associated with [key] if it is contained in the [CreationExtras].
     * Or `null`, if there is no element associated with [key].
     *
     * @param key the key of the element to return.
     *
     * @return an element or `null`.
     */
    abstract operator fun <T> get(key: CreationKey<T>): T?

    private val store = mutableMapOf<CreationKey<*>, Any?>()

    /**
     * Returns map of all [CreationKey] that are present in the [CreationExtras].
     */
    fun getStore(): MutableMap<CreationKey<*>, Any?> = store
}
