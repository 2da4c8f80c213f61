package cc.galvevo.quiz.child

import android.content.Context
import android.os.Build
import android.provider.Settings

/** 设备的市场名：系统设置里的设备名，读不到时用 Build.MODEL。 */
object DeviceName {
    fun market(ctx: Context): String =
        runCatching { Settings.Global.getString(ctx.contentResolver, Settings.Global.DEVICE_NAME) }.getOrNull()
            ?.takeIf { it.isNotBlank() } ?: Build.MODEL
}
