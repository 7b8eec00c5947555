package app.state

/** Hands each event to every module of [registry], in the registry's order. */
class Dispatcher(private val registry: Registry) {
    fun dispatch(event: Event) {
        registry.modules.forEach { it.handle(event) }
    }
}

/** A place in the program that dispatches events to the modules of its [registry]. */
open class Scope(val registry: Registry) {
    val dispatcher: Dispatcher = Dispatcher(registry)
}
