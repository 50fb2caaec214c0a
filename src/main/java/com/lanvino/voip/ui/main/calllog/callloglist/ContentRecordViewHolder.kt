/*
 * Binds a call log item that has a recording. It fills the call type icon, call info, date,
 * duration and recording info from the model's extension helpers, and wires the delete, save,
 * share and play buttons to the click handler. The holder keeps no state beyond its views. The
 * handler receives only the adapter position, so it has to resolve the item itself.
 */
package com.lanvino.voip.ui.main.calllog.callloglist

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.lanvino.common.ui.setVisible
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.calllog.CallLogContentItem
import com.lanvino.voip.ui.main.calllog.getCallDate
import com.lanvino.voip.ui.main.calllog.getCallDuration
import com.lanvino.voip.ui.main.calllog.getCallInfoText
import com.lanvino.voip.ui.main.calllog.getCallTypeIconResId
import com.lanvino.voip.ui.main.calllog.getRecordInfo

class ContentRecordViewHolder(itemView: View) : CallLogViewHolder<CallLogContentItem>(itemView) {

    /**
     * All views are looked up once, at construction. The inflated layout must contain every one of
     * these ids, or construction throws when a null is assigned to these non-null fields.
     */
    private val callTypeIcon: ImageView = itemView.findViewById(R.id.calllog_list_item_content_record_call_type_icon)
    private val callInfo: TextView = itemView.findViewById(R.id.calllog_list_item_content_record_call_info)
    private val callDuration: TextView = itemView.findViewById(R.id.calllog_list_item_content_record_call_duration)
    private val callDate: TextView = itemView.findViewById(R.id.calllog_list_item_content_record_call_date)
    private val recordInfo: TextView = itemView.findViewById(R.id.calllog_list_item_content_record_file_info)
    private val deleteButton: ImageView = itemView.findViewById(R.id.calllog_list_item_content_record_delete_button)
    private val saveButton: ImageView = itemView.findViewById(R.id.calllog_list_item_content_record_save_button)
    private val shareButton: ImageView = itemView.findViewById(R.id.calllog_list_item_content_record_share_button)
    private val playButton: ImageView = itemView.findViewById(R.id.calllog_list_item_content_record_play_button)

    override fun bind(model: CallLogContentItem, clickHandler: CallLogListClickHandler) {
        callTypeIcon.setImageResource(model.callType.getCallTypeIconResId())
        callInfo.text = model.getCallInfoText(callInfo.context)
        callDate.text = model.getCallDate(callDate.context)
        callDuration.text = model.getCallDuration(callDuration.context)
        // Visibility flags are reapplied on every bind because recycled holders keep the state of
        // the previous row.
        callDuration.setVisible(model.isCallDurationVisible)
        recordInfo.text = model.getRecordInfo(recordInfo.context)
        saveButton.setVisible(model.isSaveButtonVisible)

        // Positions are read at click time through adapterPosition rather than captured at bind,
        // so a row that has moved since binding reports its current index.
        deleteButton.setOnClickListener { clickHandler.onItemDeleteRecordButtonClicked(adapterPosition) }
        saveButton.setOnClickListener { clickHandler.onItemSaveRecordButtonClicked(adapterPosition) }
        shareButton.setOnClickListener { clickHandler.onItemShareRecordButtonClicked(adapterPosition) }
        playButton.setOnClickListener { clickHandler.onItemPlayRecordButtonClicked(adapterPosition) }
    }
}
