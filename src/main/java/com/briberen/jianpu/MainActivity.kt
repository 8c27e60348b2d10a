/*
 * Runs a song-score search screen. A typed query, a tapped preset word or a mode change all go
 * through doSearch, which trims the query, copies it into the input box and shows a busy state. A
 * single background thread then calls SearchAggregator.search, prefers results whose format
 * contains "简", and sorts or filters them by the chosen search mode. The results are posted back
 * to the UI thread for display. The mode chips share the searchMode field, which each search reads
 * once before it starts. Tapping a result opens ScoreActivity with that item's fields as extras.
 */
package com.briberen.jianpu

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import com.briberen.jianpu.databinding.ActivityMainBinding
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * 简谱搜索页
 */
class MainActivity : AppCompatActivity() {

    private lateinit var binding: ActivityMainBinding
    /**
     * Created on first access in setupList; each row click is routed to onResultClick.
     */
    private val adapter by lazy { ResultAdapter { onResultClick(it) } }
    /**
     * With one worker thread, searches run strictly one after another in the order they are
     * submitted, so their results reach the screen in that same order.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()

    /** 当前搜索方式:全部(按相关度排序)/ 按歌名 / 按歌手。 */
    private enum class SearchMode(val label: String) {
        SMART("全部"), TITLE("按歌名"), SINGER("按歌手")
    }

