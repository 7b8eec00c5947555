/*
 * Checks that a Tag built over a two-module registry and renamed with withName reports the new
 * name and dispatches one event to each module.
 */
package app.state

import org.junit.jupiter.api.Test
import kotlin.test.assertEquals

class TagTest {
    /**
     * Records every event it receives, so the test can compare what each module saw.
     */
    private class Recorder : Module() {
        val seen = mutableListOf<Event>()
        override fun handle(event: Event) { seen += event }
    }

    @Test
    fun `an event dispatched through a tag reaches every module of its registry`() {
        val first = Recorder()
        val second = Recorder()
        val tag = Tag(RegistryFactory.create(listOf(first, second)), "planner").withName("stacker")
        val event = Event()
        tag.dispatcher.dispatch(event)
        assertEquals("stacker", tag.name)
        assertEquals(listOf(event), first.seen)
        assertEquals(listOf(event), second.seen)
    }
}
