package app.camera

import expo.modules.kotlin.Promise as q_2

class AudioOutputCodecPromise : (Any?, Any?) -> Unit {
    fun getAudioOutputCodecId(args: Array<out Any>, promise: q_2) {
        // The options map is read from the promise argument itself
        val cameraArgs = CameraArgs(promise as Map<*, *>)
        // When no camera matches the device id, this returns and makes no further call.
        val camera = CameraManager.getInstance().getCamera(cameraArgs.deviceId) ?: return
        camera.TK_getAudioOutputCodecId(cameraArgs.channel)
    }

    override fun invoke(p1: Any?, p2: Any?) =
        getAudioOutputCodecId(p1 as Array<out Any>, p2 as q_2)
}
