/*
 * Passes the Boolean flag and the config map, wrapped in CameraArgs, to startSoundToPhone, then
 * returns Unit.
 */
package app.camera

object MapBooleanHandler2 : (Array<Any?>) -> Any {
  @Suppress("UNCHECKED_CAST")
  override fun invoke(args: Array<Any?>): Any {
    val enable = args[0] as Boolean
    val map = args[1] as Map<String, Any>
    CameraManager.instance.startSoundToPhone(enable, CameraArgs(map))
    return Unit
  }
}
