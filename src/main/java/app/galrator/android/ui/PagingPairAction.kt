/*
 * Runs two actions: branch 0 calls the second only when the first returns true, and any other
 * classId calls both in order.
 */
package app.galrator.android.ui

class PagingPairAction(
    val arg0: () -> Any?,
    val arg1: () -> Any?,
    val classId: Int,
) : () -> Unit {
    override fun invoke() {
        when (classId) {
            0 -> if (arg0() == true) {
                arg1()
            }
            else -> {
                arg0()
                arg1()
            }
        }
    }
}
