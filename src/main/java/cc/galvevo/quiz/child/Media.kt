/*
 * Pauses background playback when the quiz overlay appears and later gives back the audio focus it
 * took. pause first injects a media pause key down/up pair, then requests full audio focus,
 * storing the manager and, on API 26+, the focus request. release uses those stored values to
 * abandon focus, so it does nothing until pause has run once. Each step is wrapped in runCatching,
 * so a failure in one does not stop the other or reach the caller.
 */
package cc.galvevo.quiz.child

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build
import android.os.SystemClock
import android.view.KeyEvent

/** 答题弹出来时请一次后台音乐停止(等效按暂停 + 要一次音频焦点)。 */
object Media {
    /**
     * Set by pause and read by release; null means pause has never run, so release returns early.
     */
    private var am: AudioManager? = null
    /**
     * Kept so release can abandon the same request object on API 26+; every pause replaces it.
     */
    private var req: AudioFocusRequest? = null
    /**
     * Shared by the request and the pre-26 abandon call, which matches focus by this listener;
     * focus changes are ignored.
     */
    private val listener = AudioManager.OnAudioFocusChangeListener { /* no-op */ }

    fun pause(ctx: Context) {
        val a = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        am = a
        // 注入媒体"暂停"键,由系统分发给当前的媒体会话。
        runCatching {
            // Both events share one uptime-based timestamp for down time and event time.
            val t = SystemClock.uptimeMillis()
            a.dispatchMediaKeyEvent(KeyEvent(t, t, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE, 0))
            a.dispatchMediaKeyEvent(KeyEvent(t, t, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PAUSE, 0))
        }
        // 再请求一次音频焦点,失去焦点的 app 也可能随之暂停。
        runCatching {
            // AudioFocusRequest exists only from API 26; older devices use the deprecated
            // stream-based call.
            if (Build.VERSION.SDK_INT >= 26) {
                val r = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(
                        AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_GAME)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build()
                    )
                    .setOnAudioFocusChangeListener(listener)
                    .build()
                req = r
                a.requestAudioFocus(r)
            } else {
                @Suppress("DEPRECATION")
                a.requestAudioFocus(listener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
            }
        }
    }

    fun release() {
        val a = am ?: return
        runCatching {
            if (Build.VERSION.SDK_INT >= 26) {
                req?.let { a.abandonAudioFocusRequest(it) }
            } else {
                @Suppress("DEPRECATION")
                a.abandonAudioFocus(listener)
            }
        }
    }
}
