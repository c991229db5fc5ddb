package util.rand

import util.platform.PlatformSupport
import java.io.Serializable

/**
 * Class that generates integer source values.
 */
abstract class IntSource {

    /**
     * Gets next integer source value.
     */
    abstract val value: Int

    /**
     * The companion is itself an IntSource, so IntSource.value draws from the platform default
     * random.
     */
    companion object : IntSource(), Serializable {

        private val random = PlatformSupport.implementations.defaultRandom()

        override val value: Int
            get() = random.value
    }

}
