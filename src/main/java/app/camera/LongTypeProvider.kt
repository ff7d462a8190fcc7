package app.camera

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * Supplies the Kotlin reflection type of Long whenever invoked.
 */
object LongTypeProvider : () -> KType {
    override fun invoke() = typeOf<Long>()

}
