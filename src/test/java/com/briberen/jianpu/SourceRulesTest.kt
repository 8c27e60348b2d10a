/*
 * Tests for the rules behind searching: JianPuSource's HTML parsing, paging, format naming,
 * image-type and page checks, ScoreSource.Item.dedupKey, SearchAggregator's merge, and
 * Fuzzy.score. Tests that go over http first touch Stubs.sites so requests reach the local server.
 * The rest work on plain strings and bitmaps.
 */
package com.briberen.jianpu

import android.graphics.Bitmap
import android.graphics.Color
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * Native graphics are needed so that setPixel and the page check in looksLikeScore work on real
 * pixels.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SourceRulesTest {

    @Test
    fun parseResultsReadsFieldsAndSkipsRepeatedLinks() {
        // The second block repeats /static/1.html and must be dropped. The last one has no singer,
        // format or category, so singer and category come back empty and the format "钢琴谱" comes
        // from the title.
        val html = """
            <div id=title><a href="/static/1.html">梨花开(简谱)</a></div>
            <div id=soview>歌手：张三 歌谱格式：简谱 歌曲分类：流行 人气：12</div>
            <div id=title><a href="/static/1.html">梨花开(简谱)</a></div>
            <div id=title><a href="/static/2.html">梨花 钢琴谱</a></div>
            <div id=soview>人气：3</div>
        """
        val results = JianPuSource.parseResults(html)
        assertEquals(
            listOf(
                JianPuSource.Result("梨花开(简谱)", "/static/1.html", "张三", "简谱", "流行", "12"),
                JianPuSource.Result("梨花 钢琴谱", "/static/2.html", "", "钢琴谱", "", "3"),
            ),
            results,
        )
    }

    @Test
    fun searchAllPagesUntilAnEmptyPage() {
        Stubs.sites
        // With three rows per page, the four results fill page 1 and part of page 2. Page 3 is
        // empty, which ends the walk.
        val all = JianPuSource.searchAll("花")
        assertEquals(listOf("/static/101.html", "/static/102.html", "/static/103.html", "/static/109.html"), all.map { it.url })
        assertEquals(emptyList<JianPuSource.Result>(), JianPuSource.search("花", 3))
    }

    @Test
    fun normalizedFormatChecksPianoGuitarStaffThenJianpu() {
        // The piano check comes first, so "梨花(钢琴简" gives "钢琴谱" even though it also holds "简". "歌词"
        // matches no rule and is passed through unchanged.
        fun format(title: String, format: String) = JianPuSource.Result(title, "", "", format, "", "").normalizedFormat
        assertEquals("钢琴谱", format("梨花(钢琴简", "简谱"))
        assertEquals("吉他谱", format("梨花", "吉他弹唱"))
        assertEquals("五线谱", format("梨花(五线", ""))
        assertEquals("简谱", format("梨花", "简"))
        assertEquals("歌词", format("梨花", "歌词"))
    }

    @Test
    fun dedupKeyDropsBracketsAndSpaces() {
        // Bracketed parts in ASCII or full-width brackets and all spaces, including the
        // ideographic space, are removed. An unclosed "(" is kept.
        fun key(title: String) = ScoreSource.Item(XiaoLuSource, "", title, "", "").dedupKey
        assertEquals("梨花开", key("梨花开(原版)(冚)"))
        assertEquals("梨花", key("梨 花（123）　"))
        assertEquals("梨(花", key("梨(花"))
    }

    @Test
    fun aggregatorKeepsTheFirstOfSameNameFillsTheSingerAndCountsPerSource() {
        Stubs.sites
        // The same song name from both sites ends up as one item, and the 芊芊歌谱 one is kept.
        val items = SearchAggregator.search("小星星")
        assertEquals(1, items.size)
        assertEquals(JianPuSource.AsSource, items[0].source)
        assertEquals("儿歌", items[0].singer)
        assertEquals("/static/104.html", items[0].extra)
        // The counts are per source before merging, so each source counts 1 even though only one
        // item remains.
        assertEquals(listOf("芊芊歌谱" to 1, "小鹿简谱" to 1), SearchAggregator.lastSearchCounts)
        assertEquals(emptyList<ScoreSource.Item>(), SearchAggregator.search(" "))
    }

    @Test
    fun guessImageExtReadsTheMagicNumber() {
        Stubs.sites
        // The type comes from the leading bytes, not the URL, so 107_1.png is reported as "jpg".
        assertEquals("gif", JianPuSource.guessImageExt("${JianPuSource.BASE}/uploads/101_2.gif"))
        assertEquals("png", JianPuSource.guessImageExt("${JianPuSource.BASE}/uploads/101_1.png"))
        assertEquals("jpg", JianPuSource.guessImageExt("${XiaoLuSource.BASE}/pic/5_1.jpg"))
        assertEquals("jpg", JianPuSource.guessImageExt("${JianPuSource.BASE}/uploads/107_1.png"))
    }

    @Test
    fun looksLikeScoreWantsALargeBrightPlainPage() {
        // The page is white with its top tenth painted in the given color.
        fun page(w: Int, h: Int, color: Int) = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).apply {
            eraseColor(Color.WHITE)
            for (y in 0 until h / 10) for (x in 0 until w) setPixel(x, y, color)
        }
        assertTrue(JianPuSource.looksLikeScore(page(600, 800, Color.BLACK)))
        // The 400-wide page fails on size. The red marks fail as not plain, and the all-gray page
        // fails as not bright.
        assertFalse(JianPuSource.looksLikeScore(page(400, 800, Color.BLACK)))
        assertFalse(JianPuSource.looksLikeScore(page(600, 800, Color.RED)))
        assertFalse(JianPuSource.looksLikeScore(page(600, 800, Color.WHITE).apply { eraseColor(Color.GRAY) }))
    }

    @Test
    fun fuzzyScoresExactAndContainedHighUnrelatedLowBlankZero() {
        // Surrounding spaces are ignored, so an exact match scores 100. An empty target scores 0.
        assertEquals(100.0, Fuzzy.score("茉莉花", " 茉莉花 "), 0.0)
        assertTrue(Fuzzy.score("茉莉", "茉莉花开") >= 80)
        assertTrue(Fuzzy.score("邓丽君 甜蜜蜜", "邓丽君") >= 60)
        assertTrue(Fuzzy.score("茉莉花", "梨花开") < 60)
        assertEquals(0.0, Fuzzy.score("茉莉花", ""), 0.0)
    }
}
