package cc.galvevo.quiz.child

import android.app.admin.DeviceAdminReceiver

/** 设备管理器接收器（res/xml/device_admin）：激活后防卸载，Policy 以它为管理组件。 */
class AdminReceiver : DeviceAdminReceiver()
