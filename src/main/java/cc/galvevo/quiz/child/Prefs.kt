/*
 * Keeps the child device's settings, binding credentials, server-pushed policy, lock and trial
 * state, diagnostics and pending upload queues in one SharedPreferences file, each behind a typed
 * property. init must run before any property is touched. Server policy comes in through
 * applyConfig, which writes only the keys present through the clamping setters, and goes back out
 * through configJson. Trial data is merged by applyTrial against roundsUnreported. Lock, quiz,
 * token, PIN, queue and trial setters use commit so the value is on disk before they return; the
 * rest use apply.
 */
package cc.galvevo.quiz.child

import android.content.Context
import android.content.SharedPreferences
import java.security.MessageDigest
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/** 统一的配置存储（SharedPreferences）。 */
object Prefs {
    /**
     * lateinit, so reading any property before init throws UninitializedPropertyAccessException.
     */
    private lateinit var sp: SharedPreferences
    fun init(ctx: Context) {
        // The guard makes repeat init calls no-ops, so contexts passed later are ignored; only the
        // application context is kept, so no Activity is held.
        if (!::sp.isInitialized) {
            sp = ctx.applicationContext.getSharedPreferences("qt", Context.MODE_PRIVATE)
            Subjects.ctx = ctx.applicationContext
        }
    }

    // 绑定的服务器地址 & 凭据
    var server: String; get() = sp.getString("server", null) ?: "https://server.example"; set(v) = sp.edit().putString("server", v.trimEnd('/')).apply()
    var deviceId: String; get() = sp.getString("deviceId", "") ?: ""; set(v) = sp.edit().putString("deviceId", v).apply()
    /**
     * Written with commit because bound is derived from this token alone, and the token must
     * survive an immediate process death.
     */
    var deviceToken: String; get() = sp.getString("deviceToken", "") ?: ""; set(v) { sp.edit().putString("deviceToken", v).commit() }
    val bound: Boolean get() = deviceToken.isNotEmpty()

