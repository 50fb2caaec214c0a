/*
 * Base for call log row holders, each binding one item model type and routing clicks to a
 * CallLogListClickHandler.
 */
package com.lanvino.voip.ui.main.calllog.callloglist

import android.view.View

import androidx.recyclerview.widget.RecyclerView

import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.coloring.Coloring
import com.lanvino.voip.ui.main.calllog.CallLogItemModel

abstract class CallLogViewHolder<T : CallLogItemModel>(itemView: View) : RecyclerView.ViewHolder(itemView) {

    /**
     * Read from settings once per holder, at construction.
     */
    protected val brandColor: Int = Coloring.decodeColor(BriaGraph.settings.getStr(ESetting.ColorBrandDefault))

    abstract fun bind(model: T, clickHandler: CallLogListClickHandler)
}
