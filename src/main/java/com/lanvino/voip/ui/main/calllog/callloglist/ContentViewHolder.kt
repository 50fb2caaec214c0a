/*
 * Binds a plain call log row without recording controls. It chooses the displayed name, the date
 * color, and whether the duration and forwarding details show, and it registers no click
 * listeners.
 */
package com.lanvino.voip.ui.main.calllog.callloglist

import android.graphics.Color
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.lanvino.common.ui.setVisible
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.calllog.CallLogContentItem
import com.lanvino.voip.ui.main.calllog.getCallDate
import com.lanvino.voip.ui.main.calllog.getCallDuration
import com.lanvino.voip.ui.main.calllog.getCallForwardedInfo
import com.lanvino.voip.ui.main.calllog.getCallInfoText
import com.lanvino.voip.ui.main.calllog.getCallTypeIconResId

class ContentViewHolder(itemView: View) : CallLogViewHolder<CallLogContentItem>(itemView) {

    private val callTypeIcon: ImageView = itemView.findViewById(R.id.calllog_list_item_content_call_type_icon)
    private val callInfo: TextView = itemView.findViewById(R.id.calllog_list_item_content_call_info)
    private val callDuration: TextView = itemView.findViewById(R.id.calllog_list_item_content_call_duration)
    private val callDate: TextView = itemView.findViewById(R.id.calllog_list_item_content_call_date)
    private val callForwardedInfo: TextView = itemView.findViewById(R.id.calllog_list_item_content_call_forwarded_info)

    override fun bind(model: CallLogContentItem, clickHandler: CallLogListClickHandler) {
        callTypeIcon.setImageResource(model.callType.getCallTypeIconResId())
        // Push-to-talk rows show the remote name directly when one is set. An empty name, or any
        // non-PTT row, falls back to the formatted call info text.
        callInfo.text = if (model.isPttItem && model.remoteName.isNotEmpty()) model.remoteName
        else model.getCallInfoText(callInfo.context)
        callDate.text = model.getCallDate(callDate.context)
        // Flagged dates turn red and others use gray600. The color is reset on each bind because
        // recycled holders keep the prior color.
        callDate.setTextColor(if (model.isCallDateColored) Color.RED else callDate.resources.getColor(R.color.gray600))
        callDuration.text = model.getCallDuration(callDuration.context)
        callDuration.setVisible(model.isCallDurationVisible)
        callForwardedInfo.text = model.getCallForwardedInfo(callForwardedInfo.context)
        // Text and visibility are both reapplied on each bind, which clears any forwarding info
        // left from a previously bound row.
        callForwardedInfo.setVisible(model.isCallForwardedInfoVisible)
    }
}
