/*
 * Function object that unpacks a file path and an options map, then asks CameraManager for a
 * snapshot, with the result reported through a callback wrapper around the promise. Wrong element
 * types throw ClassCastException, and a short array throws an index exception.
 */
package app.camera

import expo.modules.kotlin.Promise

class SnapShotPromiseCommand : (Any?, Any?) -> Unit {
    /**
     * Expects a String file path and then the options map, and the callback wrapper receives the
     * promise.
     */
    fun getSnapShotImage(args: Array<out Any>, promise: Promise) {
        val filePath = args[0] as String
        val cameraArgs = CameraArgs(args[1] as Map<*, *>)
        CameraManager.getInstance().getSnapShotImage(filePath, cameraArgs, ResultBoolCallback(promise))
    }

    override fun invoke(p1: Any?, p2: Any?) =
        getSnapShotImage(p1 as Array<out Any>, p2 as Promise)
}
