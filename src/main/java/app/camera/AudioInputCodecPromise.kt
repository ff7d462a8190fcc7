package app.camera

import expo.modules.kotlin.Promise

class AudioInputCodecPromise : (Any?, Any?) -> Unit {
    fun getAudioInputCodecId(args: Array<out Any>, promise: Promise) {
        val cameraArgs = CameraArgs(args[0] as Map<*, *>)
        // When no camera matches the device id, this resolves null and makes no further call.
        val camera = CameraManager.getInstance().getCamera(cameraArgs.deviceId) ?: return promise.resolve(null)
        promise.resolve(camera.TK_getAudioInputCodecId(cameraArgs.channel))
    }

    override fun invoke(p1: Any?, p2: Any?) =
        getAudioInputCodecId(p1 as Array<out Any>, p2 as Promise)
}
