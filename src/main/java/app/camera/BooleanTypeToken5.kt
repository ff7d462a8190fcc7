/*
 * Supplies the reflected KType of non-null Boolean through typeOf.
 */
package app.camera

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object BooleanTypeToken5 : () -> KType {
  override fun invoke() = typeOf<Boolean>()
}
