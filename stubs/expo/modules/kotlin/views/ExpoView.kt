// Stand-in for expo-modules-core's ExpoView: not the real library.
package expo.modules.kotlin.views

import android.content.Context
import android.widget.LinearLayout
import expo.modules.kotlin.AppContext

/**
 * This stub drops the appContext argument; Expo's real ExpoView keeps it as a public appContext
 * property.
 */
open class ExpoView(context: Context, appContext: AppContext) : LinearLayout(context)