    private var searchMode = SearchMode.SMART
    /**
     * Filled by setupModeChips with one TextView per enum entry, and read by refreshModeChips to
     * restyle them.
     */
    private val modeChips = HashMap<SearchMode, TextView>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setupList()
        setupSearch()
        setupModeChips()
        setupQuickChips()
        binding.openDynamic.setOnClickListener {
            startActivity(Intent(this, DynamicListActivity::class.java))
        }
    }

    private fun setupList() {
        binding.list.layoutManager = LinearLayoutManager(this)
        binding.list.adapter = adapter
    }

    // ---------------- 搜索 ----------------

    private fun setupSearch() {
        // 点搜索按钮
        binding.searchButton.setOnClickListener {
            doSearch(binding.input.text.toString())
        }
        // 键盘上的「搜索」
        binding.input.setOnEditorActionListener { v, actionId, _ ->
            when (actionId) {
                EditorInfo.IME_ACTION_SEARCH,
                EditorInfo.IME_ACTION_DONE -> {
                    doSearch(v.text.toString()); true
                }
                else -> false
            }
        }
        binding.input.requestFocus()
    }

    /** 搜索方式 chip:全部(按相关度全局排序)/ 按歌名 / 按歌手,点选后对当前关键词重新搜索。 */
    private fun setupModeChips() {
        // Chips are added in enum declaration order, so 全部 comes first, then 按歌名, then 按歌手.
        SearchMode.entries.forEach { mode ->
            val chip = TextView(this).apply {
                text = mode.label
                textSize = 18f
                setPadding(30, 16, 30, 16)
                setOnClickListener {
                    searchMode = mode
                    refreshModeChips()
                    val q = binding.input.text.toString().trim()
                    // Switching mode searches again only when the input holds non-blank text;
                    // otherwise it just changes the styling.
                    if (q.isNotEmpty()) doSearch(q)
                }
            }
            binding.modeChips.addView(
                chip,
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { setMargins(0, 0, 16, 0) }
            )
            modeChips[mode] = chip
        }
        // This first call styles SMART as selected, because searchMode starts as SMART.
        refreshModeChips()
    }

    /** 同步三枚模式 chip 的选中态(选中=按钮样式,其余=普通 chip)。 */
    private fun refreshModeChips() {
        modeChips.forEach { (mode, chip) ->
            if (mode == searchMode) {
                chip.setBackgroundResource(R.drawable.bg_button)
                chip.setTextColor(Color.WHITE)
            } else {
                chip.setBackgroundResource(R.drawable.bg_chip)
                chip.setTextColor(0xFF555555.toInt())
            }
        }
    }

    private fun setupQuickChips() {
        val presets = listOf("茉莉花", "小星星", "甜蜜蜜", "康定情歌", "邓丽君", "凤凰传奇", "周杰伦", "刘德华")
        presets.forEach { word ->
            val chip = TextView(this).apply {
                text = word
                textSize = 17f
                setPadding(28, 18, 28, 18)
                setBackgroundResource(R.drawable.bg_chip)
                // A preset goes through doSearch, which also writes the word into the input box.
                setOnClickListener { doSearch(word) }
            }
            binding.hotWords.addView(
                chip,
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { setMargins(0, 0, 18, 0) }
            )
        }
    }

    private fun doSearch(key: String) {
        val q = key.trim()
        // A blank or whitespace-only query returns before any view changes.
        if (TextUtils.isEmpty(q)) return
        // The input is rewritten only when its trimmed text differs, so text that already matches
        // the query is left alone.
        if (binding.input.text.toString().trim() != q) binding.input.setText(q)

        hideKeyboard()
        // 显示搜索中状态
        binding.progress.visibility = View.VISIBLE
        binding.empty.visibility = View.GONE
        // Clears the tinted background that a previous singer-fallback notice may have left on the
        // empty view.
        binding.empty.setBackgroundColor(Color.TRANSPARENT)
        binding.list.visibility = View.GONE
        binding.resultHint.visibility = View.VISIBLE
        binding.resultHint.text = "正在找「$q」…"

        // The mode is read here on the UI thread, so a chip tapped during a running search does
        // not change how that search is sorted.
        val mode = searchMode
        executor.execute {
            // 优先保留简谱结果;模式只影响排序/过滤:
            // 全部=按相关度排;按歌名=按标题匹配分排;按歌手=只留歌手匹配的歌。
            val all = SearchAggregator.search(q, 30, 30000)
            // If no result contains "简", the filter falls back to every result, so it never
            // empties a non-empty list.
            val base = all.filter { it.format.contains("简") }
                .ifEmpty { all }
            var infoNote = ""
            val byScore: List<ScoreSource.Item> = when (mode) {
                // Sorts by the higher of the title and singer scores, from highest to lowest. Ties
                // go to the source listed earlier in SearchAggregator.sources.
                SearchMode.SMART -> base.sortedWith(
                    compareByDescending<ScoreSource.Item> { bestScore(q, it) }
                        .thenBy { sourceRank(it.source) })
                SearchMode.TITLE -> base.sortedWith(
                    compareByDescending<ScoreSource.Item> { Fuzzy.score(q, it.title) }
                        .thenBy { sourceRank(it.source) })
                SearchMode.SINGER -> {
                    // Keeps only the items whose singer score is 60 or more, highest first. For
                    // example, singer scores 80, 40 and 65 leave the 80 item and then the 65 item.
                    val hit = base.map { it to Fuzzy.score(q, it.singer) }
                        .filter { it.second >= 60 }
                        .sortedByDescending { it.second }
                        .map { it.first }
                    if (hit.isNotEmpty()) hit
                    else {
                        // 没有匹配该歌手的歌,兜底按相关度排,并提示用户
                        infoNote = "没有匹配到歌手「$q」,以下按相关度排序"
                        // This fallback has no source tiebreak, unlike SMART.
                        base.sortedByDescending { bestScore(q, it) }
                    }
                }
            }

            // Every view update happens here on the UI thread; the worker only computes the list.
            runOnUiThread {
                binding.progress.visibility = View.GONE
                adapter.submit(byScore)
                if (byScore.isEmpty()) {
                    binding.resultHint.visibility = View.GONE
                    binding.empty.visibility = View.VISIBLE
                    binding.empty.text = "没找到「$q」\n换个歌名或歌手再试试"
                    binding.list.visibility = View.GONE
                } else {
                    // The singer count is computed over the final list in every mode. For example,
                    // 5 results with 2 singer matches show "「q」找到 5 首,其中 2 首匹配歌手".
                    val singerHits = byScore.count { Fuzzy.score(q, it.singer) >= 60 }
                    binding.resultHint.text = buildString {
                        append("「$q」找到 ${byScore.size} 首")
                        if (singerHits > 0) append(",其中 $singerHits 首匹配歌手")
                    }
                    if (infoNote.isNotEmpty()) {
                        // The empty view is reused as a notice above the visible list, with a
                        // tinted background to tell it apart from the no-results message.
                        binding.empty.visibility = View.VISIBLE
                        binding.empty.text = infoNote
                        binding.empty.setBackgroundColor(0xFFF5F3EF.toInt())
                    } else {
                        binding.empty.visibility = View.GONE
                    }
                    binding.list.visibility = View.VISIBLE
                }
            }
        }
    }

    /** 源的展示优先级(displayName 在 sources 中的序号),用于相关度并列时兜底排序。 */
    private fun sourceRank(source: ScoreSource): Int {
        // Sources are matched by displayName rather than by identity; a source that is not listed
        // gets Int.MAX_VALUE and sorts last among ties.
        val i = SearchAggregator.sources.indexOfFirst { it.displayName == source.displayName }
        return if (i >= 0) i else Int.MAX_VALUE
    }

    /** 歌名/歌手两个字段取最高的模糊匹配分。 */
    private fun bestScore(q: String, r: ScoreSource.Item): Double =
        maxOf(Fuzzy.score(q, r.title), Fuzzy.score(q, r.singer))

    private fun onResultClick(item: ScoreSource.Item) {
        val intent = Intent(this, ScoreActivity::class.java).apply {
            putExtra(ScoreActivity.EXTRA_TITLE, item.title)
            putExtra(ScoreActivity.EXTRA_SINGER, item.singer)
            putExtra(ScoreActivity.EXTRA_SOURCE, item.source.displayName)
            // The render type is passed as its enum name string, so the receiver has to map the
            // name back to the enum.
            putExtra(ScoreActivity.EXTRA_RENDER, item.source.renderType.name)
            // The item's extra is passed as the payload with the render type name, so the score
            // page can decide how to draw it.
            putExtra(ScoreActivity.EXTRA_PAYLOAD, item.extra)
        }
        startActivity(intent)
    }

    private fun hideKeyboard() {
        (getSystemService(INPUT_METHOD_SERVICE) as? InputMethodManager)
            ?.hideSoftInputFromWindow(binding.input.windowToken, 0)
        // Clearing focus after hiding the keyboard stops the focused input from bringing the
        // keyboard back.
        binding.input.clearFocus()
    }

    override fun onDestroy() {
        super.onDestroy()
        // shutdownNow drops any queued searches and tries to interrupt the running one.
        executor.shutdownNow()
    }
}
