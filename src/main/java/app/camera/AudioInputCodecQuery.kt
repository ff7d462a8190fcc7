/*
 * Reads the audio input codec id of the camera channel named by the options map, giving null when
 * no camera matches the device id.
 */
package app.camera

class AudioInputCodecQuery : (Any?) -> Any? {
    override fun invoke(p1: Any?) =
        getAudioInputCodecId(p1 as Array<Any?>)

    fun getAudioInputCodecId(args: Array<Any?>): Any? {
        val cameraArgs = CameraArgs(args[0] as Map<*, *>)
        return CameraManager.getInstance().getCamera(cameraArgs.deviceId)
            ?.TK_getAudioInputCodecId(cameraArgs.channel)
    }

}
