package com.briberen.jianpu

import android.content.Intent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.briberen.jianpu.stubs.LibraryBackendStub
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.IOException

@RunWith(RobolectricTestRunner::class)
class LibraryTest {

    private val defaultUrl = DynamicApi.baseUrl

    @Before
    fun setUp() {
        DynamicApi.baseUrl = Stubs.backend.url
    }

    @After
    fun tearDown() {
        DynamicApi.baseUrl = defaultUrl
    }

    private fun openLibrary(): DynamicListActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.openDynamic).performClick()
        val intent = shadowOf(main).nextStartedActivity
        return Robolectric.buildActivity(DynamicListActivity::class.java, intent).setup().get().apply { settled() }
    }

    private fun DynamicListActivity.settled() = waitUntil { findViewById<View>(R.id.progress).visibility == View.GONE }

    private fun DynamicListActivity.titles() = findViewById<RecyclerView>(R.id.list).rows().map { it.text(R.id.title) }

    private fun openSong(id: Long) = Robolectric.buildActivity(
        DynamicScoreActivity::class.java,
        Intent(RuntimeEnvironment.getApplication(), DynamicScoreActivity::class.java).putExtra("songId", id),
    ).setup().get().also { a -> waitUntil { a.findViewById<View>(R.id.progress).visibility == View.GONE } }

    @Test
    fun openingListsEverySongByPopularity() {
        val library = openLibrary()
        assertEquals(listOf("甜蜜蜜", "小星星", "送别", "茉莉花", "女儿情", "娃哈哈"), library.titles())
        assertEquals("曲库共 6 首，按人气显示前 6 首", library.text(R.id.resultHint))
        val row = library.findViewById<RecyclerView>(R.id.list).rows()[0]
        assertEquals("4 小节 · 15 音符 · 1=Eb · 76 BPM · 中等 · 人气 2100", row.text(R.id.meta))
        assertEquals("中等", row.text(R.id.badge))
    }

    @Test
    fun keywordChipAndNoMatchNarrowTheList() {
        val library = openLibrary()
        val input = library.findViewById<EditText>(R.id.input)
        input.setText("邓丽君")
        library.findViewById<View>(R.id.searchButton).performClick()
        library.settled()
        assertEquals(listOf("甜蜜蜜"), library.titles())
        assertEquals("「邓丽君」找到 1 首", library.text(R.id.resultHint))

        library.findViewById<LinearLayout>(R.id.hotWords).getChildAt(6).performClick()
        library.settled()
        assertEquals("送别", input.text.toString())
        assertEquals(listOf("送别"), library.titles())

        input.setText("没有")
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        library.settled()
        assertTrue(library.text(R.id.empty).startsWith("没找到「没有」"))
    }

    @Test
    fun unreachableBackendSaysSo() {
        DynamicApi.baseUrl = LibraryBackendStub(DynamicApi.API_KEY).use { it.url }
        val library = openLibrary()
        assertTrue(library.text(R.id.empty).startsWith("连不上曲库\n"))
    }

    @Test
    fun landscapeShowsTwoColumns() {
        RuntimeEnvironment.setQualifiers("+land")
        val layout = openLibrary().findViewById<RecyclerView>(R.id.list).layoutManager
        assertEquals(2, (layout as GridLayoutManager).spanCount)
    }

    @Test
    fun aRowOpensItsSongWhichLoads() {
        val library = openLibrary()
        library.findViewById<RecyclerView>(R.id.list).rows()[3].performClick()
        val intent = shadowOf(library).nextStartedActivity
        assertEquals(1L, intent.getLongExtra("songId", 0))
        val score = Robolectric.buildActivity(DynamicScoreActivity::class.java, intent).setup().get()
        waitUntil { score.findViewById<View>(R.id.progress).visibility == View.GONE }
        assertEquals("茉莉花", score.text(R.id.toolbarTitle))
        assertEquals("江苏民歌 · 2星 · 16 小节", score.text(R.id.songMeta))
        assertEquals(View.GONE, score.findViewById<View>(R.id.empty).visibility)
    }

    @Test
    fun songErrorsShowTheirTexts() {
        assertEquals("没有拿到这首谱", openSong(0).text(R.id.empty))
        assertEquals("这首谱没有音符\n点「返回」换一首", openSong(5).text(R.id.empty))
        assertTrue(openSong(99).text(R.id.empty).startsWith("读取失败\n"))
        LibraryBackendStub("another-key").use {
            DynamicApi.baseUrl = it.url
            assertTrue(openSong(1).text(R.id.empty).startsWith("曲库钥匙无效"))
        }
    }

    @Test
    fun detailTurnsJsonIntoBarsAndNotes() {
        val song = DynamicApi.detail(4)
        assertEquals("送别", song.title)
        assertEquals("奥德威", song.composer)
        assertEquals(4 to 4, song.beatNum to song.beatType)
        assertEquals(DynamicApi.Note(1, 1, 2f), song.bars[0].notes[3])
        assertEquals(DynamicApi.Note(1, 1, 1.5f), song.bars[4].notes[3])
        assertEquals(DynamicApi.Note(7, -1, 0.5f), song.bars[6].notes[4])
        assertEquals(song.bars.sumOf { it.notes.size }, song.brief.noteCount)
    }

    @Test
    fun unauthorizedKeyGivesAMessageWithWeiShouQuan() {
        LibraryBackendStub("another-key").use {
            DynamicApi.baseUrl = it.url
            try {
                DynamicApi.search("", 5)
                fail()
            } catch (e: IOException) {
                assertTrue(e.message!!.contains("未授权"))
            }
        }
    }
}
