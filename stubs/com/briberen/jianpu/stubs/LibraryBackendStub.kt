/*
 * Stand-in for the song library backend ("jianpu-backend", outside this repository) that
 * DynamicApi calls. A local HTTP server reads stubs/songs.txt at start, parses each song's numbered
 * notation into bars and notes, and answers GET /api/songs?q=&limit= (title or singer match, by
 * popularity, with the total) and GET /api/songs/<id> (404 for an unknown id). Every request must
 * carry the key it was started with in X-Api-Key (the server's DYN_API_KEY), or it gets 401.
 */
package com.briberen.jianpu.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder

class LibraryBackendStub(private val apiKey: String, port: Int = 0) : AutoCloseable {

    class Note(val degree: Int, val octave: Int, val beats: Double)

    class Song(val fields: List<String>, val bars: List<List<Note>>) {
        val id = fields[0].toLong()
        val title = fields[1]
        val singer = fields[2]
        val popularity = fields[7].toInt()
    }

    val songs: List<Song> = parse(javaClass.getResourceAsStream("/songs.txt")!!.bufferedReader().readLines())
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val port: Int get() = server.address.port
    val url: String get() = "http://127.0.0.1:$port"

    init {
        server.createContext("/api/songs") { ex -> handle(ex) }
        server.start()
    }

    override fun close() = server.stop(0)

    private fun handle(ex: HttpExchange) {
        if (ex.requestHeaders.getFirst("X-Api-Key") != apiKey) {
            return send(ex, 401, """{"error":"unauthorized"}""")
        }
        val path = ex.requestURI.path.removePrefix("/api/songs").trim('/')
        if (path.isEmpty()) {
            val query = ex.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
                .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
            val q = query["q"].orEmpty().trim().lowercase()
            val limit = query["limit"]?.toIntOrNull() ?: 20
            val hits = songs.filter { q.isEmpty() || q in it.title.lowercase() || q in it.singer.lowercase() }
                .sortedByDescending { it.popularity }
            val items = hits.take(limit).joinToString(",", "[", "]") { brief(it) }
            return send(ex, 200, """{"items":$items,"total":${hits.size}}""")
        }
        val song = songs.firstOrNull { it.id.toString() == path } ?: return send(ex, 404, """{"error":"not found"}""")
        val (beatNum, beatType) = song.fields[4].split('/').map { it.trim().toInt() }
        val bars = song.bars.joinToString(",", "[", "]") { bar ->
            bar.joinToString(",", """{"notes":[""", "]}") {
                """{"degree":${it.degree},"octave":${it.octave},"beats":${it.beats}}"""
            }
        }
        send(
            ex, 200,
            """{"brief":${brief(song)},"title":${str(song.title)},"composer":${str(song.fields[8])},""" +
                """"lyricist":${str(song.fields[9])},"keySignature":${str(song.fields[3])},"beatNum":$beatNum,""" +
                """"beatType":$beatType,"bpm":${song.fields[5]},"bars":$bars}""",
        )
    }

    private fun brief(s: Song) =
        """{"id":${s.id},"title":${str(s.title)},"singer":${str(s.singer)},"barCount":${s.bars.size},""" +
            """"noteCount":${s.bars.sumOf { it.size }},"keySignature":${str(s.fields[3])},"bpm":${s.fields[5]},""" +
            """"difficulty":${s.fields[6]},"popularity":${s.popularity}}"""

    private fun str(s: String) = "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\""

    private fun send(ex: HttpExchange, code: Int, json: String) {
        val body = json.toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(code, body.size.toLong())
        ex.responseBody.use { it.write(body) }
    }

    companion object {
        private val NOTE = Regex("""([0-7])('*)(,*)(_*)(\.?)""")

        fun parse(lines: List<String>): List<Song> {
            val out = ArrayList<Song>()
            var fields: List<String>? = null
            val bars = ArrayList<List<Note>>()
            fun flush() {
                fields?.let { out += Song(it, bars.toList()) }
                bars.clear()
            }
            for (line in lines.map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }) {
                if (line.startsWith("song ")) {
                    flush()
                    fields = line.removePrefix("song ").split('|').map { it.trim() }
                    continue
                }
                for (bar in line.split('|').map { it.trim() }.filter { it.isNotEmpty() }) {
                    val notes = ArrayList<Note>()
                    for (token in bar.split(Regex("\\s+"))) {
                        if (token == "-") {
                            val last = notes.removeAt(notes.lastIndex)
                            notes += Note(last.degree, last.octave, last.beats + 1)
                            continue
                        }
                        val m = NOTE.matchEntire(token) ?: error("bad note '$token' in: $line")
                        var beats = 1.0 / (1 shl m.groupValues[4].length)
                        if (m.groupValues[5].isNotEmpty()) beats *= 1.5
                        notes += Note(m.groupValues[1].toInt(), m.groupValues[2].length - m.groupValues[3].length, beats)
                    }
                    bars += notes
                }
            }
            flush()
            return out
        }

    }
}
