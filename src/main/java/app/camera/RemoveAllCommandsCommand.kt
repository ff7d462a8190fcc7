/*
 * Removes all commands from the camera given by the options map; a null result means no camera
 * matched.
 */
package app.camera

class RemoveAllCommandsCommand : (Any?) -> Any? {
    override fun invoke(p1: Any?) =
        removeAllCommands(p1 as Array<Any?>)

    fun removeAllCommands(args: Array<Any?>): Unit? {
        val cameraArgs = CameraArgs(args[0] as Map<*, *>)
        val camera = CameraManager.getInstance().getCamera(cameraArgs.deviceId) ?: return null
        camera.TK_removeAllCmd()
        return Unit
    }
}
