package cc.galvevo.quiz.child

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.Binder
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.util.Base64

import org.json.JSONObject

/**
 * Provisioning entry point for shell callers (`content call --method …`).
 * Only the shell uid, root or this app's own uid may call it.
 *
 *   apply  : apply policy, heal accessibility and start the guard service
 *   release: release the policy
 *   bind   : store server/device credentials and config (Base64 JSON in arg), set Prefs.enabled,
 *            then apply policy, start the guard service and trigger a sync
 *   quiz   : show the quiz immediately
 *   unlock : finish the quiz and hide the overlay
 *   status : no-op, only returns the status bundle
 */
class ProvisionProvider : ContentProvider() {
    override fun onCreate() = true
    override fun query(u: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?): Cursor? = null
    override fun getType(u: Uri): String? = null
    override fun insert(u: Uri, v: ContentValues?): Uri? = null
    override fun delete(u: Uri, s: String?, a: Array<out String>?) = 0
    override fun update(u: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0

    override fun call(method: String, arg: String?, extras: Bundle?): Bundle {
        val uid = Binder.getCallingUid()
        // Any other caller gets a SecurityException before any state is read or written.
        if (uid != Process.SHELL_UID && uid != Process.ROOT_UID && uid != Process.myUid()) throw SecurityException("shell only")
        val ctx = context!!
        // Prefs is initialised on every call, before any Prefs read or write below, so each method
        // starts from initialised Prefs.
        Prefs.init(ctx)
        val out = Bundle()
        // Policy, service and quiz work is posted to the main looper, so "ok" means the work is
        // queued, not that it has finished.
        val mainH = Handler(Looper.getMainLooper())

        when (method) {
            "release" -> mainH.post { Policy.release(ctx) }.also { out.putString("result", "ok") }
            "apply"   -> mainH.post {
                Policy.apply(ctx); Policy.healA11y(ctx); GuardService.start(ctx)
            }.also { out.putString("result", "ok") }
            "quiz"    -> mainH.post { Quiz.trigger(ctx) }.also { out.putString("result", "ok") }
            "unlock"  -> mainH.post { Quiz.finish(); Overlay.hide() }
                .also { out.putString("result", "ok") }
            "bind" -> {
                // Invalid Base64 or non-JSON text throws here, before any Prefs value is written.
                val j = JSONObject(String(Base64.decode(arg ?: "", Base64.DEFAULT), Charsets.UTF_8))
                // Empty or absent fields keep the stored value, so a partial bind only overrides
                // what it carries.
                j.optString("server").takeIf { it.isNotEmpty() }?.let { Prefs.server = it }
                j.optString("deviceId").takeIf { it.isNotEmpty() }?.let { Prefs.deviceId = it }
                j.optString("deviceToken").takeIf { it.isNotEmpty() }?.let { Prefs.deviceToken = it }
                j.optJSONObject("config")?.let { Prefs.applyConfig(it) }
                // Unlike the fields above, configVersion is always overwritten, and becomes 0 when
                // the key is absent.
                Prefs.configVersion = j.optLong("configVersion", 0L)
                Prefs.enabled = true
                mainH.post {
                    Policy.apply(ctx); GuardService.start(ctx)
                    // If the service instance is still null when this runs, no sync happens.
                    GuardService.instance?.syncAsync()
                }
                out.putString("result", "ok")
            }
            "status"  -> {}
            else      -> throw IllegalArgumentException("unknown method $method")
        }
        // Every accepted method, including status, returns this JSON. It is built before the
        // posted work runs, so it can show the earlier state.
        val st = JSONObject()
        Policy.status(ctx).forEach { (k, v) -> st.put(k, v) }
        st.put("bound", Prefs.bound).put("hasPin", Prefs.hasPin).put("version", BuildConfig.VERSION_NAME)
        out.putString("status", st.toString())
        return out
    }
}
