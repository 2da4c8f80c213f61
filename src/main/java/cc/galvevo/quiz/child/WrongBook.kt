/*
 * Keeps a persisted JSON list of missed non-input questions, each due twenty minutes after its
 * latest miss. record adds, refreshes or removes entries, and due draws from the same list forty
 * percent of the time.
 */
package cc.galvevo.quiz.child

import kotlin.random.Random
import org.json.JSONArray
import org.json.JSONObject

/** 错题本：答错入库，到期后按 40% 机率抽出重练，答对移除。 */
object WrongBook {
    private const val MAX = 100
    private const val WAIT = 20 * 60_000L

    /**
     * Unparsable stored text yields an empty list.
     */
    private fun load(): JSONArray = runCatching { JSONArray(Prefs.wrongBook) }.getOrElse { JSONArray() }

    fun size(): Int = load().length()

    @Synchronized
    fun record(q: Question, ok: Boolean) {
        if (q.isInput) return
        val arr = load()
        var idx = -1
        for (i in 0 until arr.length()) {
            if (arr.getJSONObject(i).getJSONObject("q").getString("id") == q.id) { idx = i; break }
        }
        if (ok) {
            if (idx >= 0) { arr.remove(idx); Prefs.wrongBook = arr.toString() }
            return
        }
        val entry = JSONObject().put("q", q.toJson()).put("due", System.currentTimeMillis() + WAIT)
        if (idx >= 0) arr.remove(idx)
        arr.put(entry)
        // New misses go to the end, so trimming past 100 drops the earliest.
        while (arr.length() > MAX) arr.remove(0)
        Prefs.wrongBook = arr.toString()
    }

    @Synchronized
    fun due(grade: Int): Question? {
        // nextInt(100) gives 0 to 99, so 60 of 100 calls return null before reading storage.
        if (Random.nextInt(100) >= 40) return null
        val now = System.currentTimeMillis()
        val arr = load()
        val pool = (0 until arr.length()).map { arr.getJSONObject(it) }
            .filter { it.optLong("due") <= now }
            .mapNotNull { runCatching { Question.fromJson(it.getJSONObject("q")) }.getOrNull() }
            .filter { kotlin.math.abs(it.grade - grade) <= 1 }
        return pool.randomOrNull()?.shuffled()
    }
}
