/*
 * Click handler that stores difficulty index i and repaints every difficulty button so only the
 * one at index i is highlighted.
 */
package cc.galvevo.quiz.child

import android.view.View
import android.widget.Button

internal class DifficultyPick(private val i: Int, private val diffBtns: ArrayList<Button>, private val activity: MainActivity) : (View) -> Unit {
    override fun invoke(it: View) {
        Prefs.difficulty = i
        diffBtns.forEachIndexed { idx, b -> Ui.paintPill(b, idx == i) }
        // Reports the change only after the stored value and the buttons agree.
        activity.changed()
    }
}
