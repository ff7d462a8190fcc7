// Stand-in for expo-modules-core's CodedException: not the real library.
package expo.modules.kotlin.exception

/** An exception carrying a code for the JS side; the code is the class's simple name. */
open class CodedException(message: String?, cause: Throwable? = null) : Exception(message, cause) {
  /**
   * Expo's real CodedException infers the code as ERR_ plus the class name in upper snake case,
   * without an Exception suffix.
   */
  open val code: String
    get() = javaClass.simpleName
}
