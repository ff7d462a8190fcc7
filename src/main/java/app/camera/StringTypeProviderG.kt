package app.camera

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * Supplies the Kotlin reflection type of String whenever invoked.
 */
object StringTypeProviderG : () -> KType {
    override fun invoke() = typeOf<String>()

}
