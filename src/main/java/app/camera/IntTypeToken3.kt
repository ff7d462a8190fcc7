/*
 * Supplies the reflected KType of non-null Int through typeOf.
 */
package app.camera

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object IntTypeToken3 : () -> KType {
  override fun invoke() = typeOf<Int>()
}
