package com.briberen.jianpu

import android.util.Log
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * 曲库后端(jianpu-backend)的客户端:搜索歌曲、取一首歌的小节和音符。
 *
 * 每个请求都带上 app 的钥匙(请求头 X-Api-Key,服务端的 DYN_API_KEY);
 * 失败抛出 IOException,消息直接给界面显示,HTTP 401 的消息含「未授权」。
 */
object DynamicApi {

    private const val TAG = "DynamicApi"
    const val API_KEY = "jianpu-app-2024"

    /** 后端地址,默认本机。 */
    @Volatile
    var baseUrl = "http://127.0.0.1:8765"

    data class SearchResult(val items: List<SongBrief>, val total: Int)

    data class SongBrief(
        val id: Long,
        val title: String,
        val singer: String,
        val barCount: Int,
        val noteCount: Int,
        val keySignature: String,
        val bpm: Int,
        val difficulty: Int,
        val popularity: Int,
    )

    /**
     * 一个音符。
     *
     * @property degree 唱名级数 1..7,0 为休止符
     * @property octave 八度:0 为中音,正数高几个八度,负数低几个八度
     * @property beats  时值(拍)
     */
    data class Note(val degree: Int, val octave: Int, val beats: Float)

    data class Bar(val notes: List<Note>)

    data class SongDetail(
        val brief: SongBrief,
        val title: String,
        val composer: String,
        val lyricist: String,
        val keySignature: String,
        val beatNum: Int,
        val beatType: Int,
        val bpm: Int,
        val bars: List<Bar>,
    )

    /** 空 query 按人气列出全部;至多 [limit] 条,total 为命中总数。 */
    fun search(query: String, limit: Int): SearchResult {
        val json = get("/api/songs?q=${URLEncoder.encode(query, "UTF-8")}&limit=$limit")
        val items = json.getJSONArray("items")
        return SearchResult(
            items = (0 until items.length()).map { brief(items.getJSONObject(it)) },
            total = json.getInt("total"),
        )
    }

    fun detail(id: Long): SongDetail {
        val json = get("/api/songs/$id")
        val bars = json.getJSONArray("bars")
        return SongDetail(
            brief = brief(json.getJSONObject("brief")),
            title = json.optString("title"),
            composer = json.optString("composer"),
            lyricist = json.optString("lyricist"),
            keySignature = json.optString("keySignature", "C"),
            beatNum = json.optInt("beatNum", 4),
            beatType = json.optInt("beatType", 4),
            bpm = json.optInt("bpm"),
            bars = (0 until bars.length()).map { i ->
                val notes = bars.getJSONObject(i).getJSONArray("notes")
                Bar((0 until notes.length()).map { j ->
                    val n = notes.getJSONObject(j)
                    Note(n.getInt("degree"), n.optInt("octave"), n.getDouble("beats").toFloat())
                })
            },
        )
    }

    private fun brief(o: JSONObject) = SongBrief(
        id = o.getLong("id"),
        title = o.getString("title"),
        singer = o.optString("singer"),
        barCount = o.optInt("barCount"),
        noteCount = o.optInt("noteCount"),
        keySignature = o.optString("keySignature", "C"),
        bpm = o.optInt("bpm"),
        difficulty = o.optInt("difficulty"),
        popularity = o.optInt("popularity"),
    )

    private fun get(path: String): JSONObject {
        val conn = URL(baseUrl + path).openConnection() as HttpURLConnection
        try {
            conn.connectTimeout = 10_000
            conn.readTimeout = 20_000
            conn.setRequestProperty("X-Api-Key", API_KEY)
            conn.setRequestProperty("Accept", "application/json")
            when (val code = conn.responseCode) {
                200 -> return JSONObject(conn.inputStream.use { String(it.readBytes(), Charsets.UTF_8) })
                401 -> throw IOException("未授权(HTTP 401)")
                else -> {
                    Log.w(TAG, "HTTP $code for $path")
                    throw IOException("服务器返回 HTTP $code")
                }
            }
        } finally {
            conn.disconnect()
        }
    }
}
