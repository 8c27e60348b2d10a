/*
 * Searches a GBK-encoded score site's text search page by keyword and turns its HTML into Result
 * rows, then pulls score image URLs out of a detail page. The two entry paths are search/searchAll
 * → fetch → parseResults and fetchScoreImage → fetch → Bd textarea → src list. Every HTTP request
 * goes through openConn, which hands back only a connected 200 response, and the caller
 * disconnects it. The GBK charset is resolved once and shared by URL encoding and page decoding.
 * Failures are logged and returned as empty lists, null, or a default value rather than thrown.
 */
package com.briberen.jianpu

import android.graphics.Bitmap
import android.util.Log
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.nio.charset.Charset

/**
 * 简谱来源：站点文本搜索页 search.asp（GBK 编码 HTML）。
 *
 * 使用流程：search(keyword) → Result(url=.../static/XX.html) →
 *          fetchScoreImage(url) 抽取详情页中的谱子 img src。
 *
 * 失败安全：任何网络/解析失败返回空列表/null，调用侧负责降级。
 */
object JianPuSource {

    private const val TAG = "JianPuSource"
    const val BASE = "http://www.qqgpw.com"
    const val UA =
        "Mozilla/5.0 (Linux; Android 13) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36"

    /** 站点编码 GBK；不可用时回退 ISO-8859-1。 */
    private val GBK: Charset = try {
        // The check that it can encode two Chinese characters makes a charset that loads but
        // cannot encode them throw too. Either failure lands in the catch and falls back to
        // ISO-8859-1.
        Charset.forName("GBK").also { check(it.newEncoder().canEncode("简谱")) { "GBK encoder unavailable" } }
            .also { Log.i(TAG, "GBK available: $it") }
    } catch (e: Exception) {
        Log.e(TAG, "GBK unavailable, fallback ISO-8859-1: ${e.message}")
        Charsets.ISO_8859_1
    }

    /** 用 GBK 对中文关键词做 URL 编码（空格编码为 %20）。 */
    private fun gbkEncode(text: String): String {
        // URLEncoder writes a space as "+", so "a b" becomes "a+b", and the replace turns that
        // into "a%20b".
        return URLEncoder.encode(text, GBK).replace("+", "%20")
    }

    internal fun searchUrl(keyword: String, page: Int = 1): String {
        val q = gbkEncode(keyword)
        val base = "$BASE/search.asp?key=$q"
        // Page 1, 0 and negative pages all give the bare URL, and page 3 appends "&Page=3".
        return if (page <= 1) base else "$base&Page=$page"
    }

    /**
     * 搜索（单页）。返回列表项信息（从搜索页直接提取）：
     * title/url/singer/format(歌谱格式)/category(歌曲分类)/popularity(人气)
     * 拉取失败时返回空列表。
     */
    fun search(keyword: String, page: Int): List<Result> {
        val html = fetch(searchUrl(keyword, page)) ?: return emptyList()
        return parseResults(html)
    }

    /**
     * 自动翻页汇总搜索结果（按 detail url 去重），最多 maxPages 页。
     */
    fun searchAll(keyword: String, maxPages: Int = 5): List<Result> {
        // Keyed by detail URL so repeats across pages collapse. A later duplicate replaces the
        // stored value but keeps its first insertion position.
        val out = LinkedHashMap<String, Result>()
        var p = 1
        while (p <= maxPages) {
            val page = search(keyword, p)
            if (page.isEmpty()) break
            var newCount = 0
            // put returns the previous value, so only URLs not seen before are counted as new.
            for (r in page) if (out.put(r.url, r) == null) newCount++
            // 本页全是已见过的结果 → 停止翻页
            if (newCount == 0) break
            p++
        }
        // With maxPages of 0 or less the loop never runs and the result is empty.
        return out.values.toList()
    }

