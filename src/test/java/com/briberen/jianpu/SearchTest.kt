/*
 * Robolectric tests of MainActivity's search screen. A query typed into the input runs from the
 * search button, the keyboard search action, a hot word or a mode chip. Each test waits until the
 * progress view is GONE and then reads the hint, the empty text and the list rows. A fresh
 * activity is built in setUp after the local site server has been started.
 */
package com.briberen.jianpu

import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SearchTest {

    private lateinit var activity: MainActivity
    /**
     * These getters look the view up on every access, so they always read the current activity.
     */
    private val input get() = activity.findViewById<EditText>(R.id.input)
    private val list get() = activity.findViewById<RecyclerView>(R.id.list)
    private val hint get() = activity.findViewById<TextView>(R.id.resultHint)
    private val empty get() = activity.findViewById<TextView>(R.id.empty)

    @Before
    fun setUp() {
        Stubs.sites
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun waitForResults() = waitUntil {
        activity.findViewById<View>(R.id.progress).visibility == View.GONE
    }

    /**
     * Each row is flattened to title, singer and badge. The badge carries the name of the source
     * that gave the row.
     */
    private fun rows() = list.rows().map { listOf(it.text(R.id.title), it.text(R.id.singer), it.text(R.id.badge)) }

    @Test
    fun searchButtonListsBothSitesMergedWithHint() {
        input.setText("凤凰传奇")
        activity.findViewById<View>(R.id.searchButton).performClick()
        waitForResults()
        // Results from both sites are merged into one list.
        assertEquals(
            listOf(listOf("最炫民族风", "凤凰传奇", "芊芊歌谱"), listOf("荷塘月色", "凤凰传奇", "小鹿简谱")),
            rows(),
        )
        // The hint gives the total count and how many of those results match the query as a
        // singer.
        assertEquals("「凤凰传奇」找到 2 首,其中 2 首匹配歌手", hint.text.toString())
        assertEquals(View.GONE, empty.visibility)
    }

    @Test
    fun keyboardActionAndHotWordSearchToo() {
        input.setText("甜蜜蜜")
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        waitForResults()
        assertEquals(listOf(listOf("甜蜜蜜", "邓丽君", "芊芊歌谱")), rows())

        // The hot word at index 1 is put into the input and then searched.
        activity.findViewById<LinearLayout>(R.id.hotWords).getChildAt(1).performClick()
        waitForResults()
        assertEquals("小星星", input.text.toString())
        assertEquals(listOf(listOf("小星星", "儿歌", "芊芊歌谱")), rows())
    }

    @Test
    fun blankQueryLeavesTheScreenAsItWas() {
        // A whitespace-only query counts as blank: nothing runs, so there is nothing to wait for
        // and the screen stays empty.
        input.setText("   ")
        activity.findViewById<View>(R.id.searchButton).performClick()
        assertEquals(View.GONE, hint.visibility)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.progress).visibility)
        assertEquals(0, list.adapter!!.itemCount)
    }

    @Test
    fun noMatchShowsTheEmptyText() {
        input.setText("没有这首歌")
        activity.findViewById<View>(R.id.searchButton).performClick()
        waitForResults()
        assertEquals("没找到「没有这首歌」\n换个歌名或歌手再试试", empty.text.toString())
        assertEquals(View.GONE, hint.visibility)
    }

    @Test
    fun singerModeKeepsSingerMatchesElseFallsBackWithNote() {
        // The chip at index 2 is singer mode, and clicking it also searches the current text.
        val singerChip = activity.findViewById<LinearLayout>(R.id.modeChips).getChildAt(2)
        input.setText("茉莉花")
        singerChip.performClick()
        waitForResults()
        assertEquals(View.VISIBLE, empty.visibility)
        // When no singer matches, the note is shown in the empty view next to the list instead of
        // hiding it, and the rows fall back to relevance order.
        assertEquals("没有匹配到歌手「茉莉花」,以下按相关度排序", empty.text.toString())
        assertEquals(listOf("茉莉花", "茉莉花开"), rows().map { it[0] })

        input.setText("邓丽君")
        activity.findViewById<View>(R.id.searchButton).performClick()
        waitForResults()
        assertEquals(View.GONE, empty.visibility)
        // The mode stays on singer for the button search, which now keeps only this singer's three
        // songs.
        assertEquals(setOf("邓丽君"), rows().map { it[1] }.toSet())
        assertEquals(3, rows().size)
    }
}
