/*
 * Function object that unpacks a String uid, an Int channel and an options map, then starts
 * recording through CameraManager with the promise wrapped in a callback.
 */
package app.camera

import expo.modules.kotlin.Promise

class StartRecordPromiseCommand : (Any?, Any?) -> Unit {
    fun startRecord(args: Array<out Any>, promise: Promise) {
        val uid = args[0] as String
        // The element must be a boxed Int; a Long or Double throws ClassCastException.
        val channel = args[1] as Int
        val cameraArgs = CameraArgs(args[2] as Map<*, *>)
        // The promise is handed to the callback wrapper, and this method does not settle it
        // itself.
        CameraManager.getInstance().startRecord(uid, channel, cameraArgs, ResultBoolCallback2(promise))
    }

    override fun invoke(p1: Any?, p2: Any?) =
        startRecord(p1 as Array<out Any>, p2 as Promise)
}
