package cc.galvevo.quiz.child

import android.view.View
import android.widget.TextView

internal class StepRowPlusListener(
    private val inc: () -> Unit,
    private val activity: MainActivity,
    private val view: TextView,
    private val show: (Int) -> String,
    private val get: () -> Int,
) : (View) -> Unit {

    /**
     * Increments first, so the refreshed label and the change notification both see the new value.
     */
    override fun invoke(it: View) {
        inc()
        MainActivity.stepRowUpd(view, show, get)
        activity.changed()
    }
}
