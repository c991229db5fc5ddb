/*
 * Supplies each Random from the RandomStorage owned by this instance.
 */
package util.rand

import java.util.Random

internal class ThreadRandom : RandomSource() {

    private val storage = RandomStorage()

    override fun getRandom(): Random = storage.get()

}
