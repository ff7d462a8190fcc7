/*
 * Supplies the reflected KType of non-null Float through typeOf.
 */
package app.camera

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object FloatTypeToken : () -> KType {
  override fun invoke() = typeOf<Float>()
}
