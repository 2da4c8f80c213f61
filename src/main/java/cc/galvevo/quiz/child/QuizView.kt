/*
 * Builds a full-screen quiz gate that shows one question at a time from Quiz and calls onFinished
 * once nothing is pending or a parent enters the PIN. Answers come either from a tap on one of
 * four option buttons or from a number typed on the view's own twelve-key pad. load is the hub: it
 * checks the lock state and renders the current question, and it is re-posted after each answer.
 * The flow is load, then pick or press and submitInput, then a feedback countdown, then load
 * again. All timers share one main-thread handler, and the busy flag blocks input between an
 * answer and the next load.
 */
package cc.galvevo.quiz.child

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Rect
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import kotlin.math.min

/**
 * 答题视图：选择题与数字填空题（内置数字键盘），题答完才放行。
 */
class QuizView(ctx: Context, private val onFinished: () -> Unit) : FrameLayout(ctx) {

    /**
     * One main-looper handler carries every delayed step: next question, countdowns, blinks and
     * readings. done and onDetachedFromWindow clear all of it with
     * removeCallbacksAndMessages(null).
     */
    private val handler = Handler(Looper.getMainLooper())
    private val title = Ui.text(ctx, 26f, bold = true)
    private val subtitle = Ui.text(ctx, 16f, 0xFFB8C4D9.toInt())
    private val question = Ui.text(ctx, 32f, bold = true)
    /**
     * The picture prompt is shown as large text, not as an image, and stays hidden whenever the
     * question's pic string is empty.
     */
    private val pic = Ui.text(ctx, 56f).apply { visibility = View.GONE }   // 看图题：图片题面
    private val speakBtn = Ui.button(ctx, "🔊 读题", 22f) { readAloud() }.apply { visibility = View.GONE }
    private val optSpeakers = mutableListOf<TextView>()  // 每个选项的喇叭，点它单独读该项
    /**
     * True on devices that report the leanback feature. On these, focusing an option reads it
     * aloud and the per-option speaker badges stay hidden.
     */
    private val tv = ctx.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
    private val feedback = Ui.text(ctx, 22f)
    private val buttons = mutableListOf<Button>()
    private val optionRows = mutableListOf<LinearLayout>()
    private val inputBox = LinearLayout(ctx).apply {
        orientation = LinearLayout.VERTICAL
        visibility = View.GONE
    }
    private val answerView = Ui.text(ctx, 36f, bold = true)
    private val keys = mutableListOf<Button>()        // 数字小键盘
    /**
     * Digits entered so far on the pad; press caps them at six characters.
     */
    private var typed = ""
    private val parentBtn: Button
    /**
     * Set while an answer is being judged or its feedback is running. pick, press, submitInput and
     * the countdown all stop while it is true, and load or renderLock clear it.
     */
    private var busy = false
    /**
     * Null while the lock screen is shown, which makes pick, submitInput, readAloud and readOption
     * return early.
     */
    private var currentQuestion: Question? = null
    private var pinPad: PinPad? = null
    /**
     * Ticks once a second on the handler. Starting from secLeft = 60, it shows 60, 59 … 1. On the
     * next run, about 60 s after the first, it finds 0 and submits as a timeout. It stops by
     * itself when the current question is not a fill-in or busy is set.
     */
    private val countdown = object : Runnable {       // 地狱级填空题的倒计时
        override fun run() {
            val cq = currentQuestion ?: return
            if (!cq.isInput || busy) return
            if (secLeft <= 0) { submitInput(true); return }
            subtitle.text = "🔥 地狱级 · 剩余 $secLeft 秒"
            secLeft--
            handler.postDelayed(this, 1000)
        }
    }
    private var secLeft = 0
    /**
     * Only added to the layout when the idle image decodes; public so the host can reach it.
     */
    val badge = ImageView(ctx)   // 课代表立绘
    // 立绘各状态图，素材缺失时为 null
    private val bmpIdle: Bitmap? = asset("m_idle.png")
    private val bmpBlink: Bitmap? = asset("m_blink.png")     // 隔几秒眨一下
    private val bmpCorrect: Bitmap? = asset("m_correct.png")
    private val bmpWrong: Bitmap? = asset("m_wrong.png")
    private var breathe: ObjectAnimator? = null
    /**
     * True while react is showing a correct or wrong image, so the blink loop does not overwrite
     * it.
     */
    private var reacting = false
    /**
     * Guards done so that onFinished fires only once and focus-loss reports stop after finishing.
     */
    private var finished = false
    /**
     * Raised only around the programmatic requestFocus in load. Focus listeners run during that
     * call and would otherwise read the first option aloud.
     */
    private var quietFocus = false
    private var voiceOn = false    // 读题条：有语音包、用户开关开着才显示
    private var theme = QuizTheme.current()
    private val ordinals = listOf("第一个", "第二个", "第三个", "第四个")

