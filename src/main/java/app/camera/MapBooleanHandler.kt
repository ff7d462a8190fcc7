package app.camera

/**
 * Argument order is flag then config, but startShow takes them reversed.
 */
object MapBooleanHandler : (Array<Any?>) -> Any {
  @Suppress("UNCHECKED_CAST")
  override fun invoke(args: Array<Any?>): Any {
    val flag = args[0] as Boolean
    val config = args[1] as Map<String, Any>
    CameraManager.instance.startShow(CameraArgs(config), flag)
    return Unit
  }
}
