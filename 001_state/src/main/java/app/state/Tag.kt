/*
 * Gives a registry-backed scope a name; the companion object acts as a default tag.
 */
package app.state

open class Tag(
    registry: Registry,
    open val name: String
) : Scope(registry) {

    companion object: Tag(RegistryFactory.create(listOf(Module.create())), "") {
        /**
         * Re-read from ValueHolder on each access rather than stored.
         */
        override val name: String
            get() = ValueHolder.getValue()

        fun dispatch(event: Event) { dispatcher.dispatch(event) }
    }

    fun withName(name: String): Tag = Tag(registry, name)

}
