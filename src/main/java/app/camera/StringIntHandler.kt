/*
 * Starts a device's channel; any Number is accepted for it, so 2.7 becomes channel 2.
 */
package app.camera

object StringIntHandler : (Array<Any?>) -> Any {
  override fun invoke(args: Array<Any?>): Any {
    val deviceId = args[0] as String
    val ch = (args[1] as Number).toInt()
    CameraManager.instance.startChannel(deviceId, ch)
    return Unit
  }
}
