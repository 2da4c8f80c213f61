package cc.galvevo.quiz.child

import android.app.Activity
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.Gravity
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import kotlin.concurrent.thread
import org.json.JSONObject

/** 启动页：未绑定时显示配对码和二维码；绑定后是权限向导主页，家长密码进设置面板。 */
class MainActivity : Activity() {
    var bindMode = false
    var pairGen = 0
    val h = Handler(Looper.getMainLooper())
    var codeView: TextView? = null
    var bindTip: TextView? = null
    var pad: PinPad? = null
    private lateinit var root: FrameLayout
    private lateinit var col: LinearLayout
    private var qrView: ImageView? = null
    private var voiceSw: Switch? = null
    private var home = false    // 主页在显示（onResume 时刷新）

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Prefs.init(this)
        val pad24 = Ui.dp(this, 24)
        col = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(pad24, pad24, pad24, pad24)
        }
        root = FrameLayout(this).apply {
            setBackgroundColor(Ui.BG)
            addView(ScrollView(this@MainActivity).apply { addView(col) }, FrameLayout.LayoutParams(-1, -1))
        }
        setContentView(root)
        if (Prefs.bound) showHome() else { bindMode = true; showBind(); startPair() }
    }

    override fun onResume() {
        super.onResume()
        visible = true
        Onboard.clearLeft()
        Onboard.reportProgress(this)
        Updater.installPending(this)
        // 扫码绑定后回到这里：离开配对页
        if (bindMode && Prefs.bound) { bindMode = false; showHome() } else if (home) showHome()
    }

    override fun onPause() {
        super.onPause()
        visible = false
        Onboard.markLeft(this)
    }

    override fun onDestroy() { h.removeCallbacksAndMessages(null); super.onDestroy() }

    /* ----- 配对 ----------------------------------------------------------- */
    private fun showBind() {
        home = false
        col.removeAllViews()
        col.addView(Ui.text(this, 26f, bold = true).apply { text = "绑定家长账号" })
        codeView = Ui.text(this, 48f, bold = true).also { col.addView(it, Ui.lp(-2, -2, top = Ui.dp(this, 16))) }
        qrView = ImageView(this).also { col.addView(it, Ui.lp(Ui.dp(this, 220), Ui.dp(this, 220), top = Ui.dp(this, 12))) }
        bindTip = Ui.text(this, 16f, 0xFFB8C4D9.toInt()).also { col.addView(it, Ui.lp(-1, -2, top = Ui.dp(this, 12))) }
        col.addView(Ui.button(this, "扫码绑定", 18f) { startActivity(Intent(this, ScanActivity::class.java)) },
            Ui.lp(-2, -2, top = Ui.dp(this, 16)))
    }

    /** 新一代配对：旧的回复和轮询都按 gen 作废。 */
    fun startPair() {
        val gen = ++pairGen
        bindTip?.text = "正在获取验证码…"
        thread { StartPairTask(this, gen).run() }
    }

    fun showCode() {
        codeView?.text = pairCode
        qrView?.setImageBitmap(QrGen.bitmap(pairCode))
        bindTip?.text = "在家长端输入验证码，或扫描二维码"
    }

    fun poll(gen: Int) {
        h.postDelayed({
            if (gen == pairGen && bindMode) {
                if (System.currentTimeMillis() > pairExpires) startPair()   // 码快过期：换新码
                else { val c = pairCode; val s = pairSecret; thread { PollStatusTask(this, c, s, gen).run() } }
            }
        }, 2500)
    }

    /** 与 ProvisionProvider 的 bind 一样落地凭据和配置。 */
    fun onBound(resp: JSONObject) {
        resp.optString("deviceId").takeIf { it.isNotEmpty() }?.let { Prefs.deviceId = it }
        resp.optString("deviceToken").takeIf { it.isNotEmpty() }?.let { Prefs.deviceToken = it }
        resp.optJSONObject("config")?.let { Prefs.applyConfig(it) }
        Prefs.configVersion = resp.optLong("configVersion", 0L)
        Prefs.enabled = true
        Policy.apply(this)
        GuardService.start(this)
        GuardService.instance?.syncAsync()
        bindMode = false
        showHome()
    }

    /* ----- 主页：状态、权限向导、家长入口 ------------------------------------ */
    private fun showHome() {
        home = true
        col.removeAllViews()
        col.addView(Ui.text(this, 26f, bold = true).apply { text = "控屏博士 · 守护中" })
        val marks = MarkLabel(Policy.status(this))
        col.addView(Ui.text(this, 14f, 0xFFB8C4D9.toInt()).apply {
            text = listOf("无障碍" to "a11y", "悬浮窗" to "overlay", "电池" to "battery", "设备管理器" to "admin",
                "设备所有者" to "owner", "安全设置" to "secure").joinToString("  ") { marks(it) }
        }, Ui.lp(-1, -2, top = Ui.dp(this, 8)))
        for (step in Onboard.STEPS) {
            val hint = Onboard.hint(step)
            val row = PermissionRow(Onboard.title(step), Onboard.isOk(this, step),
                Onboard.desc(step) + if (hint.isEmpty()) "" else "\n" + hint) { runCatching { startActivity(settingsFor(step)) } }
            col.addView(Ui.button(this, (if (row.ok) "✓ " else "✗ ") + row.name, 18f, PermissionGoClick(row)),
                Ui.lp(-1, -2, top = Ui.dp(this, 12)))
            if (row.ok) continue
            col.addView(Ui.text(this, 14f, 0xFFB8C4D9.toInt()).apply { text = row.bad }, Ui.lp(-1, -2, top = Ui.dp(this, 4)))
            if (step == "autostart") col.addView(Ui.button(this, "我已设置", 16f) {
                Prefs.setExtLong("obAutostartAt", System.currentTimeMillis()); showHome()
            }, Ui.lp(-2, -2, top = Ui.dp(this, 4)))
        }
        val st = Updater.state(this)
        if (st.isNotEmpty()) col.addView(Ui.text(this, 14f, 0xFFB8C4D9.toInt()).apply {
            text = when (st) { "downloading" -> "正在下载新版本…"; "ready" -> "新版本已下载，等待安装"; "cancelled" -> "已取消安装新版本"; else -> "更新失败：${Prefs.updMsg}" }
        }, Ui.lp(-1, -2, top = Ui.dp(this, 12)))
        col.addView(Ui.button(this, "家长", 16f) { parent() }, Ui.lp(-2, -2, top = Ui.dp(this, 20)))
    }

    /** 各项对应的系统设置页。 */
    private fun settingsFor(step: String): Intent {
        val pkg = Uri.parse("package:$packageName")
        return when (step) {
            "accessibility" -> Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)
            "overlay" -> Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, pkg)
            "battery" -> Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, pkg)
            "admin" -> Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN)
                .putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, ComponentName(this, AdminReceiver::class.java))
                .putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, Onboard.desc(step))
            else -> Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, pkg)
        }
    }

    /* ----- 家长密码 ------------------------------------------------------- */
    private fun parent() {
        when {
            System.currentTimeMillis() < Prefs.adminUntil -> openPanel()   // 十分钟内免密
            !Prefs.hasPin -> newPin(null)
            else -> askPin("输入家长密码") { pin ->
                Prefs.checkPin(pin).also {
                    if (it) { Prefs.adminUntil = System.currentTimeMillis() + 10 * 60_000L; closePad(); openPanel() }
                }
            }
        }
    }

    /** 新密码输两次；一致后 done（无 done 时打开面板）。 */
    private fun newPin(done: (() -> Unit)?) {
        askPin("设置家长密码") { first -> closePad(); askPin("再输一次", AskNewPinCheck(first, this, done)); true }
    }

    /** 唯一的密码入口：弹层的 tag 是它的标题。 */
    private fun askPin(title: String, onSubmit: (String) -> Boolean) {
        closePad()
        val p = PinPad(this, title, onClose = { closePad() }, PinSubmit(onSubmit, this, title)).apply { tag = title }
        pad = p
        root.addView(p, FrameLayout.LayoutParams(-1, -1))
        p.focusFirst()
    }

    fun closePad() {
        pad?.let { root.removeView(it) }
        pad = null
    }

    /* ----- 家长面板 ------------------------------------------------------- */
    fun openPanel() {
        home = false
        col.removeAllViews()
        col.addView(Ui.text(this, 26f, bold = true).apply { text = "家长设置" })
        stepRow("弹题间隔", IntervalMinGetter, IntervalLabel, IntervalDown, IntervalUp)
        stepRow("年级", GradeGetter, GradeLabel, GradeDown, GradeUp)
        stepRow("每轮题数", QuestionsGetter, QuestionsLabel, QuestionsDown, QuestionsUp)
        stepRow("未答完自动放行", AutoReleaseGetter, AutoReleaseLabel, AutoReleaseDown, AutoReleaseUp)

        col.addView(Ui.text(this, 16f).apply { text = "难度" }, Ui.lp(-2, -2, top = Ui.dp(this, 16)))
        val diffBtns = ArrayList<Button>()
        // 按难度编号建（DifficultyPick 按下标涂色），按 DIFF_ORDER 摆放
        for (d in 0..3) diffBtns += Ui.pill(this, Prefs.DIFF_NAMES[d] ?: "$d", onClick = DifficultyPick(d, diffBtns, this))
            .also { Ui.paintPill(it, Prefs.difficulty == d) }
        pillRows(Prefs.DIFF_ORDER.map { diffBtns[it] })

        col.addView(Ui.text(this, 16f).apply { text = "科目" }, Ui.lp(-2, -2, top = Ui.dp(this, 16)))
        val all = Prefs.ALL_SUBJECTS
        val subBtns = ArrayList<Button>()
        all.forEach { s -> subBtns += Ui.pill(this, SUBJECT_NAMES[s] ?: s, onClick = SubjectToggle(s, this, subBtns, all)) }
        paintSubs(subBtns, all)
        pillRows(subBtns)

        // 朗读开关只管当前年级
        val sw = Switch(this).apply {
            isChecked = Prefs.voiceOn
            setOnCheckedChangeListener { _, on ->
                Prefs.voiceOff = if (on) Prefs.voiceOff - Prefs.grade else Prefs.voiceOff + Prefs.grade
                changed()
            }
        }
        voiceSw = sw
        col.addView(LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(Ui.text(this@MainActivity, 16f).apply { text = "朗读题目（当前年级）" }, Ui.lp(0, -2, 1f))
            addView(sw)
            setOnClickListener(ToggleClick)
        }, Ui.lp(-1, -2, top = Ui.dp(this, 16)))

        col.addView(Ui.button(this, "修改家长密码", 16f) { newPin { changed(); toast("家长密码已修改") } }, Ui.lp(-1, -2, top = Ui.dp(this, 16)))
        col.addView(Ui.button(this, "检查更新", 16f) { Updater.force(this); toast("正在检查更新…") }, Ui.lp(-1, -2, top = Ui.dp(this, 8)))
        col.addView(Ui.button(this, "卸载", 16f) { Policy.release(this); Policy.giveUp(this); Updater.selfUninstall(this) }, Ui.lp(-1, -2, top = Ui.dp(this, 8)))
        col.addView(Ui.button(this, "返回", 16f) { showHome() }, Ui.lp(-1, -2, top = Ui.dp(this, 8)))
    }

    private fun stepRow(name: String, read: () -> Int, show: (Int) -> String, dec: () -> Unit, inc: () -> Unit) {
        val label = Ui.text(this, 18f, bold = true)
        stepRowUpd(label, show, read)
        col.addView(LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(Ui.text(this@MainActivity, 16f).apply { text = name }, Ui.lp(0, -2, 1f))
            addView(Ui.button(this@MainActivity, "−", 20f, StepMinus(dec, this@MainActivity, label, show, read)))
            addView(label, Ui.lp(Ui.dp(this@MainActivity, 96), -2))
            addView(Ui.button(this@MainActivity, "+", 20f, StepPlus(inc, this@MainActivity, label, show, read)))
        }, Ui.lp(-1, -2, top = Ui.dp(this, 8)))
    }

    /** 胶囊每行四个。 */
    private fun pillRows(btns: List<Button>) {
        btns.chunked(4).forEach { line ->
            col.addView(LinearLayout(this).apply {
                line.forEach { addView(it, Ui.lp(-2, -2, margin = Ui.dp(this@MainActivity, 4))) }
            }, Ui.lp(-2, -2, top = Ui.dp(this, 4)))
        }
    }

    /** 设置改动：标记待上传并让守护同步。 */
    fun changed() {
        Prefs.localDirty = true
        voiceSw?.isChecked = Prefs.voiceOn   // 年级变了，开关跟着当前年级
        GuardService.instance?.syncAsync()
    }

    fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()

    companion object INSTANCE {
        @Volatile var visible = false
        var pairCode = ""
        var pairSecret = ""
        var pairExpires = 0L

        fun stepRowUpd(label: TextView, show: (Int) -> String, read: () -> Int) { label.text = show(read()) }

        fun paintSubs(buttons: ArrayList<Button>, all: List<String>) {
            buttons.forEachIndexed { i, b -> Ui.paintPill(b, all[i] in Prefs.subjects) }
        }
    }
}
