/*
 * Shows a song list fetched through DynamicApi.search: the whole catalogue when the query is
 * empty, or the matches for a typed, preset-chip or keyboard search. Tapping a row opens
 * DynamicScoreActivity with that song's id, title and singer. Every search goes through load,
 * which updates the hint views, runs the request on one background thread and posts an Outcome
 * back to the UI thread for rendering. The list switches between one column and a two-column grid
 * by orientation, and the worker is stopped in onDestroy.
 */
package com.briberen.jianpu

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import com.briberen.jianpu.databinding.ActivityDynamicListBinding
import java.util.concurrent.Executors

/** 列表浏览 + 顶部输入框搜索。 */
class DynamicListActivity : AppCompatActivity() {
    private lateinit var binding: ActivityDynamicListBinding
    /**
     * One worker thread runs requests in the order load submits them, so when searches overlap,
     * the latest query's result is rendered last.
     */
    private val executor = Executors.newSingleThreadExecutor()
    private lateinit var adapter: DynamicSongAdapter
    /**
     * Passed to DynamicApi.search as the result limit; total can exceed it, and the hint text
     * reports the difference.
     */
    private val pageSize = 50

    /**
     * Carries either the search result or an error message from the worker thread to the UI
     * callback, so the when in load covers both cases.
     */
    private sealed class Outcome {
        data class Ok(val res: DynamicApi.SearchResult) : Outcome()
        data class Err(val message: String) : Outcome()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityDynamicListBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setupList()
        setupSearch()
        setupQuickChips()

        binding.back.setOnClickListener { finish() }
        // An empty query loads the whole catalogue on first open.
        load("")
    }

    private fun setupList() {
        adapter = DynamicSongAdapter { item ->
            startActivity(
                Intent(this, DynamicScoreActivity::class.java).apply {
                    putExtra(DynamicScoreActivity.EXTRA_ID, item.id)
                    putExtra(DynamicScoreActivity.EXTRA_TITLE, item.title)
                    putExtra(DynamicScoreActivity.EXTRA_SINGER, item.singer)
                },
            )
        }
        binding.list.layoutManager = LinearLayoutManager(this)
        binding.list.adapter = adapter
    }

    private fun setupSearch() {
        binding.searchButton.setOnClickListener { load(binding.input.text.toString()) }
        // The search and done keyboard actions both start a search and consume the event; other
        // actions return false so default handling still applies.
        binding.input.setOnEditorActionListener { v, actionId, _ ->
            when (actionId) {
                EditorInfo.IME_ACTION_SEARCH,
                EditorInfo.IME_ACTION_DONE,
                -> {
                    load(v.text.toString())
                    true
                }

                else -> false
            }
        }
    }

    private fun setupQuickChips() {
        val presets = listOf("茉莉花", "女儿情", "小星星", "甜蜜蜜", "娃哈哈", "康定情歌", "送别")
        presets.forEach { word ->
            val tv = TextView(this).apply {
                text = word
                textSize = 16f
                // setPadding takes pixels, so this spacing does not scale with screen density.
                setPadding(26, 14, 26, 14)
                setBackgroundResource(R.drawable.bg_chip)
                setOnClickListener {
                    // Filling the input first makes the field show the chip word being searched.
                    binding.input.setText(word)
                    load(word)
                }
            }
            val lp = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            ).apply { setMargins(0, 0, 14, 0) }
            binding.hotWords.addView(tv, lp)
        }
    }

    /** 空 query → 列出全部（按人气）；有 query → 搜索。 */
    private fun load(rawQuery: String) {
        val q = rawQuery.trim()
        // 空 query 不改动输入框。
        if (!TextUtils.isEmpty(q)) {
            // Writes back the trimmed text so the field matches the query actually sent.
            binding.input.setText(q)
        }
        hideKeyboard()
        binding.progress.visibility = View.VISIBLE
        binding.empty.visibility = View.GONE
        binding.resultHint.visibility = View.VISIBLE
        binding.resultHint.text = if (q.isEmpty()) "正在加载曲库…" else "正在找「$q」…"

        executor.execute {
            val outcome = try {
                Outcome.Ok(DynamicApi.search(q, pageSize))
            } catch (e: Exception) {
                // Any exception becomes an error outcome; a null message falls back to a generic
                // label.
                Outcome.Err(e.message ?: "未知错误")
            }
            // View updates must happen on the main thread, so rendering is posted back there.
            runOnUiThread {
                binding.progress.visibility = View.GONE
                when (outcome) {
                    is Outcome.Ok -> {
                        // Submitted even when empty, so the previous results are cleared before
                        // the empty-state text appears.
                        adapter.submit(outcome.res.items)
                        if (outcome.res.items.isEmpty()) {
                            binding.resultHint.visibility = View.GONE
                            binding.empty.visibility = View.VISIBLE
                            binding.empty.text = if (q.isEmpty()) {
                                "曲库是空的\n请先在后端跑导入脚本"
                            } else {
                                "没找到「$q」\n换个歌名或歌手再试试"
                            }
                        } else {
                            binding.empty.visibility = View.GONE
                            // With no query the hint shows the catalogue total; with a query it
                            // adds the count beyond the page, e.g. total 120 with 50 items shown
                            // gives a trailing note of 70 more.
                            binding.resultHint.text = if (q.isEmpty()) {
                                "曲库共 ${outcome.res.total} 首，按人气显示前 ${outcome.res.items.size} 首"
                            } else {
                                "「$q」找到 ${outcome.res.items.size} 首" +
                                    if (outcome.res.total > outcome.res.items.size) {
                                        "（还有 ${outcome.res.total - outcome.res.items.size} 首）"
                                    } else {
                                        ""
                                    }
                            }
                        }
                    }

                    is Outcome.Err -> {
                        binding.resultHint.visibility = View.GONE
                        binding.empty.visibility = View.VISIBLE
                        // Errors reuse the empty-state view to show the exception message with
                        // instructions for starting the server.
                        binding.empty.text = "连不上曲库\n${outcome.message}\n\n确认后端已启动：\ncd jianpu-backend && bash run-dev.sh"
                    }
                }
            }
        }
    }

    private fun hideKeyboard() {
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        imm?.hideSoftInputFromWindow(binding.input.windowToken, 0)
        // Clearing focus keeps the input from holding the cursor after a search.
        binding.input.clearFocus()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Keeps the column count in line with the new orientation without waiting for onResume.
        applyLayoutForOrientation()
    }

    /** 横屏时切换为两列 Grid，竖屏回到单列 Linear。 */
    private fun applyLayoutForOrientation() {
        val isLandscape = resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
        // A new layout manager resets the scroll position, so it is assigned only when the column
        // count has to change, not on every onResume.
        if ((binding.list.layoutManager is GridLayoutManager) == isLandscape) return
        binding.list.layoutManager = if (isLandscape) {
            GridLayoutManager(this, 2)
        } else {
            LinearLayoutManager(this)
        }
    }

    override fun onResume() {
        super.onResume()
        // Covers the first start too: setupList always installs a LinearLayoutManager, so an
        // activity opened in landscape switches to the grid here.
        applyLayoutForOrientation()
    }

    override fun onDestroy() {
        super.onDestroy()
        // shutdownNow interrupts a running request and drops any queued ones.
        executor.shutdownNow()
    }
}
