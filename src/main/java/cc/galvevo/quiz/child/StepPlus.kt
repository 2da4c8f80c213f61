/*
 * A View callback that runs inc, then MainActivity.stepRowUpd with label, show and read, then
 * activity.changed, always in that order.
 */
package cc.galvevo.quiz.child

import android.view.View
import android.widget.TextView

internal class StepPlus(
    private val inc: () -> Unit,
    private val activity: MainActivity,
    private val label: TextView,
    private val show: (Int) -> String,
    private val read: () -> Int,
) : (View) -> Unit {

    override fun invoke(it: View) {
        inc()
        // Comes after inc so any call to read made here sees the value after the increment.
        MainActivity.stepRowUpd(label, show, read)
        activity.changed()
    }
}
