/*
 * Adds subject s to the stored set or removes it, repaints all subject buttons from the full list,
 * and then reports the change.
 */
package cc.galvevo.quiz.child

import android.view.View
import android.widget.Button

/** 科目开关：至少保留一个科目。 */
internal class SubjectToggle(private val s: String, private val activity: MainActivity, private val subBtns: ArrayList<Button>, private val all: List<String>) : (View) -> Unit {
    override fun invoke(it: View) {
        val on = Prefs.subjects.contains(s)
        // The refusal happens before any write, so Prefs.subjects and the buttons stay as they
        // were.
        if (on && Prefs.subjects.size <= 1) { activity.toast("至少留一个科目"); return }
        Prefs.subjects = if (on) Prefs.subjects - s else Prefs.subjects + s
        MainActivity.paintSubs(subBtns, all)
        activity.changed()
    }
}
