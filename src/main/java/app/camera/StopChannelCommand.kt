/*
 * Function object whose single argument must be an argument array; it stops that camera channel
 * and its invoke result is Unit.
 */
package app.camera

/**
 * Stops the channel that its String deviceId and Int channel arguments name.
 */
class StopChannelCommand : (Any?) -> Any? {
    override fun invoke(p1: Any?) =
        stopChannel(p1 as Array<Any?>)

    fun stopChannel(args: Array<Any?>) {
        // Expects a String and then an Int, and any other type throws ClassCastException.
        CameraManager.getInstance().stopChannel(args[0] as String, args[1] as Int)
    }
}
