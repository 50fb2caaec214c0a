/*
 * Binds one call log group entry to a card row, choosing which avatar, call-type icons, info
 * lines, presence, record marker and call button to show from the group's expanded state, type and
 * conference flag. The single bind method sets every view on each pass, resetting images and
 * visibility, because a holder may be bound to different rows over time. Click and context-menu
 * listeners are re-attached on each bind and read adapterPosition only when the event fires.
 */
package com.lanvino.voip.ui.main.calllog.callloglist

import android.graphics.Color
import android.view.ContextMenu
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.cardview.widget.CardView

import com.lanvino.common.ui.onClick
import com.lanvino.common.ui.setVisible
import com.lanvino.common.util.kotlin.setInvisible
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.calllog.CallLogGroupItem
import com.lanvino.voip.ui.main.calllog.GroupType.DEFAULT
import com.lanvino.voip.ui.main.calllog.GroupType.PTT_ONE_TO_MANY
import com.lanvino.voip.ui.main.calllog.GroupType.PTT_ONE_TO_ONE
import com.lanvino.voip.ui.main.calllog.getCallTypeIconResId
import com.lanvino.voip.ui.main.calllog.getLocalNumberInfo
import com.lanvino.voip.ui.main.calllog.getNumberForContacts
import com.lanvino.voip.ui.main.calllog.numberTypeAndDate
import com.lanvino.voip.ui.main.calllog.getPresenceResId
import com.lanvino.voip.ui.main.calllog.isAnonymous
import com.lanvino.voip.ui.main.calllog.isConference
import com.lanvino.voip.ui.main.calllog.isVoiceMail

import de.hdodenhof.circleimageview.CircleImageView

/**
 * When menuListener is null, the long-press menu gets no items; its return value is ignored.
 */
