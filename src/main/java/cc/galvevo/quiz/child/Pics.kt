/*
 * Emoji helpers for text. ok probes once whether the device font has glyphs for sample emoji, has
 * and only classify strings by code point range, and strip removes pictographic code points. All
 * of them walk by code point, so surrogate pairs count as one character. strip uses a wider range
 * than has.
 */
package cc.galvevo.quiz.child

import android.graphics.Paint

/**
 * emoji 辅助:检测设备能否画出彩色 emoji,以及判定、剥离 emoji 码位。
 */
object Pics {

    /** 懒检测设备是否能画出这 3 个 emoji,只探测一次;出错按不支持处理。 */
    val ok: Boolean by lazy {
        // lazy caches the result after the first access.
        try {
            val p = Paint()
            p.hasGlyph("\uD83C\uDF4E") &&   // 🍎
                p.hasGlyph("\uD83D\uDC36") && // 🐶
                p.hasGlyph("\u2B50")         // ⭐
        } catch (_: Throwable) { false }
    }

    /** 是否含 emoji 码位(U+1F000 及以上、U+2600–U+27BF、U+2B00–U+2BFF)。 */
    fun has(s: String): Boolean {
        var i = 0
        while (i < s.length) {
            val cp = s.codePointAt(i)
            // Example: "A☀" contains U+2600, so the result is true.
            if (cp >= 0x1F000 || cp in 0x2600 until 0x27C0 || cp in 0x2B00 until 0x2C00) return true
            i += Character.charCount(cp)
        }
        return false
    }

    /** 非空白、不含字母数字且含 emoji 时为 true。 */
    fun only(s: String): Boolean {
        if (s.isBlank()) return false
        var i = 0
        while (i < s.length) {
            val cp = s.codePointAt(i)
            // A letter or digit in any script makes the result false, so "⭐!" passes but "⭐a" does
            // not.
            if (Character.isLetterOrDigit(cp)) return false
            i += Character.charCount(cp)
        }
        return has(s)
    }

    /** 把字符串中所有 emoji 相关码位(含 ZWJ、VS16、U+20E3)剥掉。 */
    fun strip(s: String): String {
        val sb = StringBuilder()
        var i = 0
        while (i < s.length) {
            val cp = s.codePointAt(i)
            if (isPic(cp)) { /* drop */ }
            else sb.appendCodePoint(cp)
            i += Character.charCount(cp)
        }
        return sb.toString()
    }

    private fun isPic(cp: Int): Boolean {
        // Covers U+2190–U+2BFF, wider than has, so arrows and other symbols are also removed,
        // along with VS16, ZWJ and the keycap mark.
        return cp >= 0x1F000
            || cp in 0x2190 until 0x2C00
            || cp == 0xFE0F || cp == 0x200D || cp == 0x20E3
    }
}
