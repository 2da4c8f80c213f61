/*
 * Authenticated HTTP helpers against the server in Prefs. request sends an optional JSON body and
 * parses a JSON reply, download reads a text body, and downloadBytes reads raw bytes and also
 * accepts an absolute https URL. All three block, open a fresh HttpURLConnection per call, throw
 * RuntimeException on an unaccepted status and disconnect in finally. Callers must run them off
 * the main thread and handle the exceptions.
 */
package cc.galvevo.quiz.child

import org.json.JSONObject
import java.io.BufferedReader
import java.net.HttpURLConnection
import java.net.URL

object Net {
    /** 返回 JSONObject;后台线程调用。 */
    fun request(method: String, path: String, body: JSONObject? = null, timeoutMs: Int = 15000): JSONObject {
        // path is appended directly to Prefs.server with no separator added.
        val conn = URL(Prefs.server + path).openConnection() as HttpURLConnection
        return try {
            conn.apply {
                requestMethod = method
                connectTimeout = timeoutMs
                readTimeout = timeoutMs
                setRequestProperty("Authorization", "Bearer ${Prefs.deviceToken}")
                setRequestProperty("Accept", "application/json")
                if (body != null) { // 只有有 body 时才写请求体
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    // Kotlin's toByteArray defaults to UTF-8, matching the charset declared in the
                    // header.
                    outputStream.use { it.write(body.toString().toByteArray()) }
                }
            }
            val code = conn.responseCode
            // On error statuses the body comes from errorStream, which may be null; the text is
            // then empty.
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val text = stream?.bufferedReader()?.use(BufferedReader::readText) ?: ""
            // The server's error body is kept in the message, for example "HTTP 401" followed by
            // the reply text.
            if (code !in 200..299) throw RuntimeException("HTTP $code $text")
            // An empty or whitespace-only 2xx body, such as a 204 reply, yields an empty
            // JSONObject instead of a parse error.
            if (text.isBlank()) JSONObject() else JSONObject(text)
        } finally {
            conn.disconnect()
        }
    }

    fun download(path: String): String {
        val conn = URL(Prefs.server + path).openConnection() as HttpURLConnection
        try {
            conn.apply {
                connectTimeout = 15000
                readTimeout = 30000
                setRequestProperty("Authorization", "Bearer ${Prefs.deviceToken}")
            }
            // Only exactly 200 is accepted here, whereas request accepts any 2xx.
            if (conn.responseCode != 200) throw RuntimeException("HTTP ${conn.responseCode}")
            return conn.inputStream.bufferedReader().use(BufferedReader::readText)
        } finally {
            conn.disconnect()
        }
    }

    /** 拉二进制内容。 */
    fun downloadBytes(path: String): ByteArray {
        // https:// 开头的绝对 URL 不带 device token
        val abs = path.startsWith("https://")
        // Absolute https URLs skip both the server prefix and the token header.
        val url = if (abs) path else Prefs.server + path
        val conn = URL(url).openConnection() as HttpURLConnection
        try {
            conn.apply {
                connectTimeout = 15000
                readTimeout = 60000
                if (!abs) setRequestProperty("Authorization", "Bearer ${Prefs.deviceToken}")
            }
            if (conn.responseCode != 200) throw RuntimeException("HTTP ${conn.responseCode}")
            return conn.inputStream.use { it.readBytes() }
        } finally {
            conn.disconnect()
        }
    }
}
