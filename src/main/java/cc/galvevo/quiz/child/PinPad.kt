package cc.galvevo.quiz.child

import android.content.Context
import android.view.Gravity
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import kotlin.math.min

/**
 * 整屏的家长密码板：标题、打码的数字、数字键（删除 / 确定）和关闭键。
 * onSubmit 返回 false 时清空并提示；返回 true 时由调用方收起。
 */
class PinPad(ctx: Context, title: String, onClose: () -> Unit, private val onSubmit: (String) -> Boolean) : FrameLayout(ctx) {
    private var typed = ""
    private val shown = Ui.text(ctx, 36f, bold = true)
    private val msg = Ui.text(ctx, 18f, 0xFFFF8A80.toInt())
    private val keys = mutableListOf<Button>()

    init {
        setBackgroundColor(Ui.BG)
        isClickable = true          // 吃掉点击，下面的题目点不到
        val col = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(Ui.dp(ctx, 24), Ui.dp(ctx, 24), Ui.dp(ctx, 24), Ui.dp(ctx, 24))
        }
        col.addView(Ui.text(ctx, 24f, bold = true).apply { text = title })
        shown.background = Ui.solid(ctx, 0x22FFFFFF)
        shown.setPadding(0, Ui.dp(ctx, 10), 0, Ui.dp(ctx, 10))
        col.addView(shown, Ui.lp(-1, -2, top = Ui.dp(ctx, 16)))
        col.addView(msg, Ui.lp(-1, -2, top = Ui.dp(ctx, 6)))
        // 与答题页的数字键同一排布：删除在左下，确定在右下
        val labels = listOf("1", "2", "3", "4", "5", "6", "7", "8", "9", "删除", "0", "确定")
        for (r in 0 until 4) {
            val line = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL }
            for (c in 0 until 3) {
                val label = labels[r * 3 + c]
                val b = Ui.button(ctx, label, 24f) { press(label) }
                b.minHeight = 0; b.minimumHeight = 0
                keys += b
                line.addView(b, LinearLayout.LayoutParams(0, Ui.dp(ctx, 58), 1f).apply {
                    setMargins(Ui.dp(ctx, 6), Ui.dp(ctx, 4), Ui.dp(ctx, 6), Ui.dp(ctx, 4))
                })
            }
            col.addView(line, Ui.lp(-1, -2))
        }
        col.addView(Ui.button(ctx, "关闭", 18f) { onClose() }, Ui.lp(-2, -2, top = Ui.dp(ctx, 12)))
        addView(col, LayoutParams(min(Ui.dp(ctx, 420), ctx.resources.displayMetrics.widthPixels), -2, Gravity.CENTER))
        show()
    }

    private fun show() {
        shown.text = if (typed.isEmpty()) "请输入密码" else "●".repeat(typed.length)
        shown.alpha = if (typed.isEmpty()) 0.5f else 1f
    }

    private fun press(k: String) {
        when (k) {
            "删除" -> typed = typed.dropLast(1)
            "确定" -> { submit(); return }
            else -> typed += k
        }
        msg.text = ""
        show()
    }

    private fun submit() {
        if (typed.isEmpty()) { msg.text = "先输入密码，再按「确定」"; return }
        if (onSubmit(typed)) return
        typed = ""
        show()
        msg.text = "密码不对，请重新输入"
    }

    /** 遥控器：焦点放到第一个数字键上。 */
    fun focusFirst() { keys.first().requestFocus() }
}
