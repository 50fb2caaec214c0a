package com.lanvino.voip.ui.main.contacts

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.lanvino.common.pushtotalk.PttChannel
import com.lanvino.voip.R
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo

/**
 * Push-to-talk channel tiles: the channel's name on a tile whose colour (and label) tells a
 * disabled channel. Tapping a channel opens it, unless it is disabled (then [toast] says so).
 * The list follows [channels] between [onStart] and the disposal of the given disposables.
 */
abstract class PttChannelTilesAdapter(
    private val openUIForChannel: (PttChannel) -> Unit,
    private val toast: (String) -> Unit
) : RecyclerView.Adapter<PttChannelTilesAdapter.ViewHolder>() {

    private var items: List<PttChannel> = emptyList()

    protected abstract val channels: Observable<List<PttChannel>>

    fun onStart(startStopDisposables: CompositeDisposable) {
        channels
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                items = it
                notifyDataSetChanged()
            }, {})
            .addTo(startStopDisposables)
    }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.ptt_channel_item, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val channel = items[position]
        holder.name.text = channel.name
        holder.disabledLabel.visibility = if (channel.disabled) View.VISIBLE else View.GONE
        holder.itemView.setBackgroundColor(
            ContextCompat.getColor(
                holder.itemView.context,
                if (channel.disabled) R.color.ptt_tile_background_disabled else R.color.ptt_tile_background
            )
        )
        holder.itemView.setOnClickListener {
            if (channel.disabled) {
                toast(it.context.getString(R.string.tPttChannelIsDisabled))
            } else {
                openUIForChannel(channel)
            }
        }
        holder.itemView.setOnLongClickListener { onChannelLongClicked(it, channel) }
    }

    /**
     * Returns whether the long press was used; by default it is not.
     */
    protected open fun onChannelLongClicked(tile: View, channel: PttChannel): Boolean = false

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val name: TextView = itemView.findViewById(R.id.ptt_channel_id)
        val disabledLabel: TextView = itemView.findViewById(R.id.ptt_channel_label)
    }
}
