/*
 * Supplies the KType of nullable Boolean, unlike the non-null Boolean tokens.
 */
package app.camera

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object BoxedBooleanTypeToken : () -> KType {
  @OptIn(ExperimentalStdlibApi::class)
  override fun invoke() = typeOf<Boolean?>()
}
