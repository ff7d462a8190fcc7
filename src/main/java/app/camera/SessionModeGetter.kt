/*
 * Returns CameraManager's session mode for the device id, wrapped in a map under sessionMode.
 */
package app.camera

object SessionModeGetter : (Array<Any?>) -> Any {
  override fun invoke(args: Array<Any?>): Any {
    val deviceId = args[0] as String
    return mapOf("sessionMode" to CameraManager.instance.getSessionMode(deviceId))
  }
}
