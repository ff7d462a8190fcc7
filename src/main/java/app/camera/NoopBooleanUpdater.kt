/*
 * Accepts a CameraView and a nullable Boolean and ignores both.
 */
package app.camera

object NoopBooleanUpdater : (CameraView, Boolean?) -> Unit {
  override fun invoke(view: CameraView, value: Boolean?) {
    // no-op
  }
}
