package app.viewmodel

/**
 * Mutable implementation of [CreationExtras].
 */
public class MutableCreationExtras(
    initialExtras: CreationExtras = EmptyCreationExtras
) : CreationExtras() {

    /**
     * Copies the initial entries once. Later changes to initialExtras are not seen here.
     */
    init {
        getStore().putAll(initialExtras.getStore())
    }

    /**
     * Associate the given [key] with [t].
     *
     * @param key a key to add
     * @param t a value that corresponds to [key]
     */
    public fun <T> set(key: CreationKey<T>, t: T) {
        getStore()[key] = t
    }

    /**
     * The cast is unchecked. Only set's signature ties each stored value to its key's type.
     */
    override fun <T> get(key: CreationKey<T>): T? {
        @Suppress("UNCHECKED_CAST")
        return getStore()[key] as T?
    }
}
