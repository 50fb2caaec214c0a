package com.lanvino.common.uireusable.adapters

import android.graphics.drawable.Drawable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.view.View

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.lanvino.common.R
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.coloring.Coloring
import com.lanvino.common.uiframework.lists.recycler.AbstractMultiSelectRecyclerAdapter
import com.lanvino.common.uireusable.dataprovider.ISimpleDataProvider

/**
 * Base of the person lists (contacts, friends, directory results, dialer matches). Rows use
 * [ContactViewHolder]; view type 0 is the normal row, 1 the compact row for multi-window mode.
 * Subclasses fill a row in onUpdateNeeded, with the shared colours: [brandColor] behind the
 * selected row, [mHighlightColor] (through [mForegroundColorSpan]) on the searched text, and
 * [mCheckMark] in place of the photo of a row selected in multi-selection mode.
 */
abstract class AbstractContactAdapter<T>(recyclerView: RecyclerView, dataProvider: ISimpleDataProvider<T>?) :
        AbstractMultiSelectRecyclerAdapter<T, ContactViewHolder>(dataProvider, R.layout.contact_list_item, R.layout.contact_list_item_compact) {

    protected val brandColor: Int =
            Coloring.decodeColor(BriaGraph.settings.getStr(ESetting.ColorSelection)) or OPAQUE

    protected val mHighlightColor: Int =
            Coloring.decodeColor(BriaGraph.settings.getStr(ESetting.ColorBrandDefault)) or OPAQUE

    protected val mForegroundColorSpan = ForegroundColorSpan(mHighlightColor)

    /** One buffer for the spanned texts of a bind, cleared before each use. */
    protected val mSpannableStringBuilderBuffer = SpannableStringBuilder()

    protected val mCheckMark: Drawable? = ContextCompat.getDrawable(recyclerView.context, R.drawable.contact_list_check_mark)

    override fun provideNewViewHolder(itemView: View, layoutId: Int): ContactViewHolder = ContactViewHolder(itemView)

    /** A new row shows no note until an item that has one is bound. */
    override fun onNewViewHolderReady(viewHolder: ContactViewHolder, viewType: Int) {
        viewHolder.itemAdditionalNote.visibility = View.GONE
    }

    private companion object {
        const val OPAQUE = 0xFF000000.toInt()
    }
}
