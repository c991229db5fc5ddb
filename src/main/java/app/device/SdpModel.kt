/*
 * Lists SDP-family models, using each integer code as the ModelSpec size.
 */
package app.device

enum class SdpModel(private val code: Int) : ModelSpec {
  U05(5);
  
  companion object {}
  
  override val size get() = code
  override val cleaningType: ModelFamily get() = ModelFamily.SDP
}
