package app.camera

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * Supplies the Kotlin reflection type of Int whenever invoked.
 */
object IntTypeProviderD : () -> KType {
    override fun invoke() = typeOf<Int>()

}
