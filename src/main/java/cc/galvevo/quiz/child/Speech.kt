package cc.galvevo.quiz.child

import android.content.Context
import android.speech.tts.TextToSpeech
import java.util.Locale

/** 系统 TTS：应用启动时初始化；没有中文语音时 Voice 只用录音。 */
object Speech {
    private var tts: TextToSpeech? = null
    @Volatile var ready = false
        private set
    /** 有可用的中文语音 */
    @Volatile var chinese = false
        private set

    fun init(ctx: Context) {
        if (tts != null) return
        tts = TextToSpeech(ctx.applicationContext) { status ->
            ready = status == TextToSpeech.SUCCESS
            chinese = ready && (tts?.setLanguage(Locale.CHINESE) ?: TextToSpeech.LANG_NOT_SUPPORTED) >= TextToSpeech.LANG_AVAILABLE
        }
    }

    fun speak(text: String) {
        if (ready) tts?.speak(text, TextToSpeech.QUEUE_FLUSH, null, "quiz")
    }

    fun stop() { tts?.stop() }
}
