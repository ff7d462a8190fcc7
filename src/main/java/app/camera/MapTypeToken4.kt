/*
 * Supplies the KType of Map<String, Any> with its type arguments kept.
 */
package app.camera

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object MapTypeToken4 : () -> KType {
  @Suppress("UNCHECKED_CAST")
  override fun invoke() = typeOf<Map<String, Any>>()
}
