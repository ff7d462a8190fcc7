package app.camera

class SessionConnectCommand : (Any?) -> Any? {
    override fun invoke(p1: Any?) =
        connectSession(p1 as Array<Any?>)

    /**
     * Expects a String host, then an Int timeout, then the options map, in that order.
     */
    fun connectSession(args: Array<Any?>) {
        val host = args[0] as String
        val reconnectTimeout = args[1] as Int
        val cameraArgs = CameraArgs(args[2] as Map<*, *>)
        CameraManager.getInstance().sendBase64Order(host, reconnectTimeout, cameraArgs)
    }
}
