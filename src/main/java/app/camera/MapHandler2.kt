/*
 * Wraps the config map in CameraArgs and starts its stream, always passing true.
 */
package app.camera

object MapHandler2 : (Array<Any?>) -> Any {
  @Suppress("UNCHECKED_CAST")
  override fun invoke(args: Array<Any?>): Any {
    val map = args[0] as Map<String, Any>
    CameraManager.instance.startStream(CameraArgs(map), true)
    return Unit
  }
}