    /**
     * 解析搜索结果页。结构（均由 /static/ 详情链接锚定）：
     *  - 标题区：`<div id=title ...><a href=".../static/XX.html">标题</a>`
     *  - 元数据：其后的 `id=soview` 段，含 `歌手：`、`歌谱格式：`、`歌曲分类：`、`人气：` 字段
     */
    fun parseResults(html: String): List<Result> {
        val out = ArrayList<Result>()
        val seen = HashSet<String>()
        // 链接 + 标题；只匹配锚在 id=title 标题 div 内的 /static/ 链接
        val anchorRe = Regex(
            """<div\s+id\s*=\s*title[^>]*>\s*<a[^>]*href\s*=\s*["']([^"']*static/[^"']+)["'][^>]*>(.*?)</a>""",
            setOf(RegexOption.DOT_MATCHES_ALL, RegexOption.IGNORE_CASE)
        )
        // Duplicate hrefs within one page are skipped by the seen set, so the first occurrence of
        // each link wins.
        for (m in anchorRe.findAll(html)) {
            val href = m.groupValues[1]
            if (!seen.add(href)) continue
            val title = clean(m.groupValues[2])
            // 元数据段：锚点结束 → 下一个 soview/sov 段 或 段尾（防下一条结果的字段串台）
            val tail = html.substring(m.range.last + 1, minOf(html.length, m.range.last + 1000))
            val metaMatch = Regex(
                """id\s*=\s*soview[^>]*>(.*?)(?=<div\s+id\s*=\s*soview|<div\s+id\s*=\s*sov|\z)""",
                setOf(RegexOption.DOT_MATCHES_ALL, RegexOption.IGNORE_CASE)
            ).find(tail)
            // When no soview block is found the view is empty, so each field lookup misses and
            // takes its default, and format is guessed from the title.
            val view = metaMatch?.groupValues?.get(1).orEmpty()
            val singer = field(view, "歌手") ?: ""
            val format = field(view, "歌谱格式") ?: formatFromTitle(title)
            val category = field(view, "歌曲分类") ?: ""
            val popularity = field(view, "人气") ?: ""
            out.add(Result(title, href, singer, format, category, popularity))
        }
        return out
    }

    /** 在元数据段提取 `字段：值` 的值（去首尾空白）。 */
    private fun field(view: String, label: String): String? {
        // The label goes straight into the pattern, and either a full-width or an ASCII colon is
        // accepted. The value stops at the first whitespace or "<", so "人气： 123 次" yields "123".
        return Regex("""$label\s*[：:]\s*([^<\s]+)""")
            .find(view)?.groupValues?.get(1)?.trim()
    }

    /**
     * The order decides ties: a title containing both 钢琴 and 简谱 maps to 钢琴谱 because piano is
     * tested first.
     */
    private fun formatFromTitle(title: String): String = when {
        title.contains("钢琴") -> "钢琴谱"
        title.contains("吉他") -> "吉他谱"
        title.contains("五线") -> "五线谱"
        title.contains("简谱") -> "简谱"
        else -> ""
    }

    /**
     * Tags are removed before whitespace is collapsed, so text split across inline tags joins with
     * single spaces.
     */
    private fun clean(s: String): String =
        s.replace(Regex("<[^>]+>"), "")
            .replace("&nbsp;", " ")
            .replace(Regex("\\s+"), " ")
            .trim()

    /**
     * 抽取详情页中的谱子图片 URL。
     *
     * 谱子内容存在 `<textarea name="Bd">` 里（HTML 实体转义），本方法用正则取出
     * textarea 内容、反转义后按顺序抽全部 `src=...`。
     * 拉取失败或找不到 Bd 时返回空列表。
     */
    fun fetchScoreImage(url: String): List<String> {
        // Detail paths are made absolute with the same rule used for image paths, and the site
        // root is sent as Referer.
        val abs = absoluteImageUrl(url)
        val html = fetch(abs, BASE + "/") ?: run {
            Log.w(TAG, "detail fetch failed: $abs")
            return emptyList()
        }
        Log.i(TAG, "detail page ${html.length} chars, hasBd=${html.contains("Bd")}")
        // 抓 textarea name="Bd" 内容
        val bdContent = Regex("""<textarea[^>]*name\s*=\s*["']?Bd["']?[^>]*>(.*?)</textarea>""",
            RegexOption.DOT_MATCHES_ALL).find(html)?.groupValues?.get(1)
        // A page that loads but has no Bd textarea also yields an empty list, with its first 200
        // characters logged.
        if (bdContent == null) {
            Log.w(TAG, "Bd textarea not found, head: ${html.take(200)}")
            return emptyList()
        }
        // 实体反转义：&lt; → <（让 src 可被匹配）
        val decoded = bdContent
            .replace("&lt;", "<")
            .replace("&gt;", ">")
            .replace("&amp;", "&")
        // regex 抽全部 src="..."（不区分大小写）
        val srcs = Regex("""src\s*=\s*["']?([^"'>\s]+)""", RegexOption.IGNORE_CASE)
            .findAll(decoded).map { it.groupValues[1] }.toList()
        // The src pattern allows unquoted values, which end at whitespace or ">". The returned
        // URLs are left exactly as written in the page, relative or absolute.
        Log.i(TAG, "extracted ${srcs.size} images")
        return srcs
    }

