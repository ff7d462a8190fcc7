/*
 * Supplies the Kotlin reflection type of CameraView whenever invoked.
 */
package app.camera

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object ClassTypeProvider : () -> KType {
    override fun invoke() = typeOf<CameraView>()

}
