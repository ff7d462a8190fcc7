// Stand-in for expo-modules-core's Module: not the real library.
package expo.modules.kotlin.modules

import android.os.Bundle
import expo.modules.kotlin.AppContext

abstract class Module {
  /** Set by AppContext.register before definition() is called. */
  lateinit var appContext: AppContext
    internal set

  abstract fun definition(): ModuleDefinitionData

  fun sendEvent(name: String, body: Map<String, Any?>?) {
    // Unlike Expo's real Module, which emits the event to JavaScript, this stub only calls
    // AppContext.eventListener, if one is set.
    appContext.eventListener?.onEvent(name, body)
  }

  /** A Bundle is delivered as a map of its entries. */
  @Suppress("DEPRECATION")
  fun sendEvent(name: String, body: Bundle?) =
    sendEvent(name, body?.let { b -> b.keySet().associateWith { b.get(it) } })
}
