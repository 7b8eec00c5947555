/*
 * Holds a single string, initially empty, which any thread reads through a volatile field.
 */
package app.state

object ValueHolder {
    private val lock = Any()

    @Volatile
    private var value: String = ""

    fun getValue(): String {
        return value
    }
}
