/*
 * Binds DynamicApi.SongBrief items to list rows, replacing the whole list on each submit and
 * reporting row taps to the onClick callback supplied by the owning screen.
 */
package com.briberen.jianpu

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.briberen.jianpu.databinding.ItemDynamicSongBinding

class DynamicSongAdapter(
    private val onClick: (DynamicApi.SongBrief) -> Unit,
) : RecyclerView.Adapter<DynamicSongAdapter.VH>() {

    class VH(val binding: ItemDynamicSongBinding) : RecyclerView.ViewHolder(binding.root)

    private val items = mutableListOf<DynamicApi.SongBrief>()

    /**
     * Replaces rather than appends, then redraws every row.
     */
    fun submit(list: List<DynamicApi.SongBrief>) {
        items.clear()
        items.addAll(list)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val binding = ItemDynamicSongBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return VH(binding)
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: VH, position: Int) {
        val item = items[position]
        val b = holder.binding
        b.title.text = item.title
        b.singer.text = item.singer
        // For barCount 32, noteCount 120, keySignature C, bpm 0, difficulty 2 and popularity 0,
        // this gives "32 小节 · 120 音符 · 1=C · 简单"; zero bpm, zero popularity and unknown difficulty
        // are left out.
        b.meta.text = buildString {
            append("${item.barCount} 小节 · ${item.noteCount} 音符")
            append(" · 1=${item.keySignature}")
            if (item.bpm > 0) append(" · ${item.bpm} BPM")
            difficultyLabel(item.difficulty)?.let { append(" · $it") }
            if (item.popularity > 0) append(" · 人气 ${item.popularity}")
        }
        // A difficulty outside 1 to 5 shows the generic label instead.
        b.badge.text = difficultyLabel(item.difficulty) ?: "简谱"
        // Reset on each bind so a recycled row opens the item now bound to it.
        b.root.setOnClickListener { onClick(item) }
    }

    private fun difficultyLabel(d: Int): String? = when (d) {
        1 -> "入门"
        2 -> "简单"
        3 -> "中等"
        4 -> "较难"
        5 -> "难"
        else -> null
    }
}
