/*
 * Runs one keyword search against every registered source at once, on a new thread pool with one
 * thread per source, then waits on each result in source order. The results are joined in that
 * order, merged by normalized title so the first copy of a title is kept, and then cut to the
 * limit. Per-source counts are published to a volatile field that callers can read after the call,
 * and the pool is shut down on every exit.
 */
package com.briberen.jianpu

import android.util.Log
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * 多源聚合搜索 —— 并发拉取各源结果,按 dedupKey 去重后截断。
 *
 * 排序:JianPuSource(101)在前,XiaoLuSource 在后。
 */
object SearchAggregator {

    private const val TAG = "SearchAggregator"

    /**
     * 上一次 [search] 调用时每个源实际返回的条数(源名称 → 条数);
     * 超时或异常的源记为 "(超时)" → 0。
     * 每次对非空关键词的 [search] 调用内部覆盖。
     */
    @Volatile
    var lastSearchCounts: List<Pair<String, Int>> = emptyList()
        private set

    /** 已注册的数据源列表(顺序 = 结果收集顺序)。 */
    val sources: List<ScoreSource> = listOf(
        JianPuSource.AsSource,
        XiaoLuSource
    )

    /**
     * 同步聚合搜索。会阻塞调用线程:每个源最多等待 [perSourceTimeoutMs]。
     *
     * @param keyword 关键词,空白时直接返回空列表
     * @param limit   最终返回条数上限(合并去重后再截断),默认 20
     * @param perSourceTimeoutMs 每个源的等待上限,默认 20s
     */
    fun search(
        keyword: String,
        limit: Int = 20,
        perSourceTimeoutMs: Long = 20_000
    ): List<ScoreSource.Item> {
        if (keyword.isBlank()) return emptyList()

        // maxOf keeps the pool size at least one when no sources are registered, since a fixed
        // pool cannot have zero threads.
        val pool = Executors.newFixedThreadPool(maxOf(1, sources.size))
        try {
            val tasks = sources.map { source ->
                Callable {
                    // An exception from a source becomes an empty list, so its future still
                    // completes and the source is counted with zero results.
                    try {
                        source to source.search(keyword, limit)
                    } catch (e: Exception) {
                        Log.w(TAG, "${source.displayName} 搜索失败: ${e.message}")
                        source to emptyList()
                    }
                }
            }
            val futures = tasks.map { pool.submit(it) }

            // 收集结果:按源顺序保留,同时记下每个源的返回数
            val collected = ArrayList<ScoreSource.Item>()
            val counts = ArrayList<Pair<String, Int>>()
            for (f in futures) {
                try {
                    // Each timeout starts when the loop reaches this future, so with several slow
                    // sources the total wait can add up to more than one timeout.
                    val (src, list) = f.get(perSourceTimeoutMs, TimeUnit.MILLISECONDS)
                    counts += src.displayName to list.size
                    // 只有拿到结果的源才记日志
                    if (list.isNotEmpty()) {
                        Log.i(TAG, "${src.displayName}: ${list.size} 条")
                    }
                    collected += list
                } catch (e: Exception) {
                    Log.w(TAG, "数据源超时或异常,已跳过: ${e.message}")
                    // A failed future gives no source name, so a placeholder label is recorded
                    // instead.
                    counts += "(超时)" to 0
                }
            }
            lastSearchCounts = counts
            // 去重 + 截断
            return dedup(collected).take(limit)
        } finally {
            // shutdownNow interrupts any source still running after its timeout.
            pool.shutdownNow()
        }
    }

    /**
     * 去重。
     *
     * 以 [ScoreSource.Item.dedupKey] 为键(为空白时退回 title;仍为空白的条目跳过)。
     * 同名条目先到先留;若先留的一条没有演唱者而后来的一条有,则只把演唱者并入先留的条目。
     *
     * 保持首次出现顺序(无副作用,纯函数)。
     */
    private fun dedup(items: List<ScoreSource.Item>): List<ScoreSource.Item> {
        val byName = LinkedHashMap<String, ScoreSource.Item>()
        for (item in items) {
            // For example, the title (原版) has an empty dedupKey and falls back to the full title
            // (原版).
            val key = item.dedupKey.ifBlank { item.title }
            if (key.isBlank()) continue
            val exist = byName[key]
            if (exist == null) {
                byName[key] = item
            } else if (exist.singer.isBlank() && item.singer.isNotBlank()) {
                // 同名:保留先到的条目,只补上演唱者
                byName[key] = exist.copy(singer = item.singer)
            }
        }
        // LinkedHashMap keeps insertion order, so merged entries stay in source order.
        return byName.values.toList()
    }
}
