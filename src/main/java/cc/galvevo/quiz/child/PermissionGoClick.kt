/*
 * Adapts a permission row's go action into a view click handler.
 */
package cc.galvevo.quiz.child

import android.view.View

// 权限行的点击：执行该行的 go。
internal class PermissionGoClick(private val row: PermissionRow) : (View) -> Unit {
    override fun invoke(it: View) {
        row.go()
    }
}
