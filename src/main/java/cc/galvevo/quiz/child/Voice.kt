package cc.galvevo.quiz.child

import android.content.Context
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import java.io.File
import kotlin.concurrent.thread
import org.json.JSONObject

/**
 * Narration from pre-recorded clips listed in a downloaded index, falling back to the device's
 * Chinese TTS. Clips are cached in the app's private filesDir and evicted oldest-first above 60MB.
 */
object Voice {
    internal lateinit var dir: File
    private var mp: MediaPlayer? = null

    @Volatile internal var gen = 0

    // phrase name to [text, clip key]
    @Volatile private var phrases: JSONObject? = null

    // question text to [text, clip key] of a whole recording
    @Volatile private var items: JSONObject? = null

    // question text to a list of [text, clip key] segments
    @Volatile private var segs: JSONObject? = null
    private val TOK = Regex("") // math tokens: decimals, fractions, and operators

    private var fetchedAt = 0L
    internal val mainHandler = Handler(Looper.getMainLooper())

    /** Cache dir + refresh the index at most every 6h. Safe to call any time. */
    fun init(ctx: Context) {
        if (::dir.isInitialized) return
        dir = File(ctx.filesDir, "voice").apply { mkdirs() }
        // Load the cached index before refreshing it.
        runCatching { parse(File(dir, "index.json").readText()) }
        refresh()
    }

    /** Re-downloads the index in the background; the old one keeps serving meanwhile. */
    fun refresh() {
        if (!::dir.isInitialized || System.currentTimeMillis() - fetchedAt < 6 * 3_600_000L) return
        fetchedAt = System.currentTimeMillis()
        thread(name = "voice-index") {
            try {
                val body = String(Net.downloadBytes("/audio/index.json"), Charsets.UTF_8)
                parse(body) // validate before overwriting the cache
                File(dir, "index.json").writeText(body)
                // Evict least recently used clips until the cache is under 60MB.
                val files = (dir.listFiles { f -> f.name.endsWith("") } ?: arrayOf())
                    .sortedBy { it.lastModified() }
                var total = files.sumOf { it.length() }
                for (f in files) { if (total < 60L * 1024 * 1024) break; total -= f.length(); f.delete() }
            } catch (_: Throwable) {
                fetchedAt = 0 // allow a retry on the next call
            }
        }
    }

    fun parse(body: String) {
        val root = JSONObject(body)
        items = root.getJSONObject("items")
        segs = root.optJSONObject("segs")
        phrases = root.getJSONObject("phrases")
    }

    /** Speech for a question: a whole recording, recorded segments, or the plain text with clips composed for math. */
    fun part(raw: String): Part? {
        items?.optJSONArray(raw)?.let { return Part(it.getString(0), listOf(it.getString(1))) }
        segs?.optJSONArray(raw)?.let { arr ->
            val segs = (0 until arr.length()).map { arr.getJSONArray(it) }
            return Part(segs.joinToString("") { it.getString(0) }, segs.map { it.getString(1) })
        }
        if (Pics.only(raw)) return null
        val text = Pics.strip(raw).replace('\n', '，').trim()
        if (text.isEmpty()) return null
        return Part(text, formula(text))
    }

    /** Recorded phrase by name, or the fallback text for TTS. */
    fun phrase(name: String, fallback: String): Part {
        val arr = phrases?.optJSONArray(name) ?: return Part(fallback, null)
        return Part(arr.getString(0), listOf(arr.getString(1)))
    }

    /** One phrase piece's clip key, or null if the index lacks it. */
    private fun pieceKey(name: String): String? =
        phrases?.optJSONArray(name)?.getString(1)