    /** 相对路径转绝对 URL。 */
    fun absoluteImageUrl(path: String): String = when {
        // "static/1.html" and "/static/1.html" both become BASE + "/static/1.html", and full http
        // or https URLs pass through unchanged.
        path.startsWith("http://") || path.startsWith("https://") -> path
        path.startsWith("/") -> BASE + path
        else -> "$BASE/$path"
    }

    /** 语义与 [absoluteImageUrl] 相同。 */
    fun detailUrl(path: String): String = absoluteImageUrl(path)

    /**
     * GET 拉取页面文本（GBK 解码）。
     * @param referer 可选的 Referer 请求头。
     */
    fun fetch(url: String, referer: String? = null): String? {
        val conn = openConn(url, referer, binary = false) ?: return null
        // Returns null if the connection was not a 200 or the body could not be read. The
        // connection is disconnected in every case once it was opened.
        return try {
            conn.inputStream.use { it.readGbk() }
        } catch (e: Exception) {
            Log.w(TAG, "read failed $url: ${e.message}")
            null
        } finally {
            conn.disconnect()
        }
    }

    /**
     * GET 拉取图片等二进制字节；失败返回 null。
     */
    fun fetchBinary(url: String, referer: String? = null): ByteArray? {
        val conn = openConn(url, referer, binary = true) ?: return null
        return try {
            conn.inputStream.use { it.readBytes() }
        } catch (e: Exception) {
            Log.w(TAG, "binary fetch failed $url: ${e.message}")
            null
        } finally {
            conn.disconnect()
        }
    }

    /** 读图片字节按魔数判断扩展名（GIF8 → gif，PNG → png，否则 jpg）。 */
    fun guessImageExt(url: String, referer: String? = null): String {
        // The whole body is downloaded just to read its first four bytes. A failed fetch or a body
        // shorter than four bytes defaults to jpg.
        val bytes = fetchBinary(url, referer) ?: return "jpg"
        if (bytes.size < 4) return "jpg"
        return when {
            bytes[0] == 'G'.code.toByte() && bytes[1] == 'I'.code.toByte() &&
                bytes[2] == 'F'.code.toByte() && bytes[3] == '8'.code.toByte() -> "gif"
            bytes[0] == 0x89.toByte() && bytes[1] == 'P'.code.toByte()
                && bytes[2] == 'N'.code.toByte() && bytes[3] == 'G'.code.toByte() -> "png"
            else -> "jpg"
        }
    }

    /**
     * 启发式判断拉到的图片是否像「白底黑谱」。
     *
     * - 拒绝过小图（< 500×500）；
     * - 抽样像素中亮像素（亮度 > 205）占比 > 85% 且彩色像素占比 < 8% → 接受。
     */
    fun looksLikeScore(bitmap: Bitmap): Boolean {
        val w = bitmap.width
        val h = bitmap.height
        if (w <= 0 || h <= 0) return false
        if (w < 500 || h < 500) {
            Log.i(TAG, "looksLikeScore: too small ${w}x$h, reject")
            return false
        }
        // The steps sample roughly a 120 by 120 grid. A 600×900 image gives steps 5 and 7, so 120
        // columns × 129 rows = 15480 samples.
        val stepX = (w / 120).coerceAtLeast(1)
        val stepY = (h / 120).coerceAtLeast(1)
        var brightPixels = 0
        var colorCount = 0
        var total = 0
        for (y in 0 until h step stepY) {
            for (x in 0 until w step stepX) {
                val px = bitmap.getPixel(x, y)
                // Only the RGB channels are read, and alpha is ignored.
                val r = (px shr 16) and 0xFF
                val g = (px shr 8) and 0xFF
                val b = px and 0xFF
                val maxC = maxOf(r, g, b)
                val minC = minOf(r, g, b)
                // Integer luma with the 299/587/114 weights: (250,250,250) gives 250 and counts as
                // bright, while (255,0,0) gives 76.
                val lum = (r * 299 + g * 587 + b * 114) / 1000
                // A channel spread above 40 counts as colour, so grey pixels of any brightness
                // never do.
                if (lum > 205) brightPixels++
                if (maxC - minC > 40) colorCount++
                total++
            }
        }
        if (total == 0) return false
        val brightRatio = brightPixels.toDouble() / total
        val colorRatio = colorCount.toDouble() / total
        Log.i(TAG, "looksLikeScore: ${w}x$h bright=${"%.2f".format(brightRatio)} color=${"%.2f".format(colorRatio)}")
        // 大片亮底 + 极少彩色像素（排除彩色照片/截图）
        return brightRatio > 0.85 && colorRatio < 0.08
    }

