/*
 * Single-entry model spec with size code 4096, always in the SDP family.
 */
package app.device

enum class SnowmanModel(override val size: Int) : ModelSpec {
    SNOWMAN(4096),
    ;

    override val cleaningType: ModelFamily get() = ModelFamily.SDP

    companion object
}
