/*
 * Applies speak audio formats to one camera channel, with arguments in the order format, frame
 * length, channels, sample rate, then the options map.
 */
package app.camera

class AudioSpeakFormatsCommand : (Any?) -> Any? {
    override fun invoke(p1: Any?) =
        setAudioSpeakFormats(p1 as Array<Any?>)

    fun setAudioSpeakFormats(args: Array<Any?>): Unit? {
        val format = args[0] as Int
        val frameLength = args[1] as Int
        val channels = args[2] as Int
        val sampleRate = args[3] as Int
        val cameraArgs = CameraArgs(args[4] as Map<*, *>)
        // Returns null without applying anything when no camera matches.
        val camera = CameraManager.getInstance().getCamera(cameraArgs.deviceId) ?: return null
        camera.TK_setAudioSpeakFormats(cameraArgs.channel, format, frameLength, channels, sampleRate)
        return Unit
    }

}
