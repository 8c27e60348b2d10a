package com.briberen.jianpu

/**
 * 简谱数据源抽象 —— 把"搜索 / 渲染类型"统一成一个接口。
 *
 * 搜索结果统一成 [Item];渲染能力由 [renderType] 标明。
 */
interface ScoreSource {

    /** UI 展示用名称 */
    val displayName: String

    /** 渲染能力:IMAGE / PLAYER */
    val renderType: RenderType

    /**
     * 关键词搜索。
     *
     * @param keyword 搜索关键词
     * @param maxResults 至多返回几条;默认 20
     */
    fun search(keyword: String, maxResults: Int = 20): List<Item>

    /**
     * 统一搜索条目。
     *
     * @property source 来源数据源引用
     * @property key    数据源内唯一标识
     * @property title  歌曲名
     * @property singer 演唱者(可能空串)
     * @property format 格式标记
     * @property popularity 人气/热度文本,可能为空
     * @property extra  数据源自由字段,用 String 承载避免暴露类型
     */
    data class Item(
        val source: ScoreSource,
        val key: String,
        val title: String,
        val singer: String,
        val format: String,
        val popularity: String = "",
        val extra: String = ""
    ) {
        /**
         * 跨源统一去重用的 key。
         *
         * 归一化规则:去掉标题中所有用半角 `()` 或全角 `（）` 包住的片段,
         * 再去掉半角/全角空格并 trim,例如 `梨花(123)` → `梨花`、`梨花开(原版)(冚)` → `梨花开`。
         */
        val dedupKey: String
            get() {
                // The class excludes both closing parens, so a nested pair like 梨(a(b)c) only
                // loses 梨(a(b), leaving c) behind. An unclosed ( stays in the title.
                val stripped = Regex("[(（][^)）]*[)）]").replace(title, "")
                // Half-width and full-width spaces are removed everywhere, not only at the ends,
                // so 梨 花 and 梨花 get the same key.
                return stripped.replace(" ", "").replace("　", "").trim()
            }
    }

    /**
     * 渲染能力类型。
     */
    enum class RenderType { IMAGE, PLAYER }
}
