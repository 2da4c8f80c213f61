/*
 * Decides whether the child's screen should be blocked and counts the seconds used each day.
 * foreground() finds the app in front, preferring the package pushed through onForeground and
 * otherwise scanning recent UsageStats. watching() combines that with the keyguard state and a set
 * of exempt packages. addSecond and todaySec keep a per-day counter in Prefs that restarts when
 * the day key changes. lockReason checks the allowed time windows first and the daily limit
 * second, so an out-of-window message takes priority.
 */
package cc.galvevo.quiz.child

import android.app.KeyguardManager
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import org.json.JSONArray
import java.util.Calendar

/** 规则引擎:前台判定、允许时段、每日时长上限。 */
object Rules {

    /** GuardA11yService 通过 [onForeground] 报告的前台包名;服务在运行时 [foreground] 优先用它。 */
    @Volatile private var fgPkg = ""
    /**
     * Volatile, so a package written by the service thread is visible to whichever thread calls
     * foreground().
     */
    fun onForeground(pkg: String) { fgPkg = pkg }

    /** 放行的包:HOME 与 DIAL(tel:110)隐式 intent 解析到的包,加上自身和几个系统电话/界面包。首次计算后缓存。 */
    private var exempt: Set<String>? = null
    /**
     * MATCH_DEFAULT_ONLY limits the result to activities that accept CATEGORY_DEFAULT.
     */
    private fun resolvePackages(pm: PackageManager, i: Intent): List<String> =
        pm.queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY).map { it.activityInfo.packageName }

    private fun exemptPkgs(ctx: Context): Set<String> {
        // The first result is cached for the life of the process, including the own-package-only
        // fallback set built after a failure.
        exempt?.let { return it }
        return runCatching {
            val pm = ctx.packageManager
            val home = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
            val launchers = resolvePackages(pm, home)
            val dial = resolvePackages(pm, Intent(Intent.ACTION_DIAL, Uri.parse("tel:110")))
            (launchers + dial + listOf(ctx.packageName, "com.android.phone", "com.android.server.telecom", "com.android.emergency", "com.android.systemui")).toSet()
        }.getOrElse { setOf(ctx.packageName) }.also { exempt = it }
    }

    /** 当前前台包名。优先用 [fgPkg];否则取最近 10 分钟 UsageStats 里最后一次 RESUMED 的包,失败返回空串。 */
    fun foreground(ctx: Context): String {
        // fgPkg is used only while the service instance exists and has reported something;
        // otherwise the UsageStats scan below runs.
        if (GuardA11yService.instance != null && fgPkg.isNotEmpty()) return fgPkg
        return runCatching {
            val um = ctx.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
            val end = System.currentTimeMillis()
            val ev = um.queryEvents(end - 10L * 60_000, end)
            val e = UsageEvents.Event(); var last = ""
            // A single Event object is reused, and each RESUMED event overwrites last, so the
            // result is the latest one. If there is no RESUMED event in the 10 minutes, the result
            // is an empty string.
            while (ev.hasNextEvent()) { ev.getNextEvent(e); if (e.eventType == UsageEvents.Event.ACTIVITY_RESUMED) last = e.packageName }
            last
        }.getOrDefault("")
    }

    fun watching(ctx: Context): Boolean {
        // 锁屏期间不算在看屏幕。
        val km = ctx.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
        if (km.isKeyguardLocked) return false
        // 前台是放行包时不算;前台查不到时按在看处理。
        val fg = foreground(ctx)
        // An unknown (empty) foreground is not exempt, so it counts as watching.
        if (fg.isNotEmpty() && fg in exemptPkgs(ctx)) return false
        return true
    }

    /**
     * The day key is year*1000 + dayOfYear, for example year Y, day 45 gives Y*1000+45. dayOfYear
     * never exceeds 366, so keys never collide across years.
     */
    private fun today(): Int { val c = Calendar.getInstance(); return c[Calendar.YEAR] * 1000 + c[Calendar.DAY_OF_YEAR] }
    /**
     * A count stored on an earlier day reads as 0 without being written back.
     */
    fun todaySec(): Int = if (Prefs.todayDay == today()) Prefs.todaySec else 0
    fun addSecond() {
        val d = today()
        if (Prefs.todayDay != d) { Prefs.todayDay = d; Prefs.todaySec = 0 }   // 换天自动归零
        Prefs.todaySec += 1
    }

    /** 分钟数 → "HH:MM"。 */
    private fun formatMinutes(m: Int): String = String.format("%02d:%02d", m / 60, m % 60)

    /**
     * 阻挡原因文案:不在允许时段或今日时长用完时返回说明,否则返回 null。
     */
    fun lockReason(): String? {
        // Blocking is skipped entirely when not bound, when disabled or the trial is over, or
        // while a bypass is active.
        if (!Prefs.bound) return null
        if (!Prefs.enabled || Prefs.trialOver) return null
        if (System.currentTimeMillis() < Prefs.ruleBypassUntil) return null
        val lf = Prefs.allowFrom; val lt = Prefs.allowTo
        val ss = slots()
        if (ss.isNotEmpty()) {
            val c = Calendar.getInstance()
            // Minutes since midnight, for example 21:30 gives 1290.
            val now = c.get(Calendar.HOUR_OF_DAY)*60 + c.get(Calendar.MINUTE)
            val parts = StringBuilder()
            for (s in ss) {
                val (a, b) = s
                if (parts.isNotEmpty()) parts.append("、")
                parts.append(formatMinutes(a)).append("～").append(formatMinutes(b))
            }
            // 任何一段命中就算在允许时段内;跨零点的段按 [a,24:00)∪[0,b) 算。
            var inTime = false
            for (s in ss) {
                val (a, b) = s
                // The end of a slot is exclusive. For slot [1320,420] (22:00–07:00), now=1290 is
                // outside because it is neither >=1320 nor <420, while now=30 is inside.
                if (if (a < b) now in a until b else (now >= a || now < b)) { inTime = true; break }
            }
            if (!inTime) {
                return "现在不是看屏幕的时间\n可用时段 $parts"
            }
        } else {
            // A single window with equal from and to means no time restriction.
            if (lf != lt) {
                val c = Calendar.getInstance()
                val now = c.get(Calendar.HOUR_OF_DAY)*60 + c.get(Calendar.MINUTE)
                val inAllowed = if (lf < lt) now in lf until lt else (now >= lf || now < lt)
                if (!inAllowed) return "现在不是看屏幕的时间\n可用时段 ${formatMinutes(lf)}～${formatMinutes(lt)}"
            }
        }
        val lim = Prefs.dailyLimitMin
        // For example, lim=60 blocks once todaySec reaches 3600. A lim of 0 or less means there is
        // no daily limit.
        if (lim > 0 && todaySec() >= lim * 60) return "今天的屏幕时间用完了\n每天最多 $lim 分钟，明天再来"
        return null
    }

    /** 多段允许时段:解析 JSON `[[startMin,endMin],...]`,最多取前 4 段,值夹到 0..1439,起止相同的段丢掉。 */
    private fun slots(): List<IntArray> {
        val raw = Prefs.allowSlots
        if (raw.isNullOrEmpty()) return emptyList()
        val out = ArrayList<IntArray>()
        // Malformed JSON throws in the JSONArray constructor, so the result is empty and
        // lockReason falls back to the single allowFrom/allowTo window.
        try {
            val a = JSONArray(raw)
            var i = 0
            while (i < a.length() && out.size < 4) {
                val row = a.optJSONArray(i)
                if (row != null && row.length() >= 2) {
                    // optInt gives 0 for a missing or non-numeric value. Clamping happens before
                    // the equality check, so [1500,1600] becomes [1439,1439] and is dropped.
                    val s = row.optInt(0).coerceIn(0, 1439); val e = row.optInt(1).coerceIn(0, 1439)
                    if (s != e) out.add(intArrayOf(s, e))
                }
                i++
            }
        } catch (e: Exception) {
        }
        return out
    }

    /** 放行 1 小时:期间 lockReason 返回 null。 */
    fun bypass() { Prefs.ruleBypassUntil = System.currentTimeMillis() + 60 * 60_000L }
}
