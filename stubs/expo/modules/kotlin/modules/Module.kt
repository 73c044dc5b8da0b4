// Stand-in for the Expo module API of expo-modules-core, whose real package needs React Native's
// JSI native libraries and can't run here. It holds only the members this module calls, and does
// the host registry's work: it keeps the module's name and functions, and calls a function by name.
package expo.modules.kotlin.modules

import android.content.Context

/** What the host attaches to a module; reactContext is null when no React context is attached. */
class AppContext(val reactContext: Context?)

abstract class Module {
  /** Attached by the host before any function is called. */
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinition
}

class ModuleDefinition(block: ModuleDefinition.() -> Unit) {
  var name = ""
    private set
  private val functions = HashMap<String, (Array<out Any?>) -> Any?>()

  init { block() }

  fun Name(name: String) { this.name = name }

  fun Function(name: String, body: () -> Any?) { functions[name] = { body() } }

  @Suppress("UNCHECKED_CAST")
  fun <P0, P1, P2> Function(name: String, body: (P0, P1, P2) -> Any?) {
    functions[name] = { args -> body(args[0] as P0, args[1] as P1, args[2] as P2) }
  }

  /** Calls the function registered under [name], as the app's JavaScript does, and returns its result. */
  fun call(name: String, vararg args: Any?): Any? =
    (functions[name] ?: throw IllegalArgumentException("No function '$name' in module '${this.name}'"))(args)
}
