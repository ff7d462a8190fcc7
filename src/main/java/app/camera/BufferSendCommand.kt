package app.camera

class BufferSendCommand : (Any?) -> Any? {
    override fun invoke(p1: Any?) =
        sendBuffer(p1 as Array<Any?>)

    fun sendBuffer(args: Array<Any?>) {
        val data = args[0] as IntArray
        val channel = args[1] as Int
        val cmd = args[2] as Int
        val cameraArgs = CameraArgs(args[3] as Map<*, *>)
        // The manager takes the options before cmd, which differs from the incoming positional
        // order.
        CameraManager.getInstance().sendBuffer(data, channel, cameraArgs, cmd)
    }
}