class GroupViewHolder(
    itemView: View,
    private val menuListener: ((ContextMenu, View, ContextMenu.ContextMenuInfo?, pos: Int) -> Any)?
) : CallLogViewHolder<CallLogGroupItem>(
    itemView
) {
    private val cardView: CardView = itemView.findViewById(R.id.calllog_list_item_group_card)
    private val contactPhotoCircle: CircleImageView = itemView.findViewById(R.id.calllog_list_item_group_contact_photo_circle)
    private val contactPhotoSquare: ImageView = itemView.findViewById(R.id.calllog_list_item_group_contact_photo_square)
    private val contactPresence: ImageView = itemView.findViewById(R.id.calllog_list_item_group_contact_presence)
    private val recordIndicator: ImageView = itemView.findViewById(R.id.calllog_list_item_group_record_indicator)
    private val displayName: TextView = itemView.findViewById(R.id.calllog_list_item_group_display_name)
    private val callTypeIcons: LinearLayout = itemView.findViewById(R.id.calllog_list_item_group_call_type_icons)
    private val callInfo: TextView = itemView.findViewById(R.id.calllog_list_item_group_call_info)
    private val callButton: ImageView = itemView.findViewById(R.id.calllog_list_item_group_call_button)
    private val callAccount: TextView = itemView
        .findViewById(R.id.calllog_list_item_content_call_account)

    override fun bind(model: CallLogGroupItem, clickHandler: CallLogListClickHandler) {
        // Selected groups take brandColor; all others are reset to white so a rebound card doesn't
        // keep an earlier highlight.
        cardView.setCardBackgroundColor(if (model.isSelected) brandColor else Color.WHITE)

        displayName.text = model.displayName

        callTypeIcons.apply {
            // Icons are added dynamically, so without clearing them a rebind would append to the
            // previous row's icons.
            removeAllViews()

            when (model.isExpanded) {
                true -> setVisible(false)
                else -> {
                    setVisible(true)

                    // At most four icons are shown, matching the four ids getIconId maps; with
                    // five call types, the first four get callTypeIcon1 to callTypeIcon4. Margins
                    // are set after addView because the view has no layout params until the
                    // LinearLayout assigns them.
                    model.callTypes.take(4).forEachIndexed { index, it ->
                        ImageView(context).apply {
                            setImageResource(it.getCallTypeIconResId())
                            id = getIconId(index + 1)
                        }.also {
                            addView(it)

                            (it.layoutParams as LinearLayout.LayoutParams).setMargins(
                                0,
                                0,
                                context.resources.getDimensionPixelSize(R.dimen.spacing_micro),
                                0
                            )
                        }
                    }
                }
            }
        }

        callInfo.apply {
            if (model.isExpanded) {
                setText(model.getLocalNumberInfo())
                // && binds tighter than ||, so this is contactId non-empty OR (name before "@"
                // differs from the number AND not a conference). With no contactId, a displayName
                // of "1001@host" and a number of "1001", the line is hidden.
                setVisible(
                    model.contactId.isNotEmpty() || model.displayName.substringBefore("@") != model
                        .getNumberForContacts() && !model.isConference()
                )
            } else {
                // When collapsed, the number type and date are always shown.
                text = model.numberTypeAndDate
                setVisible(true)
            }
        }

        contactPhotoCircle.apply {
            // This condition is the exact complement of the square photo's, so only one of the two
            // photos is visible at a time.
            setVisible(!model.isConference() && model.type == DEFAULT)

            when {
                // The conference check comes first, so a conference never shows a contact photo
                // even if one is set.
                model.isConference() -> setImageDrawable(null)
                model.contactPhoto != null -> setImageBitmap(model.contactPhoto)
                model.isVoiceMail() -> setImageResource(R.drawable.ic_voice_mail)
                else -> setImageResource(R.drawable.default_avatar)
            }
        }

        contactPhotoSquare.apply {
            setVisible(model.isConference() || model.type != DEFAULT)

            when (model.type) {
                DEFAULT -> when {
                    model.isConference() && !model.hostedCollab -> {
                        setImageResource(R.drawable.ic_calllog_conference)
                        // The tag mirrors the drawable resource set on the square photo, and is
                        // null when no drawable is set.
                        tag = R.drawable.ic_calllog_conference
                    }
                    model.isConference() && model.hostedCollab -> {
                        setImageResource(R.drawable.ic_calllog_hosted_conference)
                        tag = R.drawable.ic_calllog_hosted_conference
                    }
                    else -> {
                        setImageDrawable(null)
                        tag = null
                    }

                }
                PTT_ONE_TO_MANY -> {
                    setImageResource(R.drawable.ic_ptt_call_history_channel)
                    tag = R.drawable.ic_ptt_call_history_channel
                }
                PTT_ONE_TO_ONE -> {
                    setImageResource(R.drawable.ic_ptt_call_history_1_1)
                    tag = R.drawable.ic_ptt_call_history_1_1
                }
            }
        }

        contactPresence.apply {
            model.getPresenceResId().also {
                setImageResource(it)
                // A resource id of 0 means no presence, and the dot is hidden.
                if (it != 0) setVisible(true) else setInvisible()
            }
        }

        recordIndicator.apply {
            // The marker is shown if any call in the group has isRecordInfoVisible set.
            model.items.find {
                it.isRecordInfoVisible
            }?.also { setVisible(true) } ?: setInvisible()
        }

        callButton.apply {
            when {
                // Anonymous groups never get a call button, whatever isCallButtonVisible says.
                model.isAnonymous() -> setInvisible()
                else -> {
                    when (model.type) {
                        // Only DEFAULT groups use the regular call icon; both PTT types use the
                        // PTT button.
                        DEFAULT -> setImageResource(R.drawable.btn_call_small)
                        else -> setImageResource(R.drawable.ic_ptt_call_button_24)
                    }
                    setVisible(model.isCallButtonVisible)
                }
            }
        }

        // This line swaps roles with callInfo: expanded shows the account name, collapsed shows
        // the local number info under the same visibility rule.
        callAccount.apply {
            when (model.isExpanded) {
                true -> apply {
                    setText(model.accountName)
                    setVisible(!model.isConference())
                }
                else -> apply {
                    text = model.getLocalNumberInfo()
                    setVisible(
                        model.contactId.isNotEmpty() || model.displayName.substringBefore("@") != model
                            .getNumberForContacts() && !model.isConference()
                    )
                }
            }
        }

        cardView.apply {
            // Setting a listener replaces the one from the previous bind, so a rebound card never
            // reports an old row.
            setOnCreateContextMenuListener { menu, v, menuInfo ->
                menuListener?.invoke(menu, v, menuInfo, adapterPosition)
            }

            // adapterPosition may be RecyclerView.NO_POSITION (-1) while the item is being
            // removed, and handlers receive it unchanged.
            setOnClickListener { clickHandler.onGroupClicked(adapterPosition) }
        }

        contactPhotoCircle.setOnClickListener {
            clickHandler.onContactButtonClicked(
                adapterPosition
            )
        }

        callButton.onClick { clickHandler.onCallButtonClicked(adapterPosition) }
    }

    /**
     * The index is 1-based; the -1 branch is never reached from bind, since take(4) gives indices
     * 1 to 4.
     */
    private fun getIconId(index: Int) = when (index) {
        1 -> R.id.callTypeIcon1
        2 -> R.id.callTypeIcon2
        3 -> R.id.callTypeIcon3
        4 -> R.id.callTypeIcon4
        else -> -1
    }
}
