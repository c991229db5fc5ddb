/*
 * Supplies RandomSource with the calling thread's ThreadLocalRandom instead of a newly built
 * Random.
 */
package app.random

import util.rand.RandomSource
import java.util.Random
import java.util.concurrent.ThreadLocalRandom

class ThreadLocalRandomProvider : RandomSource() {
    override fun createRandom(): Random {
        return ThreadLocalRandom.current()
    }
}