    /**
     * Re-reads the theme on every call, so a theme changed elsewhere takes effect on the next
     * load. Option buttons, pad keys and the speak button are recoloured together.
     */
    private fun applyTheme() {          // 按当前主题刷新底色与文字
        theme = QuizTheme.current()
        setBackgroundColor(theme.bg)
        for (v in listOf(title, question, pic)) v.setTextColor(theme.text)
        subtitle.setTextColor(theme.sub)
        for (b in buttons + keys + speakBtn) {
            b.setTextColor(theme.btnTextList()); b.background = Ui.buttonBg(context, theme.btn)
        }
        answerView.background = Ui.solid(context, theme.field)
        parentBtn.setTextColor(theme.faint)
        parentBtn.background = Ui.buttonBg(context, theme.parentFill)
    }

    /** 题还没答完时窗口失去焦点的回调。 */
    var onFocusLost: (() -> Unit)? = null

    /**
     * Builds the whole view tree once: a centred column inside a scroll view, plus overlays for
     * the parent button, the mascot and the QR card. It then calls load to show the first screen.
     */
    init {
        setBackgroundColor(Ui.BG)
        isFocusable = true
        val col = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(Ui.dp(ctx, 24), Ui.dp(ctx, 24), Ui.dp(ctx, 24), Ui.dp(ctx, 24))
        }
        col.addView(title)
        col.addView(subtitle, Ui.lp(-2, -2, top = Ui.dp(ctx, 4)))
        col.addView(question, Ui.lp(-1, -2, top = Ui.dp(ctx, 20)))
        col.addView(pic, Ui.lp(-1, -2, top = Ui.dp(ctx, 4)))
        col.addView(speakBtn, Ui.lp(-2, -2, top = Ui.dp(ctx, 6)))
        for (row in 0 until 2) {
            val line = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL }
            for (col2 in 0 until 2) {
                // The index runs 0 and 1 on the top row and 2 and 3 on the bottom, matching option
                // order and the A–D letters used in load.
                val idx = row * 2 + col2
                val b = Ui.button(ctx, "", 24f) { pick(idx) }
                buttons += b
                b.setOnFocusChangeListener { _, hf ->   // 摇杆停在选项上 → 自动把该项念出来（TV）
                    if (hf && tv && voiceOn && !busy && !quietFocus) readOption(idx)
                }
                val wrap = FrameLayout(ctx)
                wrap.addView(b, FrameLayout.LayoutParams(-1, -2))
                val spk = Ui.text(ctx, 20f).apply {        // 单个选项「点一下喇叭念这个」
                    text = "🔊"
                    background = Ui.solid(ctx, 0x55FFFFFF)
                    val pad = Ui.dp(ctx, 6)
                    setPadding(pad, pad / 2, pad, pad / 2)
                    visibility = View.GONE
                    isClickable = true
                    setOnClickListener { readOption(idx) }
                }
                optSpeakers += spk
                wrap.addView(spk, FrameLayout.LayoutParams(-2, -2, Gravity.END or Gravity.TOP).apply {
                    setMargins(0, Ui.dp(ctx, 4), Ui.dp(ctx, 4), 0)
                })
                line.addView(wrap, Ui.lp(0, -2, 1f, Ui.dp(ctx, 8)))
            }
            optionRows += line
            col.addView(line, Ui.lp(-1, -2))
        }
        answerView.background = Ui.solid(ctx, 0x22FFFFFF)
        answerView.setPadding(0, Ui.dp(ctx, 10), 0, Ui.dp(ctx, 10))
        inputBox.addView(answerView, Ui.lp(-1, -2, top = Ui.dp(ctx, 8)))
        // The labels are read row by row into a four-by-three grid, so delete sits bottom-left,
        // zero bottom-centre and confirm bottom-right. press receives the label text itself.
        val keyLabels = listOf("1", "2", "3", "4", "5", "6", "7", "8", "9", "删除", "0", "确定")
        for (krow in 0 until 4) {
            val line = LinearLayout(ctx).apply { orientation = LinearLayout.HORIZONTAL }
            for (kc in 0 until 3) {
                val label = keyLabels[krow * 3 + kc]
                val b = Ui.button(ctx, label, 24f) { press(label) }
                b.minHeight = 0; b.minimumHeight = 0   // 去掉按钮默认的最小高度
                keys += b
                line.addView(b, LinearLayout.LayoutParams(0, Ui.dp(ctx, 58), 1f).apply {
                    setMargins(Ui.dp(ctx, 6), Ui.dp(ctx, 4), Ui.dp(ctx, 6), Ui.dp(ctx, 4))
                })
            }
            inputBox.addView(line, Ui.lp(-1, -2))
        }
        // The pad is 520 dp wide, or the screen width if that is narrower.
        col.addView(inputBox, LinearLayout.LayoutParams(min(Ui.dp(ctx, 520), ctx.resources.displayMetrics.widthPixels), -2))
        col.addView(feedback, Ui.lp(-1, -2, top = Ui.dp(ctx, 16)))

        // ScrollView → FrameLayout → 限宽卡片居中
        val scroll = ScrollView(ctx).apply {
            isFillViewport = true
            addView(FrameLayout(ctx).apply {
                // The card is at most 920 dp wide and centred; isFillViewport lets it centre
                // vertically when the content is short.
                addView(col, FrameLayout.LayoutParams(min(Ui.dp(ctx, 920), ctx.resources.displayMetrics.widthPixels),
                    -2, Gravity.CENTER))
            }, FrameLayout.LayoutParams(-1, -1))
        }
        addView(scroll, FrameLayout.LayoutParams(-1, -1))

        // Assigned here because it is a val initialised in init. Tapping it covers the screen with
        // the PIN pad.
        parentBtn = Ui.button(ctx, "家长", 14f) { showPin() }.apply {
            minHeight = Ui.dp(ctx, 40)
            setTextColor(0x88FFFFFF.toInt())
            background = Ui.buttonBg(ctx, 0x11FFFFFF)
        }
        addView(parentBtn, FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM or Gravity.END).apply {
            setMargins(0, 0, Ui.dp(ctx, 16), Ui.dp(ctx, 16))
        })

        // The mascot, its floating animation and its blink loop exist only if the idle image
        // decoded; otherwise badge is never added.
        if (bmpIdle != null) {
            badge.setImageBitmap(bmpIdle)
            badge.scaleType = ImageView.ScaleType.FIT_CENTER
            addView(badge, FrameLayout.LayoutParams(Ui.dp(ctx, 88), Ui.dp(ctx, 88),
                Gravity.TOP or Gravity.END).apply { setMargins(0, Ui.dp(ctx, 16), Ui.dp(ctx, 18), 0) })
            startBadge()
        }
        // 左下角常驻扫码，白底才扫得出
        val qr = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setBackgroundColor(Color.WHITE)
            setPadding(Ui.dp(ctx, 6), Ui.dp(ctx, 6), Ui.dp(ctx, 6), Ui.dp(ctx, 6))
            addView(ImageView(ctx).apply {
                // The idle mascot image is passed as the logo and is null when that asset is
                // absent.
                setImageBitmap(QrGen.withLogo("https://kids.example", bmpIdle, 360))
                scaleType = ImageView.ScaleType.FIT_CENTER
            }, LinearLayout.LayoutParams(Ui.dp(ctx, 80), Ui.dp(ctx, 80)))
            addView(Ui.text(ctx, 11f, 0xFF3A3A3A.toInt()).apply {
                text = "扫码了解控屏博士"; gravity = Gravity.CENTER
            }, LinearLayout.LayoutParams(-2, -2).apply { topMargin = Ui.dp(ctx, 2) })
        }
        addView(qr, FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM or Gravity.START).apply {
            setMargins(Ui.dp(ctx, 16), 0, 0, Ui.dp(ctx, 16))
        })

        load()
        theme = QuizTheme.current()
    }

    /**
     * A parent lock from Prefs wins first. A rule-based lock is shown only when no questions are
     * pending. With neither lock and nothing pending, the view finishes. Otherwise it renders the
     * current question, resetting busy and any earlier countdown.
     */
    fun load() {
        applyTheme()
        if (Prefs.locked) {
            renderLock("家长已锁屏", "休息一下，家长解锁后再用")
            return
        }
        if (!Quiz.pending()) {                 // 没题要答，但规则要求锁屏
            val reason = Rules.lockReason()
            if (reason != null) {
                // The rule reason's first line becomes the heading; the rest, or an empty string
                // if there is no newline, starts the hint.
                renderLock(reason.substringBefore('\n'),
                    reason.substringAfter('\n', "") + "\n家长输入密码可以放行 60 分钟")
                return
            }
        }
        if (!Quiz.pending()) { done(); return }
        busy = false
        badge.visibility = View.VISIBLE
        val q = Quiz.current(context)
        currentQuestion = q
        title.text = "答题时间到 · 还要答对 ${Prefs.queue} 题"
        subtitle.text = "${Grades.label(Prefs.grade)} · ${SUBJECT_NAMES[q.subject] ?: q.subject}"
        val kinderChoice = Grades.kinder(q.grade) && !q.isInput
        question.text = q.q
        question.textSize = if (kinderChoice && q.pic.isNotEmpty()) 24f else 32f   // 幼儿园看图选择题字小一号
        pic.text = q.pic
        pic.visibility = if (q.pic.isEmpty()) View.GONE else View.VISIBLE
        Voice.stop()                        // 换题要立刻闭嘴，不然上一题还在念
        Voice.refresh()
        voiceOn = Prefs.voiceOn && Voice.available()
        speakBtn.visibility = if (voiceOn) View.VISIBLE else View.GONE
        // The identity check drops the delayed reading if another question was loaded within those
        // 500 ms.
        if (voiceOn) handler.postDelayed({ if (currentQuestion === q) readAloud() }, 500)
        feedback.text = ""
        // Cancels a countdown left over from an earlier fill-in question before deciding whether
        // to start a new one.
        handler.removeCallbacks(countdown)
        if (q.isInput) {                // 填空题：用数字小键盘输入答案
            optionRows.forEach { it.visibility = View.GONE }
            inputBox.visibility = View.VISIBLE
            typed = ""
            showTyped()
            keys.forEach { it.isEnabled = true }
            secLeft = 60                // 60 秒不答就按超时判
            handler.post(countdown)
            keys.first().requestFocus()
            return
        }
        optionRows.forEach { it.visibility = View.VISIBLE }
        inputBox.visibility = View.GONE
        buttons.forEachIndexed { i, b ->
            val o = q.options.getOrNull(i)
            // A missing option leaves an invisible button that still takes up space, so the 2×2
            // grid keeps its shape when a question has fewer than four options.
            b.visibility = if (o == null) View.INVISIBLE else View.VISIBLE
            val pictureOpt = o != null && Pics.only(o)
            b.text = when { o == null -> ""; pictureOpt -> o; else -> "${"ABCD"[i]}. $o" }
            // Example: a picture-only option of 10 characters gets 30sp and one of 4 characters
            // gets 44sp. Text options stay at 24sp and get a letter prefix.
            b.textSize = if (pictureOpt) (if (o!!.length > 8) 30f else 44f) else 24f   // 表情撑大
            b.isEnabled = true
            b.background = Ui.buttonBg(context, theme.btn)
            // The speaker badge appears only off TV, with voice on, and when Voice.part can voice
            // that option.
            optSpeakers[i].visibility =
                if (voiceOn && !tv && o != null && Voice.part(o) != null) View.VISIBLE else View.GONE
        }
        quietFocus = true                    // 抢焦点别当成用户摇杆，不然会念出该选项
        buttons.first().requestFocus()
        quietFocus = false
    }

    private fun showTyped() {
        answerView.text = typed.ifEmpty { "请输入答案" }
        answerView.setTextColor(if (typed.isEmpty()) theme.faint else theme.text)   // 跟着主题
    }

    /**
     * Delete trims one character and does nothing on empty input. Confirm submits. A digit is
     * appended only while fewer than six are typed.
     */
    fun press(k: String) {
        if (busy) return
        when (k) {
            "删除" -> typed = typed.dropLast(1)
            "确定" -> { submitInput(false); return }
            else -> if (typed.length < 6) typed += k
        }
        showTyped()
    }

    /** 提交填空答案；timeout 为 true 时按超时判，不看已输入的内容。 */
    fun submitInput(timeout: Boolean) {
        // Without a timeout, an empty entry only shows a hint and leaves busy false, so the child
        // can keep typing. Otherwise busy is set, the countdown is cancelled and the keys are
        // disabled before judging.
        val q = currentQuestion ?: return
        if (busy) return
        if (!timeout && typed.isEmpty()) {
            feedback.setTextColor(theme.bad)
            feedback.text = "先用数字键输入答案，再按「确定」"
            return
        }
        busy = true
        handler.removeCallbacks(countdown)
        keys.forEach { it.isEnabled = false }
        // A timeout submits an empty string, whatever has been typed.
        if (Quiz.answerInput(q, if (timeout) "" else typed)) {
            react(bmpCorrect, 1500)
            feedback.setTextColor(theme.good)
            feedback.text = "太厉害了，地狱级都答对了！" + if (Quiz.pending()) "还剩 ${Prefs.queue} 题" else "继续看吧！"
            // The next question loads after 1.8 s, while the correct image shows for 1.5 s.
            handler.postDelayed({ load() }, 1800)
            return
        }
        react(bmpWrong, 3000)
        feedback.setTextColor(theme.bad)
        // 显示正确答案并倒数，数完进下一题
        val why = if (timeout) "时间到了" else "答错了，你填的是 $typed"
        // The check uses the value before decrementing. So the text shows 8 down to 0, and load
        // runs on the ninth pass, about eight seconds later. The keys stay disabled until then.
        var explainLeft = 8
        val explain = object : Runnable {
            override fun run() {
                feedback.text = "$why\n正确答案：${q.numeric}\n${q.explain}\n" +
                    "多加一题，${explainLeft} 秒后继续"
                if (explainLeft-- <= 0) load() else handler.postDelayed(this, 1_000)
            }
        }
        explain.run()
    }

    /** 锁屏时显示的牌子：隐藏题目与选项，只留标题和说明。 */
    private fun renderLock(head: String, hint: String) {
        // Clears busy but nulls currentQuestion, so taps on the pad or options are still ignored.
        busy = false
        currentQuestion = null          // 期间谁点都不放行
        badge.visibility = View.INVISIBLE
        handler.removeCallbacks(countdown)
        inputBox.visibility = View.GONE
        title.text = head
        subtitle.text = hint
        question.text = "🔒"
        pic.visibility = View.GONE
        speakBtn.visibility = View.GONE
        Voice.stop()
        optSpeakers.forEach { it.visibility = View.GONE }
        feedback.text = ""
        buttons.forEach { it.visibility = View.INVISIBLE }
    }

    /**
     * Judges option i through Quiz.answer. It then disables every button except the one at
     * q.answer and paints that one green; q.answer must index one of the four buttons.
     */
    fun pick(i: Int) {
        val q = currentQuestion ?: return
        if (busy) return
        busy = true
        val correct = Quiz.answer(q, i)
        buttons.forEach { it.isEnabled = false }
        buttons[q.answer].isEnabled = true     // 把正确那个亮出来
        buttons[q.answer].background = Ui.solid(context, 0xFF2EA043.toInt())
        if (correct) {
            react(bmpCorrect, 1200)
            feedback.setTextColor(theme.good)
            feedback.text = if (Quiz.pending()) "答对了！还剩 ${Prefs.queue} 题" else "全部答对，继续看吧！"
            if (voiceOn) Voice.say(listOf(Voice.phrase("right", "答对了，真棒！")))
            // The next load waits 1.8 s with voice and 1.3 s without.
            handler.postDelayed({ load() }, if (voiceOn) 1800 else 1300)   // 有语音时多留点时间念完
        } else {
            react(bmpWrong, 2200)
            // The picked wrong button turns red beside the green correct one.
            buttons[i].background = Ui.solid(context, 0xFFD73A49.toInt())
            if (voiceOn) {
                // 正确答案念不出来时，只提示看绿色那个
                val opt = Voice.part(q.options[q.answer])
                Voice.say(if (opt == null) listOf(Voice.phrase("wrongPic", "不对哦，正确的是绿色的这个。"))
                          else listOf(Voice.phrase("wrongIs", "不对哦，正确答案是"), opt))
            }
            feedback.setTextColor(theme.bad)
            // 显示正确答案并倒数，数完进下一题
            var explainLeft = 4
            val explain = object : Runnable {
                override fun run() {
                    feedback.text = "正确答案：${q.options[q.answer]}\n${q.explain}\n" +
                        "多加一题，${explainLeft} 秒后继续"
                    if (explainLeft-- <= 0) load() else handler.postDelayed(this, 1_000)
                }
            }
            explain.run()
        }
    }

    /** 喇叭：把当前题（题干 + 各选项）逐段读出来。 */
    fun readAloud() {
        // Parts that Voice.part cannot voice are skipped, so an unvoiceable stem still lets the
        // options be read. Each voiceable option is preceded by its ordinal phrase.
        val q = currentQuestion ?: return
        val parts = mutableListOf<Voice.Part>()
        Voice.part(q.q)?.let { parts += it }
        q.options.forEachIndexed { i, o ->
            val p = Voice.part(o)
            if (p != null) { parts += Voice.phrase("n${i + 1}", ordinals[i]); parts += p }
        }
        Voice.say(parts)
    }

    /** 只念第 i 项。 */
    private fun readOption(i: Int) {
        // Does nothing when the index has no option or the option cannot be voiced.
        val q = currentQuestion ?: return
        q.options.getOrNull(i)?.let { Voice.part(it) }?.also {
            Voice.say(listOf(Voice.phrase("n${i + 1}", ordinals[i]), it))
        }
    }

    fun showPin() {
        // Opens at most one PIN pad. The prompt says unlock when a parent or rule lock is showing,
        // and end this quiz otherwise.
        if (pinPad != null) return
        val auth = "家长密码：" + if (Prefs.locked || (!Quiz.pending() && Rules.lockReason() != null))
            "解锁" else "结束本次答题"
        val pad = PinPad(context, auth, onClose = { closePin() }) { pin ->
            if (Prefs.checkPin(pin)) {
                // 600 000 ms grants ten minutes of admin time from now.
                Prefs.adminUntil = System.currentTimeMillis() + 600_000L
                Prefs.locked = false
                // 规则锁屏时一并放行
                if (Rules.lockReason() != null) Rules.bypass()
                // An accepted PIN ends both the quiz and any lock, then finishes the view. The
                // lambda returns true only when Prefs.checkPin accepts the PIN.
                Quiz.finish()
                closePin(); done()
                true
            } else false
        }
        pinPad = pad
        addView(pad, FrameLayout.LayoutParams(-1, -1))
        pad.focusFirst() // 让遥控能直接输入
    }

    /**
     * Removes the pad if there is one, then returns focus to the first enabled option button, if
     * any.
     */
    fun closePin() {
        pinPad?.let { removeView(it) }
        pinPad = null
        buttons.firstOrNull { it.isEnabled }?.requestFocus()   // 摇杆能回到选项上继续选
    }

    /**
     * Runs only once. Clearing every handler callback stops pending loads, countdowns and blinks
     * before control goes back to the host.
     */
    fun done() {
        if (finished) return
        finished = true
        breathe?.cancel()
        handler.removeCallbacksAndMessages(null)
        if (!voiceOn) Voice.stop()    // 开着语音时让最后一句念完
        onFinished()
    }

    /**
     * Returns null when the asset is missing or cannot be decoded; the mascot code treats that as
     * no image.
     */
    private fun asset(name: String): Bitmap? = runCatching {
        context.assets.open(name).use { BitmapFactory.decodeStream(it) }
    }.getOrNull()

    private fun startBadge() {
        // 立绘上下轻轻浮动
        val up = Ui.dp(context, 3).toFloat()
        // Each 3.2 s cycle rises 3 dp and settles back, repeating until done or detach cancels it.
        breathe = ObjectAnimator.ofFloat(badge, "translationY", 0f, -up, 0f).apply {
            duration = 3200; repeatCount = ValueAnimator.INFINITE
            interpolator = AccelerateDecelerateInterpolator(); start()
        }
        // idle 每 3.6s 眨一下眼
        handler.postDelayed(object : Runnable {
            override fun run() {
                if (!reacting && bmpBlink != null) {
                    badge.setImageBitmap(bmpBlink)
                    handler.postDelayed({ if (!reacting) badge.setImageBitmap(bmpIdle) }, 140)
                }
                handler.postDelayed(this, 3600)
            }
        }, 2500)
    }

    /**
     * Shows bmp for ms milliseconds, then restores the idle image. A null image, as when its asset
     * is missing, changes nothing.
     */
    private fun react(bmp: Bitmap?, ms: Long) {
        bmp ?: return
        reacting = true
        badge.setImageBitmap(bmp)
        handler.postDelayed({ reacting = false; badge.setImageBitmap(bmpIdle) }, ms)
    }

    // 题还没答完就失去焦点时通知外部
    override fun onWindowFocusChanged(hasWindowFocus: Boolean) {
        super.onWindowFocusChanged(hasWindowFocus)
        // Reported only while questions remain and the view has not finished.
        if (!hasWindowFocus && !finished && Quiz.pending()) onFocusLost?.invoke()
    }

    // 整屏排除系统手势
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            // Gesture exclusion exists from API 29; runCatching swallows any failure from setting
            // the full-view rect.
            runCatching { systemGestureExclusionRects = listOf(Rect(0, 0, width, height)) }
    }

    /**
     * Stops the animation and every pending callback so nothing runs on a detached view.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        breathe?.cancel()
        handler.removeCallbacksAndMessages(null)
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        return when (event.keyCode) {
            // Returning true consumes these keys, so neither the child views nor the default
            // handling see them.
            KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_SEARCH -> true
            KeyEvent.KEYCODE_GUIDE, KeyEvent.KEYCODE_SETTINGS,
            KeyEvent.KEYCODE_TV_INPUT, KeyEvent.KEYCODE_APP_SWITCH -> true

            // 返回/Esc 一律吞掉；开着家长面板时松开按键就关掉面板
            KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_ESCAPE -> {
                // Closing only on ACTION_UP means one press closes the pad once, not on both down
                // and up.
                if (event.action == KeyEvent.ACTION_UP && pinPad != null) closePin()
                true
            }
            else -> super.dispatchKeyEvent(event)
        }
    }
}
