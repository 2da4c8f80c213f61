/*
 * Click handler for a stepper's minus button: applies dec, redraws the label from read through
 * show, and then reports the change.
 */
package cc.galvevo.quiz.child

import android.view.View
import android.widget.TextView

internal class StepMinus(private val dec: () -> Unit, private val activity: MainActivity, private val label: TextView, private val show: (Int) -> String, private val read: () -> Int) : (View) -> Unit {
    override fun invoke(it: View) {
        dec()
        MainActivity.stepRowUpd(label, show, read)
        activity.changed()
    }
}
