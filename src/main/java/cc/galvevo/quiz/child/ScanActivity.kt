/*
 * Scans a QR code from the camera preview and uses its JSON payload to bind this device. A
 * full-screen SurfaceView shows the preview under a hint bar, and the surface callbacks open the
 * camera only once the CAMERA permission is granted. Each preview frame goes through ZXing, first
 * as delivered and then rotated. The first text that parses as JSON with "i" and "t" keys sets the
 * handled flag, is written into Prefs, starts GuardService and returns to MainActivity. The camera
 * is released on pause and when the surface is destroyed.
 */
package cc.galvevo.quiz.child

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.hardware.Camera
import android.os.Bundle
import android.view.Gravity
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.common.HybridBinarizer
import org.json.JSONObject

class ScanActivity : Activity(), SurfaceHolder.Callback, Camera.PreviewCallback {
    private var camera: Camera? = null
    /**
     * Limited to QR codes; decodeWithState keeps state between calls, so onPreviewFrame resets it
     * after every frame.
     */
    private val reader = MultiFormatReader().apply {
        setHints(mapOf(DecodeHintType.POSSIBLE_FORMATS to listOf(BarcodeFormat.QR_CODE)))
    }
    private lateinit var tip: TextView
    /**
     * Once set by onQr, later preview frames return at once, so the binding steps are not repeated
     * for later frames.
     */
    @Volatile private var handled = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Prefs.init(this)
        val root = FrameLayout(this)
        val sv = SurfaceView(this)
        sv.holder.addCallback(this)
        root.addView(sv, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        tip = TextView(this).apply {
            text = "把家长端的二维码对准摄像头"
            setTextColor(Color.WHITE); textSize = 16f; gravity = Gravity.CENTER
            setBackgroundColor(0x99000000.toInt())
            setPadding(dp(14), dp(14), dp(14), dp(14))
        }
        root.addView(tip, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT))
        setContentView(root)
        // Without the permission, surfaceCreated returns early; onRequestPermissionsResult calls
        // it again after a grant.
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(Manifest.permission.CAMERA), 1)
        }
    }
    /**
     * Converts dp to pixels, e.g. 14 dp at density 2.0 gives 28 px.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // An empty result, as when the request is cancelled, counts as denied.
        if (grantResults.firstOrNull() != PackageManager.PERMISSION_GRANTED) tip.text = "需要相机权限才能扫码绑定"
        else surfaceCreated(findSurface())
    }
    private fun findSurface(): SurfaceHolder {
        // Relies on the view order from onCreate: the content view's first child is the root
        // FrameLayout, and its first child is the SurfaceView.
        val box = (findViewById<FrameLayout>(android.R.id.content) as FrameLayout).getChildAt(0) as FrameLayout
        return (box.getChildAt(0) as SurfaceView).holder
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) return
        // Stops a second open when both the permission result and the surface callback reach here.
        if (camera != null) return
        try {
            val cam = Camera.open()
            camera = cam
            // Rotates only the on-screen preview; frame data stays in sensor orientation, hence
            // the rotated retry in onPreviewFrame.
            cam.setDisplayOrientation(90)
            // A failure while setting the focus mode is swallowed so the preview still starts.
            runCatching {
                val p = cam.parameters
                val modes = p.supportedFocusModes
                if (modes != null && modes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                    p.focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE
                    cam.parameters = p
                }
            }
            cam.setPreviewDisplay(holder)
            cam.setPreviewCallback(this)
            cam.startPreview()
        } catch (t: Throwable) {
            tip.text = "打不开摄像头：${t.message}"
        }
    }
    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}
    override fun surfaceDestroyed(holder: SurfaceHolder) { release() }

    override fun onPreviewFrame(data: ByteArray, cam: Camera) {
        if (handled) return
        val size = cam.parameters.previewSize ?: return
        // Takes the first width×height bytes as luminance over the full frame, e.g. 1280×720.
        val src = PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false)
        // If the frame fails to decode, it is retried rotated, so 1280×720 becomes 720×1280.
        val res = runCatching { reader.decodeWithState(BinaryBitmap(HybridBinarizer(src))) }.getOrNull()
            ?: runCatching { reader.decodeWithState(BinaryBitmap(HybridBinarizer(src.rotateCounterClockwise()))) }.getOrNull()
        reader.reset()
        if (res != null) onQr(res.text)
    }

    private fun onQr(text: String) {
        // Text that is not JSON, or lacks "i" or "t", is ignored and scanning goes on.
        val j = runCatching { JSONObject(text) }.getOrNull() ?: return
        if (!j.has("i") || !j.has("t")) return
        handled = true
        // optString gives "" for a missing key, so the stored server changes only when "s" is
        // non-empty.
        j.optString("s").takeIf { it.isNotEmpty() }?.let { Prefs.server = it }
        Prefs.deviceId = j.optString("i")
        Prefs.deviceToken = j.optString("t")
        j.optJSONObject("cfg")?.let { Prefs.applyConfig(it) }
        // 绑定完成：启用并启动守护服务，然后回到主界面
        Prefs.enabled = true
        GuardService.start(this)
        // If no service instance exists yet, this sync is skipped.
        GuardService.instance?.syncAsync()
        runOnUiThread {
            Toast.makeText(this, "绑定成功！接下来按提示开启权限", Toast.LENGTH_LONG).show()
            startActivity(Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
            finish()
        }
    }

    override fun onPause() { super.onPause(); release() }
    private fun release() {
        // Clears the frame callback before stopping and releasing; nulling the field lets
        // surfaceCreated open the camera again.
        runCatching { camera?.apply { setPreviewCallback(null); stopPreview(); release() } }
        camera = null
    }
}
