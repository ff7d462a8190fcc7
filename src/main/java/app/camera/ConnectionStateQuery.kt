/*
 * Reduces a camera's connection to a single number, checking the channel before the session so
 * that a connected channel ranks highest.
 */
package app.camera

class ConnectionStateQuery : (Any?) -> Any? {
    override fun invoke(p1: Any?) =
        getConnectionState(p1 as Array<Any?>)

    // 2: channel connected, 1: only the session connected, 0: otherwise
    fun getConnectionState(args: Array<Any?>): Int {
        val cameraArgs = CameraArgs(args[0] as Map<*, *>)
        val camera = CameraManager.getInstance().getCamera(cameraArgs.deviceId)
        // A missing camera makes both null-safe calls yield null, which fails each equality test
        // and gives 0.
        return if (camera?.TK_isChannelConnected(cameraArgs.channel) == true) {
            2
        } else if (camera?.TK_isSessionConnected() == true) {
            1
        } else {
            0
        }
    }

}
