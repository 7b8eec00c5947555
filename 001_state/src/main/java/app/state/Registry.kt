package app.state

/** Something that happened; a [Scope]'s dispatcher hands it to the modules of its [Registry]. */
open class Event

/** A part of the program that receives the events dispatched through a scope of its registry. */
open class Module {
    /** Called once for each event dispatched through a scope of a registry that holds this module. */
    open fun handle(event: Event) {}

    companion object {
        fun create(): Module = Module()
    }
}

/** The modules that the events of a scope reach, in order. */
class Registry(val modules: List<Module>)

object RegistryFactory {
    fun create(modules: List<Module>): Registry = Registry(modules)
}
