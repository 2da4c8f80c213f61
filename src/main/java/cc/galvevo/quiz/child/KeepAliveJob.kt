/*
 * Keeps GuardService running through a persisted periodic JobScheduler job. schedule registers the
 * job once under a fixed ID. Each run calls GuardService.start, and it logs an event if the
 * process had only just started.
 */
package cc.galvevo.quiz.child

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import android.os.SystemClock

/** 系统定时作业：周期性调用 GuardService.start，拉起守护。 */
class KeepAliveJob : JobService() {
    override fun onStartJob(params: JobParameters?): Boolean {
        // 进程启动不到 10 秒就被作业唤醒：说明守护之前没在运行，记一笔
        if (SystemClock.elapsedRealtime() - App.startedAt < 10_000L) {
            Report.event("job_wakeup", "守护未运行，由系统定时任务拉起（开机 ${SystemClock.elapsedRealtime() / 60_000L} 分钟）", 0L)
        }
        GuardService.start(this)
        // False tells the scheduler that the work finished on the main thread.
        return false
    }

    /**
     * True asks the scheduler to retry the job if it is stopped early.
     */
    override fun onStopJob(params: JobParameters?) = true

    companion object {
        const val ID = 4201

        fun schedule(ctx: Context) {
            val js = ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
            // An already pending job is left in place, so repeated calls do not reset its period.
            if (js.getPendingJob(ID) != null) return
            // Any error from schedule is swallowed, which leaves the job unregistered. Setting it
            // as persisted keeps it across reboots.
            runCatching {
                js.schedule(
                    JobInfo.Builder(ID, ComponentName(ctx, KeepAliveJob::class.java))
                        .setPeriodic(15 * 60_000L) // 每 15 分钟
                        .setPersisted(true)
                        .build()
                )
            }
        }
    }
}
