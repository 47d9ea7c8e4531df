/*
 * Runs f only when id was still pending, consuming the entry so repeat calls do nothing.
 */
package app.galrator.android

class RunIfPending(private val id: Long, private val f: () -> Unit) : () -> Unit {
    override fun invoke() { if (Actions.pending.remove(id) != null) f() }
}
