/*
 * Casts the first argument to Boolean, throwing if it isn't, and returns Unit.
 */
package app.camera

object BooleanIgnorer : (Array<Any?>) -> Any {
  override fun invoke(args: Array<Any?>): Any {
    val render = args[0] as Boolean
    return Unit
  }
}
