/*
 * Holds values by key until they are taken once; take removes the entry, so a second take gives
 * null.
 */
package activity

object TransientStore {
    private val store = HashMap<String, Any>()

    fun take(key: String): Any? = store.remove(key)

    fun put(key: String, value: Any) {
        store[key] = value
    }
}
