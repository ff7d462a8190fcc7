/*
 * Sets the sound-to-phone play source with a static library call, using the first argument as an
 * Int.
 */
package app.camera

import com.tutk.IOTC.Camera

class SoundToPhoneSourceCommand : (Any?) -> Any? {
    override fun invoke(p1: Any?) =
        setSoundToPhonePlaySource(p1 as Array<Any?>)

    fun setSoundToPhonePlaySource(args: Array<Any?>) {
        Camera.TK_setSoundToPhonePlaySource(args[0] as Int)
    }
}
