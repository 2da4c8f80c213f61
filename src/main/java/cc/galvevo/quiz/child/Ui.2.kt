package cc.galvevo.quiz.child

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

/** 孩子端统一风格：深色底 + 橙色 + 圆角按钮 */
object Ui {
    const val BG = 0xFF101828.toInt()       // 深色底
    const val ORANGE = 0xFFFF7A45.toInt()   // 醒目橙

    fun dp(ctx: Context, v: Int) = (v * ctx.resources.displayMetrics.density).toInt()

    /** 圆角底色，stroke > 0 时加描边。 */
    private fun round(ctx: Context, color: Int, stroke: Int = 0, strokeColor: Int = 0) =
        GradientDrawable().apply {
            cornerRadius = dp(ctx, 14).toFloat()
            setColor(color)
            if (stroke > 0) setStroke(dp(ctx, stroke), strokeColor)
        }

    /** 焦点/按压：白描边 + 橙底——遥控器走到哪一目了然。 */
    fun buttonBg(ctx: Context, normal: Int = 0x33FFFFFF) = StateListDrawable().apply {
        addState(intArrayOf(-android.R.attr.state_enabled),
            round(ctx, 0x1AFFFFFF, stroke = 0, strokeColor = 0))
        addState(intArrayOf(android.R.attr.state_pressed),
            round(ctx, ORANGE, stroke = 4, strokeColor = Color.WHITE))
        addState(intArrayOf(android.R.attr.state_focused),
            round(ctx, ORANGE, stroke = 4, strokeColor = Color.WHITE))
        addState(intArrayOf(), round(ctx, normal))
    }

    fun solid(ctx: Context, color: Int) = round(ctx, color)

    fun text(ctx: Context, sp: Float, color: Int = Color.WHITE, bold: Boolean = false) =
        TextView(ctx).apply {
            setTextSize(TypedValue.COMPLEX_UNIT_SP, sp)
            setTextColor(color); gravity = Gravity.CENTER
            if (bold) typeface = Typeface.DEFAULT_BOLD
        }

    fun button(ctx: Context, label: String, sp: Float = 22f, onClick: (View) -> Unit) =
        Button(ctx).apply {
            text = label; isAllCaps = false
            setTextSize(TypedValue.COMPLEX_UNIT_SP, sp)
            setTextColor(Color.WHITE)
            background = buttonBg(ctx)
            isFocusable = true
            isFocusableInTouchMode = false
            setPadding(dp(ctx, 12), dp(ctx, 12), dp(ctx, 12), dp(ctx, 12))
            minHeight = dp(ctx, 64)
            setOnClickListener { onClick(it) }
        }

    fun lp(w: Int, h: Int, weight: Float = 0f, margin: Int = 0) =
        LinearLayout.LayoutParams(w, h, weight).apply {
            setMargins(margin, margin, margin, margin)
        }

    /** 胶囊按钮：比普通按钮小一号，底色由 paintPill 设置。 */
    fun pill(ctx: Context, label: String, sp: Float = 17f, onClick: (View) -> Unit) =
        Button(ctx).apply {
            text = label; isAllCaps = false
            setTextSize(TypedValue.COMPLEX_UNIT_SP, sp)
            setTextColor(Color.WHITE)
            isFocusable = true
            isFocusableInTouchMode = false
            stateListAnimator = null   // 去掉系统状态动画，样式全自己控
            minHeight = 0; minimumHeight = 0; minWidth = 0; minimumWidth = 0
            setPadding(dp(ctx, 12), dp(ctx, 8), dp(ctx, 12), dp(ctx, 8))
            setOnClickListener { onClick(it) }
        }

    /** 给胶囊上色：选中为橙底，焦点/按压时加白描边。 */
    fun paintPill(b: Button, selected: Boolean) {
        val fill = if (selected) ORANGE else 0x26FFFFFF
        b.background = StateListDrawable().apply {
            addState(intArrayOf(android.R.attr.state_focused), round(b.context, fill, 3, Color.WHITE))
            addState(intArrayOf(android.R.attr.state_pressed), round(b.context, fill, 3, Color.WHITE))
            addState(intArrayOf(), round(b.context, fill))
        }
        b.typeface = if (selected) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
    }
}
