/*
 * Supplies the reflected KType of non-null String through typeOf.
 */
package app.camera

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object StringTypeToken3 : () -> KType {
  override fun invoke() = typeOf<String>()
}
