/*
 * Reads the audio output codec id of the camera channel named by the options map, giving null when
 * no camera matches the device id.
 */
package app.camera

class AudioOutputCodecQuery : (Any?) -> Any? {
    override fun invoke(p1: Any?) =
        getAudioOutputCodecId(p1 as Array<Any?>)

    fun getAudioOutputCodecId(args: Array<Any?>): Any? {
        val cameraArgs = CameraArgs(args[0] as Map<*, *>)
        return CameraManager.getInstance().getCamera(cameraArgs.deviceId)
            ?.TK_getAudioOutputCodecId(cameraArgs.channel)
    }

}
