/*
 * Builds dark, rounded, focus-highlighted views. dp() converts sizes, button() and pill() create
 * focusable Buttons, and lp() makes LinearLayout params. A pill has no background of its own until
 * paintPill() is called on it, and that call has to be repeated whenever its selection changes.
 * buttonBg() and paintPill() return StateListDrawables, and the order of their states decides
 * which look is shown.
 */
package cc.galvevo.quiz.child

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

/** 共用的儿童风 UI 小积木：深底、圆角、焦点高亮。 */
object Ui {
    const val BG = 0xFF101828.toInt()
    const val ORANGE = 0xFFFF7A45.toInt()

    /**
     * The result truncates toward zero: 14 dp at density 2.625 is 36.75, which becomes 36 px.
     */
    fun dp(ctx: Context, v: Int) = (v * ctx.resources.displayMetrics.density).toInt()

    /**
     * 普通按钮底：显式列全 disabled / pressed / focused，末尾无参兜底才是 idle。
     */
    fun buttonBg(ctx: Context, normal: Int = 0x33FFFFFF): StateListDrawable {
        fun round(color: Int, stroke: Int = 0, strokeColor: Int = 0) = GradientDrawable().apply {
            cornerRadius = dp(ctx, 14).toFloat(); setColor(color)
            if (stroke > 0) setStroke(dp(ctx, stroke), strokeColor)
        }
        return StateListDrawable().apply {
            // StateListDrawable uses the first entry that matches, so disabled comes first and the
            // empty state set must stay last, because it matches every state.
            addState(intArrayOf(-android.R.attr.state_enabled), round(0x1AFFFFFF))
            addState(intArrayOf(android.R.attr.state_pressed), round(ORANGE, 4, Color.WHITE))
            addState(intArrayOf(android.R.attr.state_focused), round(ORANGE, 4, Color.WHITE))
            addState(intArrayOf(), round(normal))
        }
    }

    fun solid(ctx: Context, color: Int) = GradientDrawable().apply {
        cornerRadius = dp(ctx, 14).toFloat(); setColor(color)
    }

    fun text(ctx: Context, sp: Float, color: Int = Color.WHITE, bold: Boolean = false) =
        TextView(ctx).apply {
            textSize = sp; setTextColor(color); gravity = Gravity.CENTER
            if (bold) typeface = Typeface.DEFAULT_BOLD
        }

    fun button(ctx: Context, label: String, sp: Float = 22f, onClick: (View) -> Unit) =
        Button(ctx).apply {
            text = label; isAllCaps = false; textSize = sp; setTextColor(Color.WHITE)
            // With isFocusableInTouchMode false, a tap clicks the button directly instead of first
            // only giving it focus.
            background = buttonBg(ctx); isFocusable = true; isFocusableInTouchMode = false
            setPadding(dp(ctx, 12), dp(ctx, 12), dp(ctx, 12), dp(ctx, 12))
            minHeight = dp(ctx, 64)
            setOnClickListener(onClick)
        }

    /**
     * margin is in pixels and is set on all four sides; top, when given, replaces the top one.
     * Convert with dp() first.
     */
    fun lp(w: Int, h: Int, weight: Float = 0f, margin: Int = 0, top: Int = margin) =
        LinearLayout.LayoutParams(w, h, weight).apply { setMargins(margin, top, margin, margin) }

    /** 胶囊（学科/尺寸选择）：把 minHeight/minimumHeight/minWidth/minimumWidth 全清零、
     *  padding 只留离胶囊边缘的最小净空，高度贴着 textSize 自适应。 */
    fun pill(ctx: Context, label: String, sp: Float = 17f, onClick: (View) -> Unit) =
        Button(ctx).apply {
            text = label; isAllCaps = false; textSize = sp; setTextColor(Color.WHITE)
            isFocusable = true; isFocusableInTouchMode = false
            // Clearing the animator removes the default elevation change on press.
            stateListAnimator = null
            // Both the TextView and View minimums are zeroed because the Button defaults would
            // otherwise keep the pill taller than its text.
            minHeight = 0; minimumHeight = 0; minWidth = 0; minimumWidth = 0
            setPadding(dp(ctx, 12), dp(ctx, 8), dp(ctx, 12), dp(ctx, 8))
            setOnClickListener(onClick)
        }

    /** 胶囊着色：选中橙底，否则半透明白底；focused / pressed 时加白描边。 */
    fun paintPill(b: Button, selected: Boolean) {
        // 0x26FFFFFF is white with an alpha of 0x26, about 15 percent opacity.
        val bg = if (selected) ORANGE else 0x26FFFFFF
        b.background = StateListDrawable().apply {
            // Unlike buttonBg, there is no disabled entry, so a disabled pill looks the same as an
            // idle one.
            addState(intArrayOf(android.R.attr.state_focused), round(b.context, bg, 3, Color.WHITE))
            addState(intArrayOf(android.R.attr.state_pressed), round(b.context, bg, 3, Color.WHITE))
            addState(intArrayOf(), round(b.context, bg))
        }
        // 选中时字体加粗。
        b.typeface = if (selected) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
    }

    /**
     * Used only by paintPill. buttonBg has its own local copy with the same corner radius, so
     * editing one does not change the other.
     */
    private fun round(ctx: Context, color: Int, stroke: Int = 0, strokeColor: Int = 0) =
        GradientDrawable().apply {
            cornerRadius = dp(ctx, 14).toFloat(); setColor(color)
            if (stroke > 0) setStroke(dp(ctx, stroke), strokeColor)
        }
}
