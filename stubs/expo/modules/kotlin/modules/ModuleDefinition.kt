// Stand-in for expo-modules-core's module definition DSL: not the real library. It keeps what a
// definition declares so a host can call functions by name, create the view and set its props.
package expo.modules.kotlin.modules

import android.content.Context
import android.view.View as AndroidView
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException
import org.json.JSONArray
import org.json.JSONObject
import kotlin.reflect.KClass
import kotlin.reflect.KType
import kotlin.reflect.typeOf

inline fun Module.ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionBuilder(this).apply(block).data

/** A function body: the converted JS arguments, then the promise when the body takes one. */
class FunctionEntry(val types: List<KType>, val body: (Array<Any?>) -> Any?) {
  val takesPromise = types.lastOrNull()?.classifier == Promise::class
}

class ModuleDefinitionData(val module: Module) {
  var name: String? = null
  var events: List<String> = emptyList()
  val functions = LinkedHashMap<String, FunctionEntry>()
  var viewClass: KClass<out AndroidView>? = null
  val props = LinkedHashMap<String, Pair<KType, (AndroidView, Any?) -> Unit>>()

  /**
   * Calls a function with JSON arguments on the caller's thread. Its result resolves the promise
   * unless the body takes the promise itself; a throw rejects it with the CodedException's code, or
   * else the exception's class name.
   */
  fun call(name: String, args: JSONArray, promise: Promise) {
    try {
      val f = functions.getValue(name)
      val jsTypes = if (f.takesPromise) f.types.dropLast(1) else f.types
      // Here missing JS arguments become null and extra ones are ignored; Expo's real module
      // rejects a call with the wrong argument count.
      val values = jsTypes.mapIndexed { i, t -> convert(args.opt(i), t) }
      val result = f.body((if (f.takesPromise) values + promise else values).toTypedArray())
      if (!f.takesPromise) promise.resolve(if (result == Unit) null else result)
    } catch (e: Throwable) {
      promise.reject((e as? CodedException)?.code ?: e.javaClass.simpleName, e.message, e)
    }
  }

  /** Creates the view through its (Context, AppContext) constructor. */
  fun createView(context: Context): AndroidView =
    viewClass!!.java.getConstructor(Context::class.java, AppContext::class.java)
      .newInstance(context, module.appContext)

  fun setProp(view: AndroidView, name: String, value: Any?) {
    val (type, setter) = props.getValue(name)
    setter(view, convert(value, type))
  }
}

/** Converts a JSON value to the declared Kotlin type; arrays and objects become lists and maps. */
internal fun convert(v: Any?, type: KType): Any? = when {
  v == null || v == JSONObject.NULL -> null
  type.classifier == Int::class -> (v as Number).toInt()
  type.classifier == Long::class -> (v as Number).toLong()
  type.classifier == Float::class -> (v as Number).toFloat()
  type.classifier == Double::class -> (v as Number).toDouble()
  type.classifier == IntArray::class -> (v as JSONArray).let { a -> IntArray(a.length()) { a.getInt(it) } }
  v is JSONObject -> v.keys().asSequence().associateWith { convert(v.get(it), typeOf<Any?>()) }
  v is JSONArray -> List(v.length()) { convert(v.get(it), typeOf<Any?>()) }
  else -> v
}

class ModuleDefinitionBuilder(module: Module) {
  @PublishedApi internal val data = ModuleDefinitionData(module)

  fun Name(name: String) { data.name = name }

  fun Events(vararg names: String) { data.events = names.toList() }

  @PublishedApi internal fun add(name: String, types: List<KType>, body: (Array<Any?>) -> Any?) {
    data.functions[name] = FunctionEntry(types, body)
  }

  @JvmName("AsyncFunctionWithoutArgs")
  fun AsyncFunction(name: String, body: () -> Any?) = add(name, emptyList()) { body() }

  inline fun <reified R, reified P0> AsyncFunction(name: String, crossinline body: (P0) -> R) =
    add(name, listOf(typeOf<P0>())) { body(it[0] as P0) }

  inline fun <reified R, reified P0, reified P1> AsyncFunction(name: String, crossinline body: (P0, P1) -> R) =
    add(name, listOf(typeOf<P0>(), typeOf<P1>())) { body(it[0] as P0, it[1] as P1) }

  inline fun <reified R, reified P0, reified P1, reified P2> AsyncFunction(
    name: String, crossinline body: (P0, P1, P2) -> R
  ) = add(name, listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>())) { body(it[0] as P0, it[1] as P1, it[2] as P2) }

  inline fun <reified R, reified P0, reified P1, reified P2, reified P3> AsyncFunction(
    name: String, crossinline body: (P0, P1, P2, P3) -> R
  ) = add(name, listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>(), typeOf<P3>())) {
    body(it[0] as P0, it[1] as P1, it[2] as P2, it[3] as P3)
  }

  inline fun <reified R, reified P0, reified P1, reified P2, reified P3, reified P4> AsyncFunction(
    name: String, crossinline body: (P0, P1, P2, P3, P4) -> R
  ) = add(name, listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>(), typeOf<P3>(), typeOf<P4>())) {
    body(it[0] as P0, it[1] as P1, it[2] as P2, it[3] as P3, it[4] as P4)
  }

  /** A synchronous function; the stand-in settles the caller's promise before returning. */
  inline fun <reified R, reified P0> Function(name: String, crossinline body: (P0) -> R) =
    add(name, listOf(typeOf<P0>())) { body(it[0] as P0) }

  fun <V : AndroidView> View(viewClass: KClass<V>, block: ViewDefinitionBuilder<V>.() -> Unit) {
    data.viewClass = viewClass
    ViewDefinitionBuilder<V>(data).block()
  }
}

class ViewDefinitionBuilder<V : AndroidView>(@PublishedApi internal val data: ModuleDefinitionData) {
  @Suppress("UNCHECKED_CAST")
  inline fun <reified T> Prop(name: String, crossinline body: (V, T) -> Unit) {
    data.props[name] = typeOf<T>() to { view, value -> body(view as V, value as T) }
  }
}
