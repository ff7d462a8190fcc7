/*
 * Function object that reads only the options map and stops that device's recording; CameraManager
 * reports true through the wrapped promise whether or not a recording ran.
 */
package app.camera

import expo.modules.kotlin.Promise

class StopRecordPromiseCommand : (Any?, Any?) -> Unit {
    fun stopRecord(args: Array<out Any>, promise: Promise) {
        val cameraArgs = CameraArgs(args[0] as Map<*, *>)
        // Only the options map is read here, and the promise goes to the callback wrapper.
        CameraManager.getInstance().stopRecord(cameraArgs, ResultBoolCallback3(promise))
    }

    override fun invoke(p1: Any?, p2: Any?) =
        stopRecord(p1 as Array<out Any>, p2 as Promise)
}
