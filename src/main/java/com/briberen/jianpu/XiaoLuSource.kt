package com.briberen.jianpu

import android.util.Log
import java.net.URLEncoder

/**
 * 简谱来源:小鹿简谱。站点返回 UTF-8 纯文本,一行一条。
 *
 *  - 搜索页 `/search?q=关键词&n=条数`:每行 `详情页地址<TAB>歌名<TAB>歌手<TAB>格式<TAB>人气`
 *  - 详情页:每行 `img 图片地址` 或 `video 视频地址`;视频版没有 img 行
 *
 * 失败安全:任何网络/解析失败返回空列表/null。
 */
object XiaoLuSource : ScoreSource {

    private const val TAG = "XiaoLuSource"
    const val BASE = "http://www.xiaolujianpu.com"

    override val displayName = "小鹿简谱"
    override val renderType = ScoreSource.RenderType.IMAGE

    override fun search(keyword: String, maxResults: Int): List<ScoreSource.Item> {
        val url = "$BASE/search?q=${URLEncoder.encode(keyword.trim(), "UTF-8")}&n=$maxResults"
        val lines = fetchLines(url) ?: return emptyList()
        return lines.mapNotNull { line ->
            val f = line.split('\t')
            if (f.size < 5 || f[1].isBlank()) return@mapNotNull null
            val detail = absolute(f[0])
            ScoreSource.Item(
                source = this,
                key = detail,
                title = f[1].trim(),
                singer = f[2].trim(),
                format = f[3].trim(),
                popularity = f[4].trim(),
                extra = detail,
            )
        }.take(maxResults)
    }

    /** 详情页里的谱图地址(绝对地址);没有图片谱(如视频版)或拉取失败时为空。 */
    fun fetchScoreImages(payload: String): List<String> {
        val lines = fetchLines(absolute(payload)) ?: return emptyList()
        val images = lines.filter { it.startsWith("img ") }.map { absolute(it.substring(4).trim()) }
        Log.i(TAG, "extracted ${images.size} images from $payload")
        return images
    }

    /** 下载谱图字节,不带 Referer;失败返回 null。 */
    fun downloadImage(url: String): ByteArray? = JianPuSource.fetchBinary(absolute(url))

    private fun fetchLines(url: String): List<String>? {
        val bytes = JianPuSource.fetchBinary(url) ?: run {
            Log.w(TAG, "fetch failed: $url")
            return null
        }
        return String(bytes, Charsets.UTF_8).lines().filter { it.isNotBlank() }
    }

    private fun absolute(path: String): String = when {
        path.startsWith("http://") || path.startsWith("https://") -> path
        path.startsWith("/") -> BASE + path
        else -> "$BASE/$path"
    }
}
