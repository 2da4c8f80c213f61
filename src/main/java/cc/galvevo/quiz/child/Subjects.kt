/*
 * Builds a subject key-to-name map once and caches it until invalidate() is called. ctx must be
 * assigned before the first names() call. A local bank file takes priority over the bundled asset.
 * Any read or parse failure, or having no valid entries, gives BUILTIN instead.
 */
package cc.galvevo.quiz.child

import android.content.Context
import org.json.JSONObject
import java.io.File

/**
 * 学科目录。优先读本机 bank/catalog.json，不存在时读资产 questions/catalog.json。
 * 读不到或解析不出任何学科就用内置默认，不会让入口顶部变空。key 做格式白名单。
 */
object Subjects {
    lateinit var ctx: Context
    private var cached: Map<String, String>? = null

    @Synchronized
    fun names(): Map<String, String> {
        cached?.let { return it }
        val json = runCatching {
            val local = File(ctx.filesDir, "bank/catalog.json")
            if (local.exists()) local.readText()
            else ctx.assets.open("questions/catalog.json").bufferedReader().use { it.readText() }
        }.getOrNull()
        val parsed = linkedMapOf<String, String>()
        runCatching {
            // When json is null this throws and runCatching swallows it, so parsed stays empty.
            val arr = JSONObject(json!!).getJSONArray("subjects")
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                val key = o.optString("key")
                val name = o.optString("name")
                // A repeated key overwrites the earlier name but keeps its first position in the
                // map.
                if (key.matches(Regex("[a-z]{2,20}")) && name.isNotEmpty()) parsed[key] = name
            }
        }
        cached = if (parsed.isNotEmpty()) parsed else BUILTIN
        return cached!!
    }

    @Synchronized
    fun invalidate() { cached = null }

    private val BUILTIN = linkedMapOf(
        "chinese" to "语文", "math" to "数学", "english" to "英语",
        "science" to "科学", "history" to "历史", "baike" to "百科", "nature" to "自然",
    )
}
