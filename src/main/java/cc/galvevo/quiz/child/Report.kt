package cc.galvevo.quiz.child

import org.json.JSONObject

/** 事件留痕:记进 Prefs 的事件列表(带时间戳)。
 *
 *  同一 type 默认 10 分钟内只记一次(不同 type 分开算)。 */
object Report {
    /**
     * This map lives in memory only. A new process starts empty, so the first event of each type
     * is always recorded.
     */
    private val last = HashMap<String, Long>()
    /** 状态类事件:同样的 detail 在 STATE_REPEAT_MS 内只记一次,clearState 后下次立即再记。 */
    private val STATE_TYPES = setOf("a11y_disabled", "overlay_revoked", "guard_broken", "a11y_unbound")
    /** 同 detail 6 小时内不重记。 */
    private const val STATE_REPEAT_MS = 6L * 3600 * 1000

    @Synchronized
    fun event(type: String, detail: String = "", minGapMs: Long = 10L*60*1000) {
        val now = System.currentTimeMillis()
        var useGap = minGapMs
        if (type in STATE_TYPES) {
            when (stateShouldReport(type, detail, now)) {
                // Any other result (-1, prefs failure) leaves useGap at minGapMs.
                0 -> return        // already reported recently
                1 -> useGap = 0L   // fresh new state: bypass throttle
            }
        }
        val prev = last[type] ?: 0L
        if (now - prev < useGap) return
        // The time is stored before the write, so the type stays throttled even if addEvent fails.
        last[type] = now
        runCatching {
            val o = JSONObject().put("type", type).put("detail", detail).put("ts", now)
            Prefs.addEvent(o)
        }
    }

    /**
     * State / dedupe gate for STATE_TYPES. Returns:
     *  -1 prefs access failed; fall back to the normal per-type throttle.
     *   0 same detail already reported within STATE_REPEAT_MS; swallow.
     *   1 fresh / changed; store and bypass the per-type 10min throttle.
     */
    private fun stateShouldReport(type: String, detail: String, now: Long): Int {
        return runCatching {
            val tsKey  = "evState_$type"
            val detKey = "evState_${type}_d"
            val storedTs = Prefs.extLong(tsKey)
            val storedDetail = Prefs.extString(detKey)
            // The storedTs <= now check means a stored timestamp in the future (clock moved back)
            // counts as stale and is overwritten.
            if (storedTs > 0 && storedTs <= now && (now - storedTs) < STATE_REPEAT_MS && storedDetail == detail) {
                0
            } else {
                Prefs.setExtLong(tsKey, now)
                Prefs.setExtString(detKey, detail)
                1
            }
        }.getOrDefault(-1)
    }

    /** Clears the stored state so the next report of this type goes through immediately. */
    @Synchronized
    fun clearState(type: String) {
        runCatching {
            // Only writes when a state is actually stored, so repeated calls cost no prefs writes.
            if (Prefs.extLong("evState_$type") != 0L) {
                Prefs.setExtLong("evState_$type", 0L)
                Prefs.setExtString("evState_${type}_d", "")
            }
        }
    }
}
