/*
 * Shows ConversationListItemData rows from a single layout in the multi-select base adapter. The
 * selection and badge colours are decoded from settings once, at construction, and made opaque.
 * Each new holder is given the badge colours once. Each update then resets the background, avatar,
 * texts and unread badge from the item at the position, so a recycled holder keeps nothing from
 * its last row. selectById turns a conversation or room id into an index for the base class's
 * selectByIndex.
 */
package com.lanvino.common.uireusable.adapters

import android.graphics.Color
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.annotation.LayoutRes

import com.lanvino.common.R
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.uiframework.coloring.Coloring
import com.lanvino.common.uiframework.lists.recycler.AbstractMultiSelectRecyclerAdapter
import com.lanvino.common.uiframework.lists.recycler.AbstractRecyclerAdapter
import com.lanvino.common.uireusable.datatypes.ConversationListItemData

/**
 * The conversation list: avatar, name, last message and its date, and the count of unread
 * messages (hidden when all are read). The selected conversation (single-selection mode, tablets)
 * is highlighted in the selection colour.
 */
class ConversationListAdapter(@LayoutRes layoutId: Int, settings: Settings) :
        AbstractMultiSelectRecyclerAdapter<ConversationListItemData, ConversationListAdapter.ViewHolder>(layoutId) {

    /**
     * Setting OPAQUE's bits gives full alpha, so 0x00RRGGBB from the setting still paints a solid
     * colour.
     */
    private val selectionColor = Coloring.decodeColor(settings.getStr(ESetting.ColorSelection)) or OPAQUE
    private val badgeColor = Coloring.decodeColor(settings.getStr(ESetting.ColorBrandDefault)) or OPAQUE

    override fun provideNewViewHolder(itemView: View, layoutId: Int) = ViewHolder(itemView)

    override fun onNewViewHolderReady(viewHolder: ViewHolder, viewType: Int) {
        // The badge looks the same on every row, so it is styled per holder here and not on each
        // bind.
        viewHolder.unreadCount.setBackgroundColor(badgeColor)
        viewHolder.unreadCount.setTextColor(Coloring.getContrastColor(badgeColor))
    }

    override fun onUpdateNeeded(viewHolder: ViewHolder, position: Int) {
        val item = dataProvider?.getItemAt(position) ?: return
        viewHolder.getContent().setBackgroundColor(
                if (isSelected(position) && selectionMode == AbstractMultiSelectRecyclerAdapter.SelectionMode.Single) selectionColor
                else Color.WHITE)
        // Falling back to the default avatar keeps a recycled holder from showing another
        // conversation's bitmap.
        val avatar = item.getAvatar()
        if (avatar != null) {
            viewHolder.avatar.setImageBitmap(avatar)
        } else {
            viewHolder.avatar.setImageResource(R.drawable.default_avatar)
        }
        viewHolder.name.text = item.displayName
        viewHolder.lastMessage.text = item.lastMessage
        viewHolder.date.text = item.lastMessageDate
        // A count of zero or less hides the badge.
        if (item.noOfUnreadMsgs > 0) {
            // Counts above the cap are shortened: 7 shows "7", 99 shows "99" and 150 shows "99+".
            viewHolder.unreadCount.text = if (item.noOfUnreadMsgs > MAX_SHOWN_UNREAD) "$MAX_SHOWN_UNREAD+" else item.noOfUnreadMsgs.toString()
            viewHolder.unreadCount.visibility = View.VISIBLE
        } else {
            viewHolder.unreadCount.visibility = View.GONE
        }
    }

    /** Selects the conversation with this id (see ConversationListItemData.makeUniqueId), if listed. */
    fun selectById(id: String) {
        val provider = dataProvider ?: return
        // A linear scan in which the first matching item wins. When nothing matches, the selection
        // stays unchanged.
        for (index in 0 until provider.itemsCount) {
            if (provider.getItemAt(index)?.uniqueIdentifier == id) {
                selectByIndex(index)
                return
            }
        }
    }

    class ViewHolder(itemView: View) : AbstractRecyclerAdapter.AbstractViewHolder(itemView) {
        val avatar: ImageView = itemView.findViewById(R.id.conversation_list_item_avatar)
        val name: TextView = itemView.findViewById(R.id.conversation_list_item_name)
        val lastMessage: TextView = itemView.findViewById(R.id.conversation_list_item_last_message)
        val date: TextView = itemView.findViewById(R.id.conversation_list_item_date)
        val unreadCount: TextView = itemView.findViewById(R.id.conversation_list_item_unread_count)
    }

    private companion object {
        const val OPAQUE = 0xFF000000.toInt()
        const val MAX_SHOWN_UNREAD = 99
    }
}
