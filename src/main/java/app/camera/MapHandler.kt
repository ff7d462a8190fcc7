/*
 * Wraps the first argument's config map in CameraArgs and stops sound to the phone.
 */
package app.camera

object MapHandler : (Array<Any?>) -> Any {
  @Suppress("UNCHECKED_CAST")
  override fun invoke(args: Array<Any?>): Any {
    val config = args[0] as Map<String, Any>
    CameraManager.instance.stopSoundToPhone(CameraArgs(config))
    return Unit
  }
}