    /**
     * Builds clip keys for a math expression from recorded pieces: integers up to 1000, decimals,
     * fractions and operators. Returns null if any part of the text can't be composed.
     */
    private fun formula(t: String): List<String>? {
        val ph = phrases ?: return null
        if (!ph.has("")) return null // index without piece keys
        val keys = mutableListOf<String>()
        var end = 0               // end of the last matched token, for full-coverage checking
        var afterValue = false      // the previous token was a value, so '-' is subtraction rather than a sign
        for (m in TOK.findAll(t)) {
            if (m.range.first != end) return null // unmatched text between tokens: not arithmetic, give up
            end = m.range.last + 1
            val op = m.value
            val ok = when {
                op.isBlank() || op in listOf(",", "", ":", "", "(", "") -> true // nothing to say
                op == ")" || op == "" -> { afterValue = true; continue }
                op.contains('/') -> {
                    val (n, d) = op.split(*charArrayOf())
                    // spoken denominator first, then the fraction word, then the numerator
                    formulaNum(keys, d) && pieceKey("frac")?.also(keys::add) != null && formulaNum(keys, n)
                }
                op.contains('.') -> {
                    val (i, f) = op.split(*charArrayOf())
                    // each fraction digit is its own piece
                    formulaNum(keys, i) && pieceKey("")?.also(keys::add) != null &&
                        f.all { formulaNum(keys, it.toString()) }
                }
                op[0].isDigit() -> formulaNum(keys, op)
                else -> {
                    val name = when (op) {
                        "+" -> ""
                        "-" -> if (afterValue) "" else "neg"
                        "<" -> ""
                        "=" -> ""
                        ">" -> ""
                        "?", "？" -> ""
                        "x" -> ""
                        "²" -> ""
                        "³" -> "cube"
                        "×" -> ""
                        "÷" -> ""
                        else -> return null
                    }
                    pieceKey(name)?.also(keys::add) != null
                }
            }
            if (!ok) return null
            afterValue = op[0].isDigit() || op == "" || op == "" || op == ""
        }
        return if (end == t.length && keys.isNotEmpty()) keys else null
    }

    /** Adds the clip key for an integer up to 1000. */
    private fun formulaNum(keys: MutableList<String>, n: String): Boolean {
        val v = n.toIntOrNull() ?: return false
        if (v > 1000) return false
        val key = pieceKey("" + v) ?: return false
        keys.add(key)
        return true
    }

    /** True if recordings are indexed or Chinese TTS is available. */
    fun available(): Boolean = items != null || Speech.chinese

    /** A recording (whole or segmented) exists for this question. */
    fun hasRecording(raw: String): Boolean = items?.has(raw) == true || segs?.has(raw) == true

    /**
     * Speaks [parts] in order, cancelling whatever plays now. When a clip is missing and Chinese TTS
     * is available, the whole text is spoken by TTS instead. Fire-and-forget.
     */
    fun say(parts: List<Part>) {
        val g = ++gen
        stopPlayer()
        Speech.stop()
        if (parts.isEmpty() || !::dir.isInitialized) return // pre-init say = silence
        thread(name = "voice") {
            // Fetch/cache clips in order. Null keys = TTS segment.
            val resolved = parts.map { p -> p.keys?.map { fetch(it) } }
            if (g != gen) return@thread // superseded while downloading - don't start a queue
            mainHandler.post {
                if (g != gen) return@post
                if (resolved.any { r -> r == null || null in r } && Speech.chinese) {
                    Speech.speak(parts.joinToString("") { it.text })
                } else {
                    playFiles(resolved.flatMap { it ?: emptyList() }.filterNotNull(), 0, g)
                }
            }
        }
    }

    /** Stops the queue and any speech in progress. */
    fun stop() {
        gen++
        stopPlayer()
        Speech.stop()
    }

    fun fetch(key: String): File? {
        val file = File(dir, key + "")
        if (file.length() > 0) { file.setLastModified(System.currentTimeMillis()); return file }
        return try {
            val bytes = Net.downloadBytes("/audio/" + key + "")
            File(dir, "$key.tmp").apply { writeBytes(bytes); renameTo(file) }
            file
        } catch (_: Throwable) { null } // offline / missing file: skip this segment
    }

    fun playFiles(files: List<File>, i: Int, g: Int) {
        if (g != gen || i >= files.size) return // superseded or queue end
        stopPlayer()
        mp = runCatching {
            MediaPlayer().apply {
                try {
                    setDataSource(files[i].path)
                    setOnCompletionListener { playFiles(files, i + 1, g) }
                    setOnErrorListener { _, _, _ -> playFiles(files, i + 1, g); true } // bad file: keep the queue alive
                    prepare(); start()
                } catch (t: Throwable) { release(); throw t }
            }
        }.getOrNull()
        if (mp == null) playFiles(files, i + 1, g)
    }

    private fun stopPlayer() {
        mp?.let { runCatching { it.stop() }; runCatching { it.release() } }
        mp = null
    }

    /** One unit of speech. `keys` = clips played in order; null = spoken by TTS. */
    class Part(val text: String, val keys: List<String>?)
}
