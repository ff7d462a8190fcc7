package app.camera

import expo.modules.kotlin.Promise

class AsyncQueryPromiseCommand : (Any?, Any?) -> Unit {
    /**
     * Expects a String key and then the options map, and the callback wrapper receives the
     * promise.
     */
    fun fetchWithCallback(args: Array<out Any>, promise: Promise) {
        val key = args[0] as String
        val cameraArgs = CameraArgs(args[1] as Map<*, *>)
        CameraManager.getInstance().getSnapShotImage(key, cameraArgs, ResultBoolCallback(promise))
    }

    override fun invoke(p1: Any?, p2: Any?) =
        fetchWithCallback(p1 as Array<out Any>, p2 as Promise)
}
