/*
 * Stand-in for the two score sites that the app reads over http (JianPuSource's search.asp site and
 * XiaoLuSource's 小鹿简谱), which can't be reached here. One local HTTP server answers for both: the
 * JVM's http.proxyHost / http.proxyPort point the app's requests at it, and it tells the sites
 * apart by the Host header. The songs come from stubs/sites.tsv; search filters them by keyword,
 * and score pages are image bytes drawn here (white with dark marks).
 */
package com.briberen.jianpu.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.charset.Charset
import javax.imageio.ImageIO

class ScoreSitesStub(port: Int = 0) : AutoCloseable {

    class Song(
        val site: String, val id: String, val title: String, val singer: String, val format: String,
        val category: String, val popularity: String, val pages: List<String>,
    )

    private val gbk = Charset.forName("GBK")
    private val songs: List<Song> = javaClass.getResourceAsStream("/sites.tsv")!!.bufferedReader()
        .readLines().filter { it.isNotBlank() && !it.startsWith("#") }
        .map { line ->
            val f = line.split('\t')
            Song(f[0], f[1], f[2], f[3], f[4], f[5], f[6], f[7].split(',').filter { it != "none" })
        }
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val port: Int get() = server.address.port

    init {
        server.createContext("/") { ex ->
            try {
                handle(ex)
            } catch (e: Exception) {
                send(ex, 500, "text/plain", e.toString().toByteArray())
            }
        }
        server.start()
    }

    /** Points this JVM's http requests at the stand-in. */
    fun useAsProxy() {
        System.setProperty("http.proxyHost", "127.0.0.1")
        System.setProperty("http.proxyPort", port.toString())
    }

    override fun close() = server.stop(0)

    private fun handle(ex: HttpExchange) {
        val host = ex.requestHeaders.getFirst("Host").orEmpty()
        val path = ex.requestURI.rawPath
        val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to it.substringAfter('=') }
        val site = if (host.startsWith("www.qqgpw.com")) "qq" else "xl"
        val pageImage = Regex("""/(?:uploads|pic)/(\w+)_(\d+)\.\w+""").matchEntire(path)
        when {
            pageImage != null -> {
                val song = find(site, pageImage.groupValues[1]) ?: return notFound(ex)
                val kind = song.pages.getOrNull(pageImage.groupValues[2].toInt() - 1)
                when (kind) {
                    null, "missing" -> notFound(ex)
                    "html" -> send(ex, 200, "text/html", "<html><body>页面已删除</body></html>".toByteArray())
                    else -> send(ex, 200, "image/$kind", drawPage(song, pageImage.groupValues[2].toInt(), kind))
                }
            }
            site == "qq" && path == "/search.asp" -> {
                val key = URLDecoder.decode(query["key"].orEmpty(), gbk)
                val page = query["Page"]?.toIntOrNull() ?: 1
                val rows = search("qq", key).drop((page - 1) * PAGE_SIZE).take(PAGE_SIZE)
                val html = rows.joinToString("\n", "<html><body>\n", "\n</body></html>") { s ->
                    val singer = if (s.singer.isEmpty()) "" else "歌手：${s.singer} "
                    "<div id=title class=t><a href=\"/static/${s.id}.html\" target=_blank>${s.title}</a></div>\n" +
                        "<div id=soview>${singer}歌谱格式：${s.format} 歌曲分类：${s.category} 人气：${s.popularity}</div>"
                }
                send(ex, 200, "text/html; charset=gbk", html.toByteArray(gbk))
            }
            site == "qq" && path.startsWith("/static/") -> {
                val song = find("qq", path.removePrefix("/static/").removeSuffix(".html")) ?: return notFound(ex)
                val imgs = song.pages.indices.joinToString("") { i ->
                    "&lt;p&gt;&lt;img src=\"/uploads/${song.id}_${i + 1}.${ext(song.pages[i])}\" /&gt;&lt;/p&gt;"
                }
                val html = "<html><body><h1>${song.title}</h1>\n<textarea name=\"Bd\" style=\"display:none\">$imgs</textarea></body></html>"
                send(ex, 200, "text/html; charset=gbk", html.toByteArray(gbk))
            }
            site == "xl" && path == "/search" -> {
                val key = URLDecoder.decode(query["q"].orEmpty(), "UTF-8")
                val max = query["n"]?.toIntOrNull() ?: 20
                val text = search("xl", key).take(max).joinToString("") { s ->
                    "/song/${s.id}\t${s.title}\t${s.singer}\t${s.format}\t${s.popularity}\n"
                }
                send(ex, 200, "text/plain; charset=utf-8", text.toByteArray())
            }
            site == "xl" && path.startsWith("/song/") -> {
                val song = find("xl", path.removePrefix("/song/")) ?: return notFound(ex)
                val text = if (song.pages.isEmpty()) "video /v/${song.id}.mp4\n"
                else song.pages.indices.joinToString("") { "img /pic/${song.id}_${it + 1}.${ext(song.pages[it])}\n" }
                send(ex, 200, "text/plain; charset=utf-8", text.toByteArray())
            }
            else -> notFound(ex)
        }
    }

    private fun search(site: String, key: String): List<Song> {
        val k = key.trim()
        if (k.isEmpty()) return emptyList()
        return songs.filter { it.site == site && (it.title.contains(k) || it.singer.contains(k)) }
    }

    private fun find(site: String, id: String) = songs.firstOrNull { it.site == site && it.id == id }

    private fun ext(kind: String) = if (kind == "html" || kind == "missing") "png" else kind

    /** A 600x800 white page with rows of dark marks; the marks depend on the song and page. */
    private fun drawPage(song: Song, page: Int, kind: String): ByteArray {
        val img = BufferedImage(600, 800, BufferedImage.TYPE_INT_RGB)
        val g = img.createGraphics()
        g.color = Color.WHITE
        g.fillRect(0, 0, 600, 800)
        g.color = Color(0x22, 0x22, 0x22)
        var seed = (song.title + page).hashCode()
        for (row in 0 until 12) {
            for (col in 0 until 14) {
                seed = seed * 1103515245 + 12345
                val h = 8 + (seed ushr 16) % 16
                g.fillRect(40 + col * 38, 80 + row * 56 - h, 12, h)
            }
            g.fillRect(30, 92 + row * 56, 540, 2)
        }
        g.dispose()
        val out = ByteArrayOutputStream()
        ImageIO.write(img, if (kind == "jpg") "jpeg" else kind, out)
        return out.toByteArray()
    }

    private fun notFound(ex: HttpExchange) = send(ex, 404, "text/plain", "not found".toByteArray())

    private fun send(ex: HttpExchange, code: Int, type: String, body: ByteArray) {
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(code, body.size.toLong())
        ex.responseBody.use { it.write(body) }
    }

    companion object {
        const val PAGE_SIZE = 3
    }
}
