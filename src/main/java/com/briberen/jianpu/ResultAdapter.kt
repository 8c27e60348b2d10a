package com.briberen.jianpu

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class ResultAdapter(
    private val onClick: (ScoreSource.Item) -> Unit,
) : RecyclerView.Adapter<ResultAdapter.VH>() {

    class VH(val root: View) : RecyclerView.ViewHolder(root) {
        val title: TextView = root.findViewById(R.id.title)
        val singer: TextView = root.findViewById(R.id.singer)
        val meta: TextView = root.findViewById(R.id.meta)
        val badge: TextView = root.findViewById(R.id.badge)
    }

    private val items = mutableListOf<ScoreSource.Item>()

    /** Replaces the whole list, so each search shows only its own results. */
    fun submit(list: List<ScoreSource.Item>) {
        items.clear()
        items.addAll(list)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
        VH(LayoutInflater.from(parent.context).inflate(R.layout.item_result, parent, false))

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: VH, position: Int) {
        val item = items[position]
        holder.title.text = item.title
        holder.singer.text = item.singer
        holder.singer.visibility = if (item.singer.isBlank()) View.GONE else View.VISIBLE
        holder.meta.text = listOfNotNull(
            item.format.takeIf { it.isNotBlank() },
            item.popularity.takeIf { it.isNotBlank() }?.let { "人气 $it" },
        ).joinToString(" · ")
        holder.badge.text = item.source.displayName
        holder.root.setOnClickListener { onClick(item) }
    }
}