    /** 打开连接，返回已 connect 且 HTTP 200 的连接（调用侧负责 disconnect）；失败返回 null。 */
    private fun openConn(url: String, referer: String?, binary: Boolean): HttpURLConnection? {
        // Declared outside the try so the catch can disconnect a connection that was opened before
        // the failure.
        var conn: HttpURLConnection? = null
        return try {
            conn = (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = 15_000; readTimeout = 30_000
                instanceFollowRedirects = true
                requestMethod = "GET"
                setRequestProperty("User-Agent", UA)
                setRequestProperty("Accept",
                    if (binary) "image/avif,image/webp,image/apng,image/*,*/*;q=0.8"
                    else "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8")
                setRequestProperty("Accept-Language", "zh-CN,zh;q=0.9")
                if (referer != null) setRequestProperty("Referer", referer)
            }
            conn.connect()
            // Reading responseCode sends the request. Any status other than 200 is treated as a
            // failure and the connection is closed here.
            if (conn.responseCode != 200) {
                Log.w(TAG, "HTTP ${conn.responseCode} for $url")
                conn.disconnect()
                return null
            }
            conn
        } catch (e: Exception) {
            Log.w(TAG, "request error $url: ${e.message}")
            conn?.disconnect()
            null
        }
    }

    /** 读取全部字节并用 GBK 解码。 */
    private fun InputStream.readGbk(): String {
        val bos = ByteArrayOutputStream()
        use { it.copyTo(bos) }
        // Decoding happens once on the complete byte array, so multi-byte GBK characters are never
        // split.
        return String(bos.toByteArray(), GBK)
    }

    /** 搜索结果一条（从搜索页直接提取）。 */
    data class Result(
        val title: String,
        val url: String,          // 详情页路径，/static/XX.html
        val singer: String,       // 歌手
        val format: String,       // 歌谱格式
        val category: String,     // 歌曲分类
        val popularity: String,    // 人气
    ) {
        /** 规范化格式是否为简谱。 */
        val isJianPu: Boolean get() = normalizedFormat.contains("简")

        /**
         * 由 format + title 括注（如「(简谱)」「(钢琴简」）综合判定谱表类型。
         * 返回「钢琴谱」「吉他谱」「五线谱」「简谱」之一，都不匹配时返回原 format。
         */
        val normalizedFormat: String
            get() = when {
                // Piano is checked before 简, so "钢琴简谱" or a title with "(钢琴简" normalizes to 钢琴谱,
                // and isJianPu is then false.
                format.contains("钢琴") || title.contains("(钢琴简") -> "钢琴谱"
                format.contains("吉他") || title.contains("(吉他") -> "吉他谱"
                format.contains("五线") || title.contains("(五线") -> "五线谱"
                // Any format containing 简 counts, even without 谱.
                format.contains("简谱") || format.contains("简") ||
                    title.contains("(简谱)") -> "简谱"
                else -> format
            }
    }

    /**
     * [ScoreSource] 适配器：从「芊芊歌谱」搜索并优先取简谱项，取 top N。
     */
    object AsSource : ScoreSource {
        override val displayName = "芊芊歌谱"
        override val renderType = ScoreSource.RenderType.IMAGE
        override fun search(keyword: String, maxResults: Int): List<ScoreSource.Item> {
            // 翻页汇总（最多 3 页），再过滤出简谱项
            val all = JianPuSource.searchAll(keyword, 3)
            val jian = all.filter { it.isJianPu }
            // 过滤后为空时回退全集
            val source = if (jian.isNotEmpty()) jian else all
            // 显示标题裁掉 (简谱)、括注及「 － 」之后的部分
            return source.take(maxResults).map { r ->
                ScoreSource.Item(
                    source = this,
                    key = r.url,
                    title = r.title.substringBefore("(简谱)").substringBefore("(")
                        .substringBefore(" － ").trim(),
                    singer = r.singer,
                    format = r.normalizedFormat,
                    popularity = r.popularity,
                    extra = r.url,
                )
            }
        }
    }

}
