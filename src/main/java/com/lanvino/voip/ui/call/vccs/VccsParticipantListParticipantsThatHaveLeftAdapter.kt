/*
 * Binds the departed participants to rows of name and departure time. setItems replaces the whole
 * list and rebinds every row. Each bind either formats the departure time as a time of day in the
 * device's time format or hides the time view.
 */
package com.lanvino.voip.ui.call.vccs

import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lanvino.common.uireusable.datatypes.ParticipantListItemData
import com.lanvino.voip.R

/**
 * The conference participants who have left: each with their name and the time they left. The
 * screen hands it a new list when the participants change.
 */
class VccsParticipantListParticipantsThatHaveLeftAdapter(
    items: List<ParticipantListItemData>
) : RecyclerView.Adapter<VccsParticipantListParticipantsThatHaveLeftAdapter.ViewHolder>() {

    private var mItems: List<ParticipantListItemData> = items

    /**
     * Shows [items] instead of the current list.
     */
    fun setItems(items: List<ParticipantListItemData>) {
        mItems = items
        // This rebinds all rows, because no difference between the old and new lists is computed.
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = mItems.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.vccs_participant_left_item, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val participant = mItems[position]
        holder.name.text = participant.name
        val timeLeft = participant.timeLeft
        // A time of zero or less counts as unknown, so the time view is hidden instead of showing
        // the epoch's time of day.
        if (timeLeft > 0) {
            holder.time.text = holder.itemView.context.getString(
                R.string.tVccsParticipantLeftAt,
                DateUtils.formatDateTime(holder.itemView.context, timeLeft, DateUtils.FORMAT_SHOW_TIME)
            )
            holder.time.visibility = View.VISIBLE
        } else {
            // Holders are recycled, so without this a reused row could keep showing an earlier
            // participant's departure time.
            holder.time.visibility = View.GONE
        }
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val name: TextView = itemView.findViewById(R.id.vccs_left_item_name)
        val time: TextView = itemView.findViewById(R.id.vccs_left_item_time)
    }
}
