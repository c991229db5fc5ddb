/*
 * Contract for model enums: a numeric size code and the model family.
 */
package app.device

interface ModelSpec {
    val size: Int
    val cleaningType: ModelFamily
}
