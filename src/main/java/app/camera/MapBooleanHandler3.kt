package app.camera

object MapBooleanHandler3 : (Array<Any?>) -> Any {
  @Suppress("UNCHECKED_CAST")
  override fun invoke(args: Array<Any?>): Any {
    // The Boolean comes first here, but startSoundToDevice receives the config first.
    val muteLocal = args[0] as Boolean
    val map = args[1] as Map<String, Any>
    CameraManager.instance.startSoundToDevice(CameraArgs(map), muteLocal)
    return Unit
  }
}
