/*
 * Supplies the reflected KType of non-null String through typeOf.
 */
package app.camera

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object StringTypeToken : () -> KType {
  override fun invoke() = typeOf<String>()
}
