// Stand-in for expo-modules-core's AppContext: not the real library. It also serves as the small
// runtime a host uses to install a module and receive the events the module sends.
package expo.modules.kotlin

import android.content.Context
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionData

class AppContext(val reactContext: Context?) {

  fun interface EventListener {
    fun onEvent(name: String, body: Map<String, Any?>?)
  }

  /** Receives every event sent by the modules of this context, on the sender's thread. */
  var eventListener: EventListener? = null

  /** Attaches the module to this context and returns what its definition() declares. */
  fun register(module: Module): ModuleDefinitionData {
    module.appContext = this
    return module.definition()
  }
}
