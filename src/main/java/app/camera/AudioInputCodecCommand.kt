/*
 * Sets an audio input codec id on one camera channel, taking the codec id first and the options
 * map second.
 */
package app.camera

class AudioInputCodecCommand : (Any?) -> Any? {
    override fun invoke(p1: Any?) =
        setAudioInputCodecId(p1 as Array<Any?>)

    fun setAudioInputCodecId(args: Array<Any?>): Unit? {
        val codecId = args[0] as Int
        val cameraArgs = CameraArgs(args[1] as Map<*, *>)
        // Null means no camera matched the device id; Unit means the setter ran.
        val camera = CameraManager.getInstance().getCamera(cameraArgs.deviceId) ?: return null
        camera.TK_setAudioInputCodecId(cameraArgs.channel, codecId)
        return Unit
    }

}
