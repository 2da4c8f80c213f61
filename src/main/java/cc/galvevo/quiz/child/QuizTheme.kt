/*
 * Holds the colour palettes for the child-side screens as ARGB ints for background, text, buttons,
 * answer feedback and input fields. Six named palettes sit in a fixed map. Four of them are built
 * by light(), which derives the button text, field, faint and parentFill colours from four base
 * colours. current() picks the palette named by Prefs.theme and falls back to "default".
 * btnTextList turns btnText into a per-state colour list for buttons.
 */
package cc.galvevo.quiz.child

import android.content.res.ColorStateList
import android.graphics.Color

/** 孩子端主题配色。 */
class QuizTheme(
    val bg: Int,              // 背景
    val text: Int,            // 主字色
    val sub: Int,             // 副字色
    val btn: Int,             // 按钮底
    val btnText: Int,         // 按钮字
    val good: Int,            // 答对反馈字色
    val bad: Int,             // 答错反馈字色
    val field: Int,           // 输入框填充
    val faint: Int,           // 淡文字
    val parentFill: Int
) {
    /**
     * ColorStateList takes the first state set that matches. The empty set matches every state, so
     * it must stay last, or focused and pressed buttons would never turn white.
     */
    fun btnTextList(): ColorStateList {
        // 焦点、按下态一律白字,其余状态用 btnText。
        val states = arrayOf(
            intArrayOf(android.R.attr.state_focused),
            intArrayOf(android.R.attr.state_pressed),
            intArrayOf()
        )
        // Each colour lines up by index with the state set above it.
        val colors = intArrayOf(
            Color.WHITE,
            Color.WHITE,
            btnText
        )
        return ColorStateList(states, colors)
    }

    /**
     * light() takes Long so that hex literals with a high alpha byte compile without a cast, and
     * toInt() keeps the low 32 bits. For text 0xFF26331A, masking to 0x26331A gives faint
     * 0x8826331A and parentFill 0x1A26331A, which is the same RGB at a lower alpha.
     */
    companion object {
        // 浅底主题:按钮字用字色,框底用按钮底色,faint/parentFill 取字色 RGB 配固定 alpha。
        fun light(
            bg: Long, text: Long, sub: Long, btn: Long
        ) = QuizTheme(
            bg = bg.toInt(), text = text.toInt(), sub = sub.toInt(),
            btn = btn.toInt(), btnText = text.toInt(),
            good = 0xFF1F7A34.toInt(),
            bad = 0xFFB4382A.toInt(),
            field = btn.toInt(),
            faint = ((text and 0xFFFFFFL) or 0x88000000L).toInt(),
            parentFill = ((text and 0xFFFFFFL) or 0x1A000000L).toInt()
        )

        /**
         * The two dark palettes, default and N2, are written out in full and use translucent white
         * for button and field fills.
         */
        val ALL: Map<String, QuizTheme> = mapOf(
            "default" to QuizTheme(
                bg    = 0xFF101828.toInt(),
                text  = 0xFFFFFFFF.toInt(),
                sub   = 0xFFB8C4D9.toInt(),
                btn   = 0x33FFFFFF.toInt(),
                btnText = 0xFFFFFFFF.toInt(),
                good  = 0xFF7EE787.toInt(),
                bad   = 0xFFFFB199.toInt(),
                field = 0x22FFFFFF.toInt(),
                faint = 0x88FFFFFF.toInt(),
                parentFill = 0x11FFFFFF.toInt()
            ),
            "G4" to light(
                bg = 0xFFD8E6C8, text = 0xFF26331A,
                sub = 0xFF4B5E3A, btn = 0xFFF1F6EA
            ),
            "G5" to light(
                bg = 0xFFE2F2D5, text = 0xFF22361A,
                sub = 0xFF4A6338, btn = 0xFFF5FBEF
            ),
            "B5" to light(
                bg = 0xFFD9DFE6, text = 0xFF1E2833,
                sub = 0xFF4A5868, btn = 0xFFF0F2F6
            ),
            "W1" to light(
                bg = 0xFFF4ECD8, text = 0xFF3A2F22,
                sub = 0xFF6E5E48, btn = 0xFFFCF8EE
            ),
            "N2" to QuizTheme(
                bg = 0xFF1A2330.toInt(), text = 0xFFD9E3EE.toInt(),
                sub = 0xFF9AAABD.toInt(), btn = 0x26FFFFFF.toInt(),
                btnText = 0xFFD9E3EE.toInt(),
                good = 0xFF6FD07A.toInt(), bad = 0xFFF2A08A.toInt(),
                field = 0x1FFFFFFF.toInt(),
                faint = 0x88D9E3EE.toInt(),
                parentFill = 0x11FFFFFF.toInt()
            )
        )

        /**
         * An unknown or missing theme name falls back to "default". getValue cannot throw here
         * because that key is in the map.
         */
        fun current(): QuizTheme = ALL[Prefs.theme] ?: ALL.getValue("default")
    }
}
