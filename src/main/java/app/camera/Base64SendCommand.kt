/*
 * Function object that unpacks a base64 string, a command number and an options map from an
 * argument array, and passes them to CameraManager.sendBase64Order.
 */
package app.camera

class Base64SendCommand : (Any?) -> Any? {
    /**
     * The result is Unit, since sendBase64Order returns nothing.
     */
    override fun invoke(p1: Any?) =
        sendBase64Order(p1 as Array<Any?>)

    /**
     * Expects a String base64, then an Int cmd, then the options map, in that order.
     */
    fun sendBase64Order(args: Array<Any?>) {
        val base64 = args[0] as String
        val cmd = args[1] as Int
        val cameraArgs = CameraArgs(args[2] as Map<*, *>)
        CameraManager.getInstance().sendBase64Order(base64, cmd, cameraArgs)
    }
}
