/*
 * Holds one quiz item and converts it to and from JSON using the same keys in both directions.
 * shuffled gives multiple-choice items a random option order while keeping the same correct
 * choice.
 */
package cc.galvevo.quiz.child

import org.json.JSONArray
import org.json.JSONObject

/** One quiz item (options[answer] is the correct choice). numeric
 *  non-empty marks a fill-in-the-blank item. */
data class Question(
    val id: String,
    val subject: String,
    val grade: Int,
    val q: String,
    val options: List<String>,
    val answer: Int,
    val explain: String,
    val numeric: String = "", // non-empty → fill-in-the-blank
    val pic: String = "",     // optional image key
    val listen: Boolean = false // voice question
) {
    val isInput: Boolean get() = numeric.isNotEmpty()

    /** Multiple-choice only: shuffle options and remap the answer; input questions are returned unchanged. */
    fun shuffled(): Question {
        if (isInput) return this
        // order[k] is the old index of the option that moves to position k.
        val order = options.indices.shuffled()
        // The new answer is where the old answer index landed; with options [A, B, C], answer 1
        // and order [2, 0, 1], the result is [C, A, B] with answer 2, still B.
        return copy(options = order.map { options[it] }, answer = order.indexOf(answer))
    }

    /**
     * Writes every field under the key fromJson reads.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("id", id).put("subject", subject).put("grade", grade).put("q", q)
        .put("options", JSONArray(options)).put("answer", answer).put("explain", explain)
        .put("numeric", numeric).put("pic", pic).put("listen", listen)

    companion object {
        // Subject and grade come from the JSON unless the caller passes them. A missing id or q
        // makes getString throw, and missing options give an empty list.
        fun fromJson(o: JSONObject, subject: String = o.optString("subject"), grade: Int = o.optInt("grade")): Question {
            val arr = o.optJSONArray("options") ?: JSONArray()
            return Question(
                id = o.getString("id"),
                subject = subject,
                grade = grade,
                q = o.getString("q"),
                options = (0 until arr.length()).map { arr.getString(it) },
                answer = o.optInt("answer", 0),
                explain = o.optString("explain", ""),
                numeric = o.optString("numeric", ""),
                pic = o.optString("pic", ""),
                listen = o.optBoolean("listen", false)
            )
        }
    }
}
