/*
 * Accepts a view and returns without reading or changing any state.
 */
package cc.galvevo.quiz.child

import android.view.View

// 开关行的外层点击是空操作。
internal object ToggleClick : (View) -> Unit {
    override fun invoke(it: View) {
    }
}
