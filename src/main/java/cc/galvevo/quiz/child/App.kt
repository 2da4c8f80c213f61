package cc.galvevo.quiz.child

import android.app.Application
import android.os.SystemClock

/** 应用入口：初始化配置、语音，拉起守护并排定保活作业。 */
class App : Application() {
    override fun onCreate() {
        super.onCreate()
        startedAt = SystemClock.elapsedRealtime()
        Prefs.init(this)
        Speech.init(this)
        Voice.init(this)
        GuardService.start(this)
        KeepAliveJob.schedule(this)
    }

    companion object {
        /** 进程启动时刻（elapsedRealtime） */
        @Volatile var startedAt = 0L
    }
}