    /** 本机安装标识：首启自动生成，持久化。 */
    val installId: String get() {
        // Generated lazily on first read and then reused. A UUID with dashes removed has 32 hex
        // chars, and the first 16 are kept. apply updates the in-memory map at once, so later
        // reads see the same id.
        var id = sp.getString("iid", null)
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "").take(16)
            sp.edit().putString("iid", id).apply()
        }
        return id
    }

    /* 服务端可下发的策略 */
    var intervalMin: Int; get() = sp.getInt("intervalMin", 15); set(v) = sp.edit().putInt("intervalMin", v.coerceIn(1, 240)).apply()
    /**
     * The range -2..9 is the same one the voiceOff setter filters to, so every storable grade can
     * also be muted.
     */
    var grade: Int; get() = sp.getInt("grade", 3); set(v) = sp.edit().putInt("grade", v.coerceIn(-2, 9)).apply()
    // 选中的科目 id 集合；未设置或为空时取全部科目
    var subjects: Set<String>
        get() = sp.getStringSet("subjects", null)?.toSet()?.takeIf { it.isNotEmpty() } ?: ALL_SUBJECTS.toSet()
        set(v) = sp.edit().putStringSet("subjects", if (v.isEmpty()) setOf("math") else v).apply()
    /**
     * Recomputed on every read from SUBJECT_NAMES keys, in that map's iteration order.
     */
    val ALL_SUBJECTS: List<String> get() = SUBJECT_NAMES.keys.toList()
    /**
     * Stored under "perRound", while applyConfig and configJson use "questionsPerRound" for the
     * same value.
     */
    var questionsPerRound: Int; get() = sp.getInt("perRound", 1); set(v) = sp.edit().putInt("perRound", v.coerceIn(1, 10)).apply()
    var maxQueue: Int; get() = sp.getInt("maxQueue", 5); set(v) = sp.edit().putInt("maxQueue", v.coerceIn(1, 20)).apply()
    /**
     * Unlike the neighbouring counters, 0 is allowed here.
     */
    var autoReleaseMin: Int; get() = sp.getInt("autoReleaseMin", 30); set(v) = sp.edit().putInt("autoReleaseMin", v.coerceIn(0, 240)).apply()
    var difficulty: Int; get() = sp.getInt("difficulty", 1); set(v) = sp.edit().putInt("difficulty", v.coerceIn(0, 3)).apply()
    /**
     * Codes 2 and 3 swap places when shown, so code 3 sits third and code 2 last. DIFF_NAMES gives
     * the label for each code.
     */
    val DIFF_ORDER = listOf(0, 1, 3, 2) // 容易→正常→难→地狱
    val DIFF_NAMES = mapOf(0 to "容易", 1 to "正常", 3 to "难", 2 to "🔥 地狱级")

    // 关闭朗读的年级集合（不在集合内的年级默认朗读）
    var voiceOff: Set<Int>
        get() = sp.getStringSet("voiceOff", null)?.mapNotNull { it.toIntOrNull() }?.toSet() ?: emptySet()
        set(v) = sp.edit().putStringSet("voiceOff", v.filter { it in -2..9 }.map(Int::toString).toSet()).apply()
    /**
     * Looked up per grade, so changing grade alone can switch voiceOn without touching voiceOff.
     */
    val voiceOn: Boolean get() = grade !in voiceOff

    var screenAgreed: Boolean; get() = sp.getBoolean("screenAgreed", false); set(v) = sp.edit().putBoolean("screenAgreed", v).apply()

    // 隐藏启动器图标（服务端可下发）
    var hideIcon: Boolean; get() = sp.getBoolean("hideIcon", false); set(v) = sp.edit().putBoolean("hideIcon", v).apply()

    // 时间规则：每日上限（分钟）+ 允许时段（from/to 为一天内的分钟数）
    var dailyLimitMin: Int; get() = sp.getInt("dailyLimitMin", 0); set(v) = sp.edit().putInt("dailyLimitMin", v.coerceIn(0, 1440)).apply()
    /**
     * Minutes since midnight, so 1439 is 23:59; allowFrom and allowTo both default to 0.
     */
    var allowFrom: Int; get() = sp.getInt("allowFrom", 0); set(v) = sp.edit().putInt("allowFrom", v.coerceIn(0, 1439)).apply()
    var allowTo: Int; get() = sp.getInt("allowTo", 0); set(v) = sp.edit().putInt("allowTo", v.coerceIn(0, 1439)).apply()
    // 允许时段列表（服务端下发的 JSON 数组；null 按 "" 存）
    var allowSlots: String?; get() = sp.getString("allowSlots", "") ?: ""; set(v) = sp.edit().putString("allowSlots", v ?: "").apply()
    // 规则豁免截止时间
    var ruleBypassUntil: Long; get() = sp.getLong("ruleBypassUntil", 0L); set(v) = sp.edit().putLong("ruleBypassUntil", v).apply()
    // 今日累计
    var todayDay: Int; get() = sp.getInt("todayDay", 0); set(v) = sp.edit().putInt("todayDay", v).apply()
    /**
     * Stored independently of todayDay; nothing here resets todaySec when the day changes.
     */
    var todaySec: Int; get() = sp.getInt("todaySec", 0); set(v) = sp.edit().putInt("todaySec", v).apply()
    /** 错题本：本地 JSON 数组。 */
    var wrongBook: String; get() = sp.getString("wrongBook", "[]") ?: "[]"; set(v) = sp.edit().putString("wrongBook", v).apply()
    /**
     * A name not in QuizTheme.ALL is stored as "default", so the getter returns only known themes
     * or the default.
     */
    var theme: String; get() = sp.getString("theme", "default") ?: "default"; set(v) = sp.edit().putString("theme", if (v in QuizTheme.ALL) v else "default").apply()

    // 锁定状态（commit 同步落盘）
    var locked: Boolean; get() = sp.getBoolean("locked", false); set(v) { sp.edit().putBoolean("locked", v).commit() }
    /**
     * commit, like locked, so the lock state and its start time reach disk together before the
     * setter returns.
     */
    var quizStartedAt: Long; get() = sp.getLong("quizStartedAt", 0L); set(v) { sp.edit().putLong("quizStartedAt", v).commit() }
    // 总开关（默认开，可由服务端下发覆盖）
    var enabled: Boolean; get() = sp.getBoolean("enabled", true); set(v) = sp.edit().putBoolean("enabled", v).apply()
    var lockAdb: Boolean; get() = sp.getBoolean("lockAdb", false); set(v) = sp.edit().putBoolean("lockAdb", v).apply()
    // 管理员密码：本地只存 salt+hash（不存明文）；hash 为空表示未设密码。
    // commit 同步落盘。
    var pinSalt: String; get() = sp.getString("pinSalt", "") ?: ""; set(v) { sp.edit().putString("pinSalt", v).commit() }
    var pinHash: String; get() = sp.getString("pinHash", "") ?: ""; set(v) { sp.edit().putString("pinHash", v).commit() }
    /**
     * Decided by the hash alone; the salt is not checked.
     */
    val hasPin: Boolean get() = pinHash.isNotEmpty()
    var watchedSec: Int; get() = sp.getInt("watchedSec", 0); set(v) = sp.edit().putInt("watchedSec", v).apply()
    /**
     * Same commit reason as locked: the queued count must not be lost if the process dies.
     */
    var queue: Int; get() = sp.getInt("queue", 0); set(v) { sp.edit().putInt("queue", v).commit() } // commit 同步落盘
    var currentQ: String?; get() = sp.getString("currentQ", null); set(v) { sp.edit().putString("currentQ", v).commit() } // 当前展示题
    // 试用期状态（由服务端数据合并而来）
    var trialActive: Boolean; get() = sp.getBoolean("trialActive", false); set(v) = sp.edit().putBoolean("trialActive", v).apply()
    /**
     * A negative result from applyTrial is clamped and stored as 0.
     */
    var trialLeft: Int; get() = sp.getInt("trialLeft", 10); set(v) { sp.edit().putInt("trialLeft", v.coerceAtLeast(0)).commit() }
    // 尚未上报的轮次：合并服务端试用期数据时从剩余次数里扣掉
    var roundsUnreported: Int; get() = sp.getInt("roundsUnreported", 0); set(v) { sp.edit().putInt("roundsUnreported", v.coerceAtLeast(0)).commit() }
    /**
     * An active trial never counts as over, whatever trialLeft is.
     */
    val trialOver: Boolean get() = !trialActive && trialLeft <= 0
    /** 合并服务端试用期数据，扣掉本机还没上报的轮次。 */
    fun applyTrial(o: JSONObject?) {
        // A null object leaves both trial fields untouched.
        if (o == null) return
        trialActive = o.optBoolean("active")
        // Example: the server reports left 7 and there are 2 unreported rounds, so trialLeft
        // becomes 5. If "left" is missing, the current trialLeft minus the unreported rounds is
        // used. A missing "active" reads as false. roundsUnreported itself is not reset here.
        trialLeft = o.optInt("left", trialLeft) - roundsUnreported
    }
    var pauseUntil: Long; get() = sp.getLong("pauseUntil", 0L); set(v) { sp.edit().putLong("pauseUntil", v).commit() }
    // 管理员放行窗口截止时间
    var adminUntil: Long; get() = sp.getLong("adminUntil", 0L); set(v) = sp.edit().putLong("adminUntil", v).apply()
    // 最近出过的题 id（逗号分隔，保留最近 120 个）
    var recentIds: List<String>; get() = (sp.getString("recent", "") ?: "").split(",").filter { it.isNotEmpty() }; set(v) = sp.edit().putString("recent", v.takeLast(120).joinToString(",")).apply()
    var bankVersion: Long; get() = sp.getLong("bankVersion", 0L); set(v) = sp.edit().putLong("bankVersion", v).apply()
    var lastSync: Long; get() = sp.getLong("lastSync", 0L); set(v) = sp.edit().putLong("lastSync", v).apply()

    // 诊断记录
    /** 最近一次开机事件的时间与动作 */
    var bootAt: Long; get() = sp.getLong("bootAt", 0L); set(v) = sp.edit().putLong("bootAt", v).apply()
    var bootAction: String; get() = sp.getString("bootAction", "") ?: ""; set(v) = sp.edit().putString("bootAction", v).apply()
    /** -1=未记录 */
    var activityOk: Int; get() = sp.getInt("activityOk", -1); set(v) = sp.edit().putInt("activityOk", v).apply()
    var aliveAt: Long; get() = sp.getLong("aliveAt", 0L); set(v) = sp.edit().putLong("aliveAt", v).apply()
    /** 诊断上报去重指纹与上次上报时间 */
    var diagHash: String; get() = sp.getString("diagHash", "") ?: ""; set(v) = sp.edit().putString("diagHash", v).apply()
    var diagAt: Long; get() = sp.getLong("diagAt", 0L); set(v) = sp.edit().putLong("diagAt", v).apply()

    // 按键名读写的扩展项
    fun extString(key: String?): String = sp.getString(key, "") ?: ""
    /**
     * Passing a null value to putString removes the key, after which extString reads "".
     */
    fun setExtString(key: String?, v: String?) = sp.edit().putString(key, v).apply()
    /**
     * A missing key reads as 0. A key stored with a non-long type throws ClassCastException.
     */
    fun extLong(key: String?): Long = sp.getLong(key, 0L)
    fun setExtLong(key: String?, v: Long) = sp.edit().putLong(key, v).apply()
    // OTA 更新状态
    var updCode: Long; get() = sp.getLong("updCode", 0L); set(v) = sp.edit().putLong("updCode", v).apply()
    var updName: String; get() = sp.getString("updName", "") ?: ""; set(v) = sp.edit().putString("updName", v).apply()
    var updState: String; get() = sp.getString("updState", "") ?: ""; set(v) = sp.edit().putString("updState", v).apply()
    var updMsg: String; get() = sp.getString("updMsg", "") ?: ""; set(v) = sp.edit().putString("updMsg", v).apply()
    var configVersion: Long; get() = sp.getLong("configVersion", 0L); set(v) = sp.edit().putLong("configVersion", v).apply()
    var localDirty: Boolean; get() = sp.getBoolean("localDirty", false); set(v) = sp.edit().putBoolean("localDirty", v).apply()

    // 待上报队列（JSON 数组，保序）
    @Synchronized fun addAnswer(o: JSONObject) { val arr = JSONArray(sp.getString("answers", "[]")); arr.put(o); sp.edit().putString("answers", keepLast(arr, MAX_ANSWERS).toString()).apply() }
    /**
     * Returns a fresh copy and leaves the queue as it is. The caller then removes what it sent
     * with dropAnswers(count). Answers added in between were appended at the end, so they stay
     * queued.
     */
    @Synchronized fun takeAnswers(): JSONArray = JSONArray(sp.getString("answers", "[]"))
    /**
     * Drops the first n entries; an n at or above the length leaves "[]".
     */
    @Synchronized fun dropAnswers(n: Int) { val arr = JSONArray(sp.getString("answers", "[]")); sp.edit().putString("answers", arr.sub(n).toString()).apply() }
    @Synchronized fun addEvent(o: JSONObject) { val arr = JSONArray(sp.getString("events", "[]")); arr.put(o); sp.edit().putString("events", keepLast(arr, MAX_EVENTS).toString()).apply() }
    @Synchronized fun takeEvents(): JSONArray = JSONArray(sp.getString("events", "[]"))
    @Synchronized fun dropEvents(n: Int) { val arr = JSONArray(sp.getString("events", "[]")); sp.edit().putString("events", arr.sub(n).toString()).apply() }

    // 队列上限：超限只保留最近 N 条（丢最老）。
    private const val MAX_ANSWERS = 500
    private const val MAX_EVENTS = 200
    /**
     * Example: 205 events with max 200 gives sub(5), which keeps indices 5..204, so the oldest
     * five are dropped.
     */
    private fun keepLast(a: JSONArray, max: Int): JSONArray { val n = a.length(); return if (n <= max) a else a.sub(n - max) }
    /**
     * Builds a new array from index from to the end; the receiver is not modified.
     */
    private fun JSONArray.sub(from: Int): JSONArray { val out = JSONArray(); for (i in from until length()) out.put(get(i)); return out }

    // 应用服务端下发的配置（有则覆盖，没有则保持）
    fun applyConfig(o: JSONObject) {
        // Each assignment persists at once. A present key whose value can't convert makes
        // getInt/getBoolean throw JSONException, which skips the keys after it while keeping those
        // already written.
        if (o.has("intervalMin")) intervalMin = o.getInt("intervalMin")
        if (o.has("grade")) grade = o.getInt("grade")
        if (o.has("questionsPerRound")) questionsPerRound = o.getInt("questionsPerRound")
        if (o.has("maxQueue")) maxQueue = o.getInt("maxQueue")
        if (o.has("autoReleaseMin")) autoReleaseMin = o.getInt("autoReleaseMin")
        if (o.has("difficulty")) difficulty = o.getInt("difficulty")
        if (o.has("enabled")) enabled = o.getBoolean("enabled")
        if (o.has("lockAdb")) lockAdb = o.getBoolean("lockAdb")
        if (o.has("theme")) theme = o.getString("theme")
        if (o.has("dailyLimitMin")) dailyLimitMin = o.getInt("dailyLimitMin")
        if (o.has("allowFrom")) allowFrom = o.getInt("allowFrom")
        if (o.has("allowTo")) allowTo = o.getInt("allowTo")
        // A present value that is not an array, such as JSON null, is stored as "".
        if (o.has("allowSlots")) allowSlots = o.optJSONArray("allowSlots")?.toString() ?: ""
        if (o.has("hideIcon")) hideIcon = o.getBoolean("hideIcon")
        // Entries that aren't ints become 99, which the setter drops. Example: [3,"x"] gives
        // {3,99}, stored as {3}. An empty array stores an empty set, turning voice on for every
        // grade.
        o.optJSONArray("voiceOff")?.let { a -> voiceOff = (0 until a.length()).map { a.optInt(it, 99) }.toSet() }
        // Only ids of 2 to 20 lowercase letters survive. If none survive, the setter stores
        // setOf("math").
        o.optJSONArray("subjects")?.let { a ->
            subjects = (0 until a.length()).map { a.getString(it) }.filter { it.matches(Regex("[a-z]{2,20}")) }.toSet()
        }
        // salt 与 hash 都有时才覆盖本地密码
        val s = o.optString("pinSalt", ""); val h = o.optString("pinHash", "")
        // Both parts must be non-empty, so a lone salt or hash is ignored and this path can never
        // clear a PIN.
        if (s.isNotEmpty() && h.isNotEmpty()) { pinSalt = s; pinHash = h }
    }

    /**
     * Uses the getters, so an unset subject list is exported as all subjects. allowSlots and the
     * PIN fields are not included.
     */
    fun configJson(): JSONObject = JSONObject().put("intervalMin", intervalMin).put("grade", grade)
        .put("subjects", JSONArray(subjects.toList()))
        .put("questionsPerRound", questionsPerRound).put("maxQueue", maxQueue)
        .put("autoReleaseMin", autoReleaseMin).put("difficulty", difficulty)
        .put("enabled", enabled).put("lockAdb", lockAdb).put("theme", theme)
        .put("voiceOff", JSONArray(voiceOff.sorted()))
        .put("hideIcon", hideIcon)
        .put("dailyLimitMin", dailyLimitMin)
        .put("allowFrom", allowFrom).put("allowTo", allowTo)

    // 本地 PIN 校验（SHA-256，仅设过密码才启用）
    fun hashPin(salt: String, pin: String): String =
        MessageDigest.getInstance("SHA-256").digest((salt + pin).toByteArray()).joinToString("") { "%02x".format(it) }
    /**
     * hashPin gives 64 lowercase hex chars of SHA-256 over salt followed by pin. When no PIN is
     * set, this always returns false.
     */
    fun checkPin(pin: String): Boolean = hasPin && hashPin(pinSalt, pin) == pinHash
    /** 生成新的 salt 并保存口令摘要 */
    fun setPin(pin: String) {
        // A fresh 16-hex-char salt is made on each call. Salt and hash are committed one after the
        // other, so an interruption between the two commits leaves a new salt paired with the old
        // hash.
        val s = UUID.randomUUID().toString().replace("-", "").take(16)
        pinSalt = s; pinHash = hashPin(s, pin)
    }
}
