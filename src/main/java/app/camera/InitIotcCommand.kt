/*
 * Initialises IOTC through the camera library's static call, ignoring its argument array.
 */
package app.camera

import com.tutk.IOTC.Camera

class InitIotcCommand : (Any?) -> Any? {
    override fun invoke(p1: Any?) =
        initIotc(p1 as Array<Any?>)

    fun initIotc(it: Array<Any?>) =
        Camera.TK_initIOTC()

}
