/*
 * Removes all commands from the camera given by the options map, then resolves the promise.
 */
package app.camera

import expo.modules.kotlin.Promise

class RemoveAllCommandsPromise : (Any?, Any?) -> Unit {
    fun removeAllCommands(args: Array<out Any>, promise: Promise) {
        val cameraArgs = CameraArgs(args[0] as Map<*, *>)
        val camera = CameraManager.getInstance().getCamera(cameraArgs.deviceId)
        // The promise resolves null whether or not a camera matched, so callers cannot tell the
        // two cases apart.
        camera?.TK_removeAllCmd()
        promise.resolve(null)
    }

    override fun invoke(p1: Any?, p2: Any?) =
        removeAllCommands(p1 as Array<out Any>, p2 as Promise)
}
