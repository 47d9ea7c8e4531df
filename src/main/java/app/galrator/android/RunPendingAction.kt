/*
 * Takes the pending action stored under id out of the map and runs it, if there is one.
 */
package app.galrator.android

class RunPendingAction(private val id: Long) : () -> Unit {
    override fun invoke() { Actions.pending.remove(id)?.invoke() }
}
