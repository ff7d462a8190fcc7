package app.camera

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * Supplies the Kotlin reflection type of a String-to-Any map whenever invoked.
 */
object StringObjectMapTypeE : () -> KType {
    override fun invoke() = typeOf<Map<String, Any>>()
}
