package com.briberen.jianpu

/**
 * 关键词与歌名/歌手的模糊匹配分(0..100),>= 60 算匹配。
 *
 * 两边先去掉空白和标点、转小写:完全相同 100;文本包含关键词 80..100;
 * 关键词包含文本 60..80;否则按最长公共子序列占关键词的比例给 0..55。
 */
object Fuzzy {

    private val IGNORED = Regex("""[\s\p{P}\p{S}]""")

    fun score(query: String, text: String): Double {
        val q = normalize(query)
        val t = normalize(text)
        if (q.isEmpty() || t.isEmpty()) return 0.0
        return when {
            q == t -> 100.0
            t.contains(q) -> 80.0 + 20.0 * q.length / t.length
            q.contains(t) -> 60.0 + 20.0 * t.length / q.length
            else -> 55.0 * commonSubsequence(q, t) / q.length
        }
    }

    private fun normalize(s: String): String = IGNORED.replace(s, "").lowercase()

    /** 最长公共子序列长度。 */
    private fun commonSubsequence(a: String, b: String): Int {
        var prev = IntArray(b.length + 1)
        for (ca in a) {
            val cur = IntArray(b.length + 1)
            for (j in b.indices) {
                cur[j + 1] = if (ca == b[j]) prev[j] + 1 else maxOf(prev[j + 1], cur[j])
            }
            prev = cur
        }
        return prev[b.length]
    }
}
