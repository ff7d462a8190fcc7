/*
 * Sets decode delay times on one camera channel, taking the delay and maximum delay as Long values
 * and then the options map.
 */
package app.camera

class DecodeDelayCommand : (Any?) -> Any? {
    override fun invoke(p1: Any?) =
        setDecodeDelayTime(p1 as Array<Any?>)

    fun setDecodeDelayTime(args: Array<Any?>): Unit? {
        // Both casts need boxed Long values; an Int in either position makes the cast throw.
        val delayTime = args[0] as Long
        val maxDelayTime = args[1] as Long
        val cameraArgs = CameraArgs(args[2] as Map<*, *>)
        val camera = CameraManager.getInstance().getCamera(cameraArgs.deviceId) ?: return null
        camera.TK_setDecodeDelayTime(cameraArgs.channel, delayTime, maxDelayTime)
        return Unit
    }

}
