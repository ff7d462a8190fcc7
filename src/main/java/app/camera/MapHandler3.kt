/*
 * Wraps the config map in CameraArgs and stops that stream, returning Unit.
 */
package app.camera

object MapHandler3 : (Array<Any?>) -> Any {
  @Suppress("UNCHECKED_CAST")
  override fun invoke(args: Array<Any?>): Any {
    val map = args[0] as Map<String, Any>
    CameraManager.instance.stopStream(CameraArgs(map))
    return Unit
  }
}
