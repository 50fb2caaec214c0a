/*
 * Shows a chat conversation's messages in a RecyclerView. The data provider's stream is debounced,
 * diffed against a snapshot of the current list on a background thread, and applied on the main
 * thread. Each update also works out where to scroll and whether to show the "more messages"
 * indicator. Binding picks one of several layouts per message type, or search layouts while a
 * filter is active. Names and avatars come from the participant matcher, local contacts or
 * buddies. Link previews are fetched asynchronously and merged back by message id. Clicks and
 * selection are forwarded to the screen callback.
 */
package com.lanvino.common.controller.im.adapter

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.PorterDuff
import android.net.Uri
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.util.Patterns
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnticipateInterpolator
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.annotation.IntDef
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListUpdateCallback
import androidx.recyclerview.widget.RecyclerView
import com.lanvino.common.R
import com.lanvino.common.controller.ClientConfig
import com.lanvino.common.controller.collaboration.CollaborationController
import com.lanvino.common.controller.collaboration.utils.matcher.MatcherKey
import com.lanvino.common.controller.collaboration.utils.matcher.OnParticipantMatchedListener
import com.lanvino.common.controller.collaboration.utils.matcher.ParticipantMatch
import com.lanvino.common.controller.collaboration.utils.matcher.ParticipantMatcher
import com.lanvino.common.controller.contacts.buddy.Buddy
import com.lanvino.common.controller.contacts.buddy.XmppBuddy
import com.lanvino.common.controller.contacts.local.Contact
import com.lanvino.common.controller.im.BuddyKeyUtils
import com.lanvino.common.controller.im.ImpsUtils
import com.lanvino.common.controller.im.articles.ArticleExtractor
import com.lanvino.common.controller.im.articles.ArticleResult
import com.lanvino.common.controller.im.articles.OnArticleExtractedListener
import com.lanvino.common.controller.im.dataprovider.InstantMessageDataProvider
import com.lanvino.common.controller.im.dataprovider.InstantMessageDiffUtils
import com.lanvino.common.controller.im.storiodb.entities.getIconByFileType
import com.lanvino.common.controller.im.storiodb.entities.getStatusBottomText
import com.lanvino.common.controller.im.storiodb.entities.statusDescription
import com.lanvino.common.controller.im.storiodb.entities.getStatusIcon
import com.lanvino.common.controller.im.storiodb.entities.getStatusText
import com.lanvino.common.controller.im.storiodb.entities.isAcceptDeclineVisible
import com.lanvino.common.controller.im.storiodb.entities.isBottomStatusVisible
import com.lanvino.common.controller.im.storiodb.entities.isFileTransferUnread
import com.lanvino.common.controller.im.storiodb.entities.isImageTransfer
import com.lanvino.common.controller.im.storiodb.entities.isInProgress
import com.lanvino.common.controller.im.storiodb.entities.isIncomingReceived
import com.lanvino.common.controller.im.storiodb.entities.isOutgoingFailToSend
import com.lanvino.common.controller.im.storiodb.entities.isOutgoingFT
import com.lanvino.common.controller.im.storiodb.entities.isProgressBarVisible
import com.lanvino.common.controller.im.storiodb.entities.isRejected
import com.lanvino.common.controller.im.storiodb.entities.isStatusIconVisible
import com.lanvino.common.controller.im.storiodb.entities.isStatusTextVisible
import com.lanvino.common.controller.im.storiodb.entities.isTimeVisible
import com.lanvino.common.controller.im.storiodb.entities.isTransfer
import com.lanvino.common.controller.im.storiodb.entities.isTransferActionInfoVisible
import com.lanvino.common.controller.im.util.ImHelper
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.modules.glide.GlideApp
import com.lanvino.common.ui.Avatar
import com.lanvino.common.ui.loadAvatar
import com.lanvino.common.ui.setVisible
import com.lanvino.common.ui.util.SearchQueryColorizer
import com.lanvino.common.uiframework.lists.recycler.IOnRecyclerViewItemEventsListener
import com.lanvino.common.uiframework.lists.recycler.inflateForRecycler
import com.lanvino.common.uireusable.adapters.getSafeAdapterPosition
import com.lanvino.common.uireusable.datatypes.MessageListItemData
import com.lanvino.common.util.AndroidUtils
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.EmoticonUtils
import com.lanvino.common.util.LinkifyUtils
import com.lanvino.common.util.Log
import com.lanvino.common.util.SipAddressUtils
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.request.RequestOptions
import io.reactivex.Observable
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit

/**
 * Registers itself as the matcher's and the article extractor's listener, and subscribes to the
 * provider as soon as it is constructed. `cleanup` must be called to dispose the subscription and
 * detach from the extractor. `context` is cast to Activity when image transfers are loaded, so it
 * must be one.
 */
class InstantMessageListAdapter(private val context: Context,
                                private val glideBuilder: RequestBuilder<Bitmap>,
                                private val glideOptions: RequestOptions,
                                private var matcher: ParticipantMatcher,
                                private val eventsListener: IOnRecyclerViewItemEventsListener?,
                                private var messageDataProvider: InstantMessageDataProvider,
                                internal val screenCallback : IInstantMessageListAdapterCallback,
                                private val imListAdapterMentionsHelper: ImListAdapterMentionsHelper,
                                private val articleExtractor: ArticleExtractor,
                                private val findContactByNumber: (String?) -> Contact?,
                                private val collaborationController: CollaborationController) : RecyclerView.Adapter<InstantMessageListAdapter.InstantMessageViewHolder>(), OnParticipantMatchedListener, OnArticleExtractedListener {

    /**
     * Read on every list update to pick the outgoing bubble colour: true gives blue, false gives
     * gray.
     */
    var isHardwired: Boolean = false
    /**
     * Recomputed from `isHardwired` in each `onNext`. It selects both the outgoing bubble drawable
     * and the colour of mention spans in outgoing text.
     */
    @OutgoingBubbleColor
    private var outgoingBubbleColor: Int = 0
    /**
     * Own identity shown on outgoing rows in search results. When null, the name falls back to the
     * literal "Me" and no avatar is set.
     */
    var selfInfo: Buddy? = null

    /**
     * Handle of the provider subscription. It is disposed before resubscribing and in `cleanup`.
     */
    private var sourceDisp: Disposable? = null
    /**
     * First and last visible adapter positions as last reported by the screen. Null until
     * `setCurrentVisibleMessages` runs. While it is null, the "somewhere up" and "unread below"
     * checks both yield false.
     */
    private var visibleRange: Pair<Int, Int>? = null
    /**
     * Current rows in adapter order. Reads and writes go under `lock` because the background diff
     * copies it and article results modify its items.
     */
    internal var list = ArrayList<MessageListItemData>()
    /**
     * Account part of the XMPP buddy key used to look up buddies for incoming rows outside SIP and
     * SMS conversations.
     */
    var accountId = ""
    
    /**
     * Highlights the current filter text inside search-result message views, using the brand tint
     * colour.
     */
    private val mContactsSearchQueryColorizer = SearchQueryColorizer(BriaGraph.brandColors().colorBrandTint)
    
    /**
     * When false, no article extraction is started and article containers stay hidden on bind.
     */
    private var parseHyperlinks = true
  
    /**
     * Guards `list` across the computation thread (snapshot for the diff) and the main thread
     * (replacement, reads, article merges).
     */
    private val lock = Any()

    /**
     * Filter text that the last applied update was built with. A mismatch in `onNext` switches to
     * a full redraw instead of the diff.
     */
    private var previousFilter = ""
    /**
     * Offset added to every view type while a filter is active, so search-mode holders are never
     * reused for normal-mode rows. A divider in search mode arrives as 20 plus the divider
     * constant.
     */
    private val BIG_ENOUGHT_TYPE_ID = 20

    /**
     * Id of the message to flash once after a filter change. -1 means none, and it is reset to -1
     * after the first bind that shows it.
     */
    private var markedIm: Long = -1

    /**
     * Listeners are attached before subscribing, so results that arrive early already reach this
     * adapter.
     */
    init {
        matcher.setListener(this)
        articleExtractor.listener = this
        subscribeOnProvide()
    }

    /**
     * Connects the provider's list stream to the adapter. Data and control flow through these
     * stages in order: debounce for 111 ms, build an immutable copy and its DiffUtil result on the
     * computation scheduler, switch to the main thread, then apply. On error the chain is
     * resubscribed up to three times before `onError` runs. Calling it again replaces the previous
     * subscription.
     */
    private fun subscribeOnProvide() {
        with(messageDataProvider) {
            // Drops an earlier subscription so two streams never write into `list` at once.
            sourceDisp?.dispose()
            // The diff compares a locked snapshot of `list` taken at map time with the new copy.
            // Only the last emission within each 111 ms window is diffed, so bursts of provider
            // changes produce one update.
            source().toObservable()
                    .debounce(111, TimeUnit.MILLISECONDS,Schedulers.computation())
                    .observeOn(Schedulers.computation())
                    .map { newList ->
                        newList.toList().let { copy ->
                            Pair(copy, DiffUtil.calculateDiff(InstantMessageDiffUtils(synchronized(lock) { ArrayList(list) }, copy)))
                        }
                    }
                    .observeOn(AndroidSchedulers.mainThread())
                    .retry(3)
                    .subscribe(object : Observer<Pair<List<MessageListItemData>, DiffUtil.DiffResult>> {
                        // Stores the handle here, since `subscribe` with an Observer returns no
                        // Disposable.
                        override fun onSubscribe(d: Disposable) {
                            sourceDisp = d
                        }

                        // Runs on the main thread. It computes scroll hints from the old list, the
                        // new list and `visibleRange` before `list` is replaced, because every
                        // check below compares old against new.
                        override fun onNext(pair: Pair<List<MessageListItemData>, DiffUtil.DiffResult>) {
                            synchronized(lock) {
                                Log.d(TAG, "onNext: message list size " + pair.first.size)
                                val newList = pair.first
                                val isMessageArrived = isMessageArrived(list,newList)
                                val firstUnreadIndexOrNull = getIndexOfFirstUnreadMessageOrNull(newList)
                                val hasUnreadIndex = firstUnreadIndexOrNull != null
                                // True only when there is an unread row and some row from the last
                                // visible position to the end is unread.
                                val unreadMessagesWasLower = hasUnreadIndex && hasMoreUnreadMessagesBellow(newList)
                                val isDifferentConversation = isDifferentConversation(list,newList)

                                // Scroll to the bottom when a different conversation opened with
                                // nothing unread. Also scroll down in the same conversation when a
                                // newer last message arrived and either the user is near the
                                // bottom or the newest message is outgoing.
                                val needScrollDown = (isDifferentConversation && !hasUnreadIndex) || (!isDifferentConversation && isMessageArrived && (!isSomewhereUp() || isLastMessageOutgoing(newList)))
                                // Scroll up only if not scrolling down, and either unread rows lie
                                // below while the user is near the bottom, or older messages were
                                // prepended (the first item's time went back).
                                val needScrollUp = !needScrollDown && ((unreadMessagesWasLower && !isSomewhereUp()) || shouldScrollUpOneMessage(list, newList))

                                // `list` must hold the new rows before notifications are
                                // dispatched, because RecyclerView reads `getItemCount` and binds
                                // positions from it during those calls.
                                list.clear()
                                list.addAll(newList)
                                // always use blue for hardwired
                                outgoingBubbleColor = if (isHardwired) BUBBLE_COLOR_BLUE else BUBBLE_COLOR_GRAY
                                // Starts link-preview work only for rows never checked before.
                                // `parseArticle` sets the flag, so each item object is examined
                                // once.
                                if (parseHyperlinks) list.filter { !it.checkedForArticle }.forEach { parseArticle(it) }

                                val dataPositionToScroll: Int?
                                if (previousFilter != filter.toString()) {
                                    // Filter text changed since the last update. The computed diff
                                    // was made against rows from the old filter, so it is
                                    // discarded and everything is redrawn. View types also shift
                                    // by the offset when the filter moves between blank and
                                    // non-blank.
                                    Log.d(TAG, "Apply filter - old: " + ImpsUtils.privateStringToLogFormat(previousFilter) + " new: " + ImpsUtils.privateStringToLogFormat(filter.toString()))
                                    previousFilter = filter.toString()
                                    notifyDataSetChanged()
                                    // If the screen has a selected message, remembers its id so
                                    // its row flashes on the next bind, and asks the screen to
                                    // position at it. The position is -1 if the id is no longer in
                                    // the list.
                                    if (screenCallback.isMessageSelected()) {
                                        markedIm = screenCallback.getMessageSelectedId()
                                        screenCallback.listUpdated(getMessagePositionById(screenCallback.getMessageSelectedId()))
                                    } else
                                        screenCallback.listUpdated()
                                } else {
                                    // Applies the precomputed diff as granular
                                    // insert/remove/move/change notifications through
                                    // `updateCallBack`.
                                    pair.second.dispatchUpdatesTo(updateCallBack)
                                    // Down targets the last index, for example 29 in a 30-row
                                    // list. Up targets the row before the first unread one, for
                                    // example first unread at 12 gives 11, or 0 when nothing is
                                    // unread. Null leaves the scroll position alone.
                                    dataPositionToScroll = when {
                                        needScrollDown -> list.size - 1
                                        needScrollUp -> if (firstUnreadIndexOrNull == null) 0 else firstUnreadIndexOrNull - 1
                                        else -> null
                                    }
                                    // Shows the "more messages" indicator only when unread rows
                                    // lie below and no jump to the bottom is planned. Skipped
                                    // until the screen has reported a visible range.
                                    if (visibleRange != null) screenCallback.setMoreMessagesVisibility(unreadMessagesWasLower && !needScrollDown)
                                    Log.d(TAG, "List updated on position: $dataPositionToScroll")
                                    screenCallback.listUpdated(dataPositionToScroll)
                                }
                            }
                        }

                        // Reached only after the three retries are exhausted. Reports the error
                        // through CrashInDebug, and no further updates arrive afterwards.
                        override fun onError(e: Throwable) {
                            with(e) {
                                CrashInDebug.with(TAG, this)
                            }
                        }

                        override fun onComplete() {
                            Log.d(TAG, "onComplete:")
                        }
                    })
        }
    }

    /**
     * True when the first rows appear, or when the newest row's time is later than before. Edits
     * or deletions that keep the last time unchanged do not count as an arrival.
     */
    private fun isMessageArrived(oldList: List<MessageListItemData>, newList: List<MessageListItemData>): Boolean =
            (oldList.isEmpty() && newList.isNotEmpty()) || (oldList.isNotEmpty() && newList.isNotEmpty() && oldList.last().time < newList.last().time)

    /**
     * An empty old or new list counts as a different conversation, as does a change of the last
     * row's conversation id. This makes the first load scroll to the bottom when nothing is
     * unread.
     */
    private fun isDifferentConversation(oldList: List<MessageListItemData>, newList: List<MessageListItemData>): Boolean = 
            oldList.isEmpty() || newList.isEmpty() || oldList.last().conversationId != newList.last().conversationId

    /**
     * "Near the bottom" means the last visible index is within the final three rows. With 50 rows,
     * a last visible index of 46 is somewhere up (46 < 47), while 47 is not. An unknown index (-1)
     * or no range yields false.
     */
    private fun isSomewhereUp() = visibleRange?.let { (first, last) ->
        last != -1 && last < list.size - 3
    } ?: false

    /**
     * A first appearance of rows, or an earlier first timestamp, means history was added above.
     * The first row's time moving back is what distinguishes loaded-older-messages from new
     * arrivals.
     */
    private fun shouldScrollUpOneMessage(oldList: List<MessageListItemData>, newList: List<MessageListItemData>): Boolean =
            (oldList.isEmpty() && newList.isNotEmpty()) || (oldList.isNotEmpty() && newList.isNotEmpty() && oldList.first().time > newList.first().time)

    /**
     * Scans the new list from the last visible index to its end, inclusive of the visible row.
     * Transfers count as unread by their own file-transfer unread state, and other rows by
     * `isRead`. Returns false when the last visible row is already the final one or the index is
     * unknown.
     */
    private fun hasMoreUnreadMessagesBellow(newList: List<MessageListItemData>) = visibleRange?.let { (first, last) ->
        if (last == -1 || last >= newList.size - 1)
            return@let false

        (last..(newList.size - 1)).map {
            newList[it]
        }.any {
            if (it.isTransfer) it.isFileTransferUnread() else !it.isRead
        }
    } ?: false

    /**
     * Returns the position of the first unread row, using the same unread rule as the scan below
     * the viewport. Null when every row is read.
     */
    private fun getIndexOfFirstUnreadMessageOrNull(newList: List<MessageListItemData>): Int? {
        val m = newList.firstOrNull { 
            if (it.isTransfer) it.isFileTransferUnread() else !it.isRead
        } ?: return null

        return newList.indexOf(m)
    }

    /**
     * For transfers the outgoing direction comes from the transfer flag, otherwise from
     * `isOutgoing`. An empty list is treated as not outgoing.
     */
    private fun isLastMessageOutgoing(newList: List<MessageListItemData>) = 
        if (newList.isEmpty()) false else with(newList.last()) { if (isTransfer) this.isOutgoingFT else isOutgoing }
    
    /**
     * Bridges DiffUtil results to adapter notifications. The change payload is logged but not
     * passed on, so changed rows rebind fully.
     */
    val updateCallBack: ListUpdateCallback = object : ListUpdateCallback {
        override fun onChanged(position: Int, count: Int, payload: Any?) {
            Log.d(TAG, "notifyItemRangeChanged(pos:$position, count $count, payload $payload)")
            notifyItemRangeChanged(position, count)
        }

        override fun onMoved(fromPosition: Int, toPosition: Int) {
            Log.d(TAG, "notifyItemMoved(fromPosition:$fromPosition, toPosition $toPosition)")
            notifyItemMoved(fromPosition, toPosition)
        }

        override fun onInserted(position: Int, count: Int) {
            Log.d(TAG, "notifyItemRangeInserted(pos:$position, count $count)")
            notifyItemRangeInserted(position, count)
        }

        override fun onRemoved(position: Int, count: Int) {
            Log.d(TAG, "notifyItemRangeRemoved(pos:$position, count $count)")
            notifyItemRangeRemoved(position, count)
        }
    }

    /**
     * The layout follows the view type. In search mode every row except dividers uses the search
     * layout, since search types carry the offset. Unknown normal types fall back to the incoming
     * layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): InstantMessageViewHolder {
        val res = when {
            // Unread bars in search mode land in the search layout here, yet they are bound as
            // plain text, which works because that layout has a message view.
            filter.isNotBlank() -> if (viewType == BIG_ENOUGHT_TYPE_ID + MessageListItemData.MESSAGE_TYPE_DIVIDER) R.layout.im_message_item_date else R.layout.im_message_item_search
            else -> when (viewType) {
                MessageListItemData.MESSAGE_TYPE_INCOMING -> R.layout.im_message_item_left_group
                MessageListItemData.MESSAGE_TYPE_OUTGOING -> R.layout.im_message_item_right_group
                MessageListItemData.MESSAGE_TYPE_LOCAL -> R.layout.im_message_item_local
                MessageListItemData.MESSAGE_TYPE_COMPOSING -> R.layout.im_message_item_composing
                MessageListItemData.MESSAGE_TYPE_DIVIDER -> R.layout.im_message_item_date
                MessageListItemData.MESSAGE_TYPE_INCOMING_FILE_TRANSFER -> R.layout.im_message_item_transfer_file_left
                MessageListItemData.MESSAGE_TYPE_OUTGOING_FILE_TRANSFER -> R.layout.im_message_item_transfer_file_right
                MessageListItemData.MESSAGE_TYPE_INCOMING_IMAGE_TRANSFER -> R.layout.im_message_item_transfer_image_left
                MessageListItemData.MESSAGE_TYPE_OUTGOING_IMAGE_TRANSFER -> R.layout.im_message_item_transfer_image_right
                MessageListItemData.MESSAGE_TYPE_ROOM_INVITATION -> R.layout.im_message_item_room_invite
                MessageListItemData.MESSAGE_TYPE_GROUP_CHAT_HEADER -> R.layout.im_message_item_local
                MessageListItemData.MESSAGE_TYPE_UNREAD_BAR -> R.layout.im_message_item_unread_bar
                else -> R.layout.im_message_item_left_group
            }
        }

        val view = inflateForRecycler(parent, res)
        val vh = InstantMessageViewHolder(view)
        // Row-level click and long-click go to the events listener only outside search. In search,
        // `updateSearchedMessage` installs its own row click. The NO_POSITION check drops clicks
        // on rows that are being removed.
        if(filter.isBlank()) {
            view.setOnClickListener { if (vh.adapterPosition != RecyclerView.NO_POSITION) eventsListener?.onItemClick(view, vh.adapterPosition) }
            view.setOnLongClickListener { if (vh.adapterPosition != RecyclerView.NO_POSITION) eventsListener?.onItemLongClick(view, vh.adapterPosition);true }
        }
        return vh
    }

    /**
     * Dispatches by message type to the update helpers, then applies the selection overlay, link
     * detection and the one-time marker flash. Every layout inflated by this adapter must contain
     * the message text view, because the `!!` below throws otherwise.
     */
    override fun onBindViewHolder(holder: InstantMessageViewHolder, position: Int) {
        val item = getItemAt(position)
        holder.messageType = item.msgType
        if (filter.isNotBlank()){
            // Search mode binds dividers and unread bars as plain text, and every other row
            // through the search renderer.
            if (listOf(MessageListItemData.MESSAGE_TYPE_DIVIDER, MessageListItemData.MESSAGE_TYPE_UNREAD_BAR).contains(item.msgType)) holder.message!!.text = item.getMessage(context) else updateSearchedMessage(holder, item) 
        } else {
            if (item.msgType == MessageListItemData.MESSAGE_TYPE_INCOMING) updateIncomingTextMessage(holder, item, position) 
            else if(item.msgType == MessageListItemData.MESSAGE_TYPE_ROOM_INVITATION) updateRoomInvitationMessage(holder, item, position) 
            else if (item.msgType == MessageListItemData.MESSAGE_TYPE_OUTGOING) updateOutgoingTextMessage(holder, item, position) 
            else if (item.msgType == MessageListItemData.MESSAGE_TYPE_LOCAL) holder.message!!.text = item.getMessage(context) 
            else if (item.msgType == MessageListItemData.MESSAGE_TYPE_DIVIDER) holder.message!!.text = item.getMessage(context) 
            else if (item.msgType == MessageListItemData.MESSAGE_TYPE_UNREAD_BAR) holder.message!!.text = item.getMessage(context) 
            else if (item.msgType == MessageListItemData.MESSAGE_TYPE_OUTGOING_FILE_TRANSFER || item.msgType == MessageListItemData.MESSAGE_TYPE_INCOMING_FILE_TRANSFER) updateFileTransferMessage(item, holder) 
            else if (item.msgType == MessageListItemData.MESSAGE_TYPE_INCOMING_IMAGE_TRANSFER || item.msgType == MessageListItemData.MESSAGE_TYPE_OUTGOING_IMAGE_TRANSFER) updateFileTransferMessage(item, holder)
            else if (item.msgType == MessageListItemData.MESSAGE_TYPE_GROUP_CHAT_HEADER) holder.message!!.text = item.getMessage(context)
        }
        // Set on every bind in both directions, because holders are recycled between selected and
        // unselected rows.
        holder.overlay?.visibility = if(item.selected) View.VISIBLE else View.GONE
        // Runs after the text is set, since link spans are added to the text already in the view.
        linkify(item.msgType, holder.message!!)
        processMarkedMessage(holder, item)
    }

    /**
     * Builds the invite title from the room name. The description differs for invites this user
     * sent (no join button) and received ones (join button wired to the room JID). The avatar is
     * hidden either way; only its height changes with grouping.
     */
    private fun updateRoomInvitationMessage(viewHolder: InstantMessageViewHolder, item: MessageListItemData, position: Int) {
        val messageText = context.getString(R.string.tJoinRoomInvitationTitle, item.roomInviteName)
        val textWithEmoticons = EmoticonUtils.injectEmoticons(messageText)
        viewHolder.message?.text = textWithEmoticons
        // Set by `parseRoomInvite` when the original message was outgoing.
        if (item.isOutgoingRoomInvite) {
            viewHolder.joinButton?.visibility = View.GONE
            viewHolder.participantName?.text = context.getString(R.string.tJoinRoomOutgoingInvitationDescription, screenCallback.getConversationTitle(),item.roomInviteName) 
        } else { 
            viewHolder.participantName?.text = context.getString(R.string.tJoinRoomInvitationDescription, screenCallback.getConversationTitle(),item.roomInviteName) 
            viewHolder.joinButton?.setOnClickListener { screenCallback.joinRoom(item.roomInviteJid) }
            viewHolder.joinButton?.visibility = View.VISIBLE
        }

        // Time text is filled in but the view stays hidden for invitations.
        viewHolder.time?.visibility = View.GONE
        viewHolder.time?.text = item.timeString
        val previousItem = if (position > 0) getItemAt(position - 1) else null
        // Consecutive rows from the same sender collapse the avatar to one pixel high and tighten
        // the top margin. Otherwise the avatar is made square from its width.
        if (isParticipantDuplicated(previousItem, item)) {
            viewHolder.avatar?.visibility = View.GONE
            viewHolder.avatar?.layoutParams?.height = 1
            viewHolder.setSmallerTopMargin(true)
        } else {
            viewHolder.avatar?.visibility = View.GONE
            viewHolder.avatar?.layoutParams?.height = viewHolder.avatar!!.layoutParams.width
            viewHolder.setSmallerTopMargin(false)
        }
    }

    /**
     * Flashes the marker of the row whose id matches `markedIm`. The id is cleared at once, so
     * later rebinds of that row stay still.
     */
    private fun processMarkedMessage(viewHolder: InstantMessageViewHolder, item: MessageListItemData) {
        if(markedIm == item.id) {
            Log.d(TAG, "Marked : $markedIm")
            markedIm = -1
            viewHolder.marker?.apply {
                alpha = 0.4f
                visibility = View.VISIBLE
                // Fades from 0.4 to 0 alpha over three seconds. The view stays VISIBLE at zero
                // alpha afterwards.
                animate().alpha(0f).setDuration(3000).interpolator = AnticipateInterpolator()
            }
        } 
    }

    /**
     * Renders a row in search results with emoticons, mentions, "date at time", sender name and
     * avatar, and a tap that jumps to the message by id. The filter text is highlighted last,
     * after the text with mentions is in place.
     */
    private fun updateSearchedMessage(viewHolder: InstantMessageViewHolder, item: MessageListItemData) {
        var messageText = item.getMessage(context)
        messageText = EmoticonUtils.injectEmoticons(messageText)
        viewHolder.message?.text = imListAdapterMentionsHelper.processMentions(messageText, context.resources.getColor(R.color.link_color), messageDataProvider.isChatRoom, screenCallback::handleBuddyClicked, screenCallback::handleSelfClicked)
        val messageTime = context.getString(R.string.tDateAtTime, item.dateString, item.timeString)
        viewHolder.time?.text = messageTime
        viewHolder.participantName?.visibility = View.VISIBLE
        
        viewHolder.avatar?.visibility = View.VISIBLE 
        viewHolder.avatar?.let { it.layoutParams?.height = it.layoutParams.width }
        // SIP conversations also key the lookup by the address without its domain, so the matcher
        // can find phone-number contacts.
        val matcherKey = MatcherKey().apply { xmppJid = item.jid}
        if(messageDataProvider.isSip) {
            matcherKey.sipNumber = ImpsUtils.removeDomainFromAddress(item.jid)
        }
        // Null when nothing is cached for this key yet.
        val matchedInfo = matcher.getMatchedInfo(matcherKey)

        // Outgoing rows show the user's own identity instead of a matcher result.
        if (item.isOutgoing) {
            selfInfo?.let {
                viewHolder.setAvatar(Avatar.of(it.avatarIcon))
                viewHolder.participantName?.text = it.displayName
            }?: run {
                viewHolder.participantName?.text = "Me"
            }
        } else {
            // When the matched name is just the raw JID and the item has its own display name, the
            // item's name wins.
            val name = if (matchedInfo != null) {
                var displayName = matchedInfo.displayName
                if (displayName == item.jid && !TextUtils.isEmpty(item.displayName)) {
                    displayName = item.displayName
                }
                viewHolder.setAvatar(Avatar.of(matchedInfo.photo))
                displayName
            } else {
                val participantName = item.participantName
                viewHolder.setAvatar(Avatar.of(item.avatar))
                // Requests an asynchronous match. When the matcher reports back through
                // `onParticipantMatched`, all rows rebind and this lookup can then succeed.
                matcher.loadParticipantInfo(matcherKey, item.jid)
                participantName
            }
            viewHolder.participantName?.text = ImpsUtils.removeDomainFromAddress(name)
        }
        // Overrides any row click set earlier on a recycled holder.
        viewHolder.itemView.setOnClickListener { screenCallback.goToMessage(item.id) }
        viewHolder.message?.let { mContactsSearchQueryColorizer.colorize(it, this.filter.toString()) }
    }

    /**
     * Binds a file or image transfer row. Each optional view is switched on or off in both
     * directions according to the item's state flags, because holders are recycled between
     * transfers in different states. The bubble is tagged with the message id.
     */
    private fun updateFileTransferMessage(item: MessageListItemData, viewHolder: InstantMessageViewHolder) {
        Log.d(TAG, "updateFileTransfer status: " + item.statusDescription)
        viewHolder.bubble?.tag = item.id
        viewHolder.fileName?.let { it.text = item.fileName }
        Log.d(TAG, "updateFileTransfer: item.fileSize = '" + item.fileSize + "'")
        // A null size, or one whose first character has code 0, is shown as "0 B".
        viewHolder.fileSize?.let { fileSize -> fileSize.text = context.getString(R.string.tFileSize, if (item.fileSize == null || item.fileSize!!.startsWith(0.toChar())) "0 B" else item.fileSize) }
        // Image transfers with a local path load a centre-cropped thumbnail, with a light gray
        // placeholder while loading. Other transfers show a file-type icon tinted white.
        if (item.isImageTransfer && item.filePath != null) {
            viewHolder.image?.let { iv ->
                GlideApp.with(context as Activity)
                        .load(item.filePath)
                        .centerCrop()
                        .placeholder(R.color.gray_light)
                        .into(iv)

            }
        } else {
            viewHolder.image?.let { it.setImageResource(item.getIconByFileType()) }
            viewHolder.image?.let { it.setColorFilter(context.resources.getColor(R.color.white), PorterDuff.Mode.SRC_ATOP) }
        }
        // Rejected transfers tint the status icon red; every other visible status is white.
        viewHolder.statusIcon?.let { iv ->
            if (item.isStatusIconVisible) {
                viewHolder.statusIcon?.let { it.setImageResource(item.getStatusIcon()) }
                iv.setColorFilter(iv.context.resources.getColor(if (item.isRejected) R.color.red else R.color.white), PorterDuff.Mode.SRC_ATOP)
                iv.visibility = View.VISIBLE
            } else {
                iv.visibility = View.GONE
            }
        }
        viewHolder.statusText?.let { tv ->
            if (item.isStatusTextVisible) {
                tv.text = item.getStatusText(tv.context)
                tv.visibility = View.VISIBLE
            } else {
                tv.text = ""
                tv.visibility = View.GONE
            }

        }
        // Progress is written only while the bar is shown.
        viewHolder.progressBar?.let { pb ->
            if (item.isProgressBarVisible) {
                viewHolder.progressBar?.let { it.progress = item.fileTransferProgress }
                pb.visibility = View.VISIBLE
            } else {
                pb.visibility = View.GONE
            }

        }
        // Compound drawables are cleared so a recycled view carries no icon. Failed outgoing sends
        // turn the text red.
        viewHolder.bottomStatus?.let { tv ->
            if (item.isBottomStatusVisible) {
                tv.text = item.getStatusBottomText(tv.context)
                tv.setCompoundDrawables(null, null, null, null)
                tv.setTextColor(tv.context.resources.getColor(if (item.isOutgoingFailToSend) R.color.red else R.color.white))
                tv.visibility = View.VISIBLE
            } else {
                tv.visibility = View.GONE
            }
        }
        // Accept and decline images are tinted white whenever the container is shown.
        viewHolder.acceptDeclineContainer?.let { container ->
            if (item.isAcceptDeclineVisible) {
                container.visibility = View.VISIBLE
                viewHolder.acceptButton?.setColorFilter(container.context.resources.getColor(R.color.white), PorterDuff.Mode.SRC_ATOP)
                viewHolder.declineButton?.setColorFilter(container.context.resources.getColor(R.color.white), PorterDuff.Mode.SRC_ATOP)
            } else {
                container.visibility = View.GONE
            }
        }
        viewHolder.transferActionInfo?.let { tv ->
            if (item.isTransferActionInfoVisible) {
                tv.visibility = View.VISIBLE
            } else {
                tv.visibility = View.GONE
            }
        }
        // Time is shown only when the transfer's state allows it.
        viewHolder.time?.let { tv ->
            if (item.isTimeVisible) {
                tv.text = item.timeString
                tv.visibility = View.VISIBLE
            } else {
                tv.visibility = View.GONE
            }
        }

    }

    /**
     * Read through on each call, so view types and binding always follow the provider's current
     * filter.
     */
    val filter: CharSequence
        get() = messageDataProvider.filter

    /**
     * The provider re-emits a filtered list, and `onNext` then sees the new filter text and
     * redraws everything.
     */
    fun filterData(filter: String) {
        messageDataProvider.filterData(filter)
    }

    /**
     * Binds an outgoing text bubble. Conference invite links are replaced with a join text, and
     * the join button stays hidden. The top margin tightens after another outgoing row, and a
     * delivery-state icon is chosen. Text turns red on error, and then the bubble background and
     * any article preview are applied.
     */
    private fun updateOutgoingTextMessage(viewHolder: InstantMessageViewHolder, item: MessageListItemData, position: Int) {
        var message = item.getMessage(context)
        if(item.isVccsInviteLink) message = context.getString(R.string.tJoinMyConference, item.articleUrl)
        viewHolder.joinButton?.visibility = View.GONE

        // Mention spans use the link colour on the gray bubble and white on the blue one, so they
        // stay readable on each background.
        val backgroundColorResId = when (outgoingBubbleColor) {
            BUBBLE_COLOR_GRAY -> linkColor
            else -> R.color.white
        }
        var textWithEmoticons = message
        textWithEmoticons = EmoticonUtils.injectEmoticons(message)
        viewHolder.message!!.text = processMentions(textWithEmoticons, context.resources.getColor(backgroundColorResId))
        viewHolder.time!!.text = item.timeString
        val previousItem = if (position > 0) getItemAt(position - 1) else null
        // Consecutive outgoing rows sit closer together.
        if (previousItem != null && previousItem.msgType == MessageListItemData.MESSAGE_TYPE_OUTGOING)
            viewHolder.setSmallerTopMargin(true)
        else
            viewHolder.setSmallerTopMargin(false)

        // Delivery status values map to sending, sent, delivered and seen icons.
        if (item.isOutgoing && viewHolder.status != null) {
            when (item.status) {
                1 -> viewHolder.status?.setImageResource(R.drawable.ic_im_status_sending_white_24dp)
                2 -> viewHolder.status?.setImageResource(R.drawable.ic_im_status_sent_white_24dp)
                4 -> viewHolder.status?.setImageResource(R.drawable.ic_im_status_delivered_white_24dp)
                6 -> viewHolder.status?.setImageResource(R.drawable.ic_im_status_seen_blue_24dp)
            }
        }
        if (item.error) {
            Log.e(TAG, "updateOutgoingTextMessage ERROR Status: " + item.status + " '" + textWithEmoticons + "'")
        }
        // Both normal text and link text use red when the send failed.
        val fontColor: Int = if (item.error) R.color.red else R.color.white
        viewHolder.message!!.setTextColor(context.resources.getColor(fontColor))
        viewHolder.message!!.setLinkTextColor(context.resources.getColor(fontColor))
        setOutgoingBackgroundColor(viewHolder)
        updateArticle(item, viewHolder)
    }

    /**
     * Gray maps to one drawable, and blue, the only other value, to the other.
     */
    private fun setOutgoingBackgroundColor(viewHolder: InstantMessageViewHolder) {
        val backgroundDrawable = ContextCompat.getDrawable(context, when (outgoingBubbleColor) {
            BUBBLE_COLOR_GRAY -> R.drawable.im_panel_right_briax_bkg
            else -> R.drawable.im_panel_right_bkg
        })
        viewHolder.bubble?.setBackground(backgroundDrawable)
    }

    /**
     * Mentions resolve against chat-room participants when the conversation is a room. Clicks
     * route to the screen callback for another buddy or for the user.
     */
    private fun processMentions(messageText: String, spanForeColor: Int): CharSequence {
        return imListAdapterMentionsHelper.processMentions(messageText, spanForeColor, messageDataProvider.isChatRoom, screenCallback::handleBuddyClicked, screenCallback::handleSelfClicked)
    }

    /**
     * Binds an incoming text bubble. Conference links and room invite links get a visible join
     * button and replacement text; other messages hide the button. Repeated sender rows hide the
     * name and collapse the avatar. Otherwise the name and avatar are resolved through
     * `extractNameAndAvatar`.
     */
    private fun updateIncomingTextMessage(viewHolder: InstantMessageViewHolder, item: MessageListItemData, position: Int) {
        var message = item.getMessage(context)
        // The join button joins the conference at the message's link URI.
        if(item.isVccsInviteLink) {
            message = context.getString(R.string.tJoinMyConference, item.articleUrl)
            viewHolder.joinButton?.visibility = View.VISIBLE
            viewHolder.joinButton?.setOnClickListener {
                collaborationController.tryToJoinCollabConference(Uri.parse(item.articleUrl))
            }
        } else if(item.isRoomInviteLink) {
            viewHolder.joinButton?.visibility = View.VISIBLE
            viewHolder.joinButton?.setOnClickListener { screenCallback.joinRoom(item.roomInviteJid) }
            message = context.getString(R.string.tJoinRoomInvitationTitle, item.roomInviteName)
        } else {
            viewHolder.joinButton?.visibility = View.GONE
        }

        var textWithEmoticons = message
        textWithEmoticons = EmoticonUtils.injectEmoticons(message)
        viewHolder.message?.text = processMentions(textWithEmoticons, context.resources.getColor(linkColor))

        viewHolder.time?.text = item.timeString
        val previousItem = if (position > 0) getItemAt(position - 1) else null
        // The avatar is INVISIBLE rather than GONE here, then shrunk to one pixel high.
        if (isParticipantDuplicated(previousItem, item)) {
            viewHolder.participantName?.visibility = View.GONE
            viewHolder.avatar?.visibility = View.INVISIBLE
            viewHolder.avatar?.let { it.layoutParams?.height = 1 }
            viewHolder.setSmallerTopMargin(true)
        } else {
            viewHolder.participantName?.visibility = View.VISIBLE
            viewHolder.avatar?.visibility = View.VISIBLE
            viewHolder.avatar?.let { it.layoutParams?.height = it.layoutParams.width }
            viewHolder.setSmallerTopMargin(false)
            // Name lookup is skipped for grouped rows, since their name and avatar are hidden.
            extractNameAndAvatar(item, viewHolder)
        }
        updateArticle(item, viewHolder)
    }

    /**
     * A row counts as a repeat of the previous one when that row's type is 0 or 10 and both share
     * the same JID, compared with TextUtils.equals so two nulls also match.
     */
    private fun isParticipantDuplicated(previousItem: MessageListItemData?, item: MessageListItemData) =
            previousItem != null && listOf(0, 10).contains(previousItem.msgType) && TextUtils.equals(item.jid, previousItem.jid)

    /**
     * Resolves the sender's display name and avatar in one of three ways. SIP conversations use
     * the participant matcher and request a load when nothing is cached. SMS conversations look up
     * a local contact by remote address. Everything else looks up an XMPP buddy by account and
     * JID, and otherwise shows the participant name without its domain.
     */
    private fun extractNameAndAvatar(item: MessageListItemData, viewHolder: InstantMessageViewHolder) {
        val sip = messageDataProvider.isSip
        val chatRoom = messageDataProvider.isChatRoom
        val collab = messageDataProvider.isCollab
        // Same matcher flow as search results, including the rule that a JID-only name yields to
        // the item's display name.
        if (sip) {
            val matcherKey = MatcherKey()
            matcherKey.xmppJid = item.jid
            matcherKey.sipNumber = ImpsUtils.removeDomainFromAddress(item.jid)
            val matcherInfo = matcher.getMatchedInfo(matcherKey)
            var nameOrJid: String
            if (matcherInfo != null) {
                nameOrJid = matcherInfo.displayName
                if (nameOrJid == item.jid && !TextUtils.isEmpty(item.displayName)) {
                    nameOrJid = item.displayName!!
                }
                viewHolder.setAvatar(Avatar.of(matcherInfo.photo))
            } else {
                nameOrJid = item.participantName
                viewHolder.setAvatar(Avatar.of(item.avatar))
                matcher.loadParticipantInfo(matcherKey, item.jid)
            }
            viewHolder.participantName?.text = ImpsUtils.removeDomainFromAddress(nameOrJid)
        } else if (messageDataProvider.isSms) {
            // Falls back to the remote address with its domain removed, or an empty string when
            // the message has no address.
            Log.inDebug(TAG, "findContactByNumber start")
            val instantMessage = item.instantMessageData
            val contact = findContactByNumber(instantMessage?.remoteAddress)
            Log.inDebug(TAG, "findContactByNumber end")

            viewHolder.setAvatar(Avatar.of(contact?.photoUri))
            
            if (contact != null) {
                viewHolder.participantName?.text = contact.displayName
            } else {
                val remoteAddress = instantMessage?.remoteAddress ?: ""
                val contactName = SipAddressUtils.removeDomain(remoteAddress)
                viewHolder.participantName?.text = contactName
            }
        } else {
            // The avatar is set even when the buddy is not an XmppBuddy; in that case it is built
            // from null.
            val newBuddyKey = BuddyKeyUtils.getNewBuddyKey(EAccountType.Xmpp, accountId, item.jid)
            val buddy = BriaGraph.buddies.getBuddyByNewKey(newBuddyKey)
            viewHolder.setAvatar(Avatar.of((buddy as? XmppBuddy)?.avatarIcon))
            if (buddy != null) {
                viewHolder.participantName?.text = buddy.displayName
            } else if (collab || chatRoom) {
                viewHolder.participantName?.text = SipAddressUtils.removeDomain(item.participantName)
            } else {
                viewHolder.participantName?.text = SipAddressUtils.removeDomain(item.participantName)
            }
        }
    }

    // article photos are hidden on device type 3
    private val isToSmallToShowPhoto: Boolean
        get() = AndroidUtils.getDeviceType(context) == 3

    /**
     * Shows the link preview inside the bubble when the item has article data and parsing is on.
     * Title, details and photo are bound, and the bubble is widened for long details. Holders
     * without an article container are left untouched. Containers on other rows are hidden and the
     * bubble returns to wrap content.
     */
    private fun updateArticle(item: MessageListItemData, viewHolder: InstantMessageViewHolder) {

        if (item.containsArticle() && parseHyperlinks) {
            viewHolder.articleContainer!!.visibility = View.VISIBLE
            viewHolder.articleTitle!!.text = item.articleTitle
            viewHolder.articleDetails!!.text = item.articleDetails
            if (TextUtils.isEmpty(item.articleDetails)) {
                viewHolder.articleDetails!!.visibility = View.GONE
            } else {
                viewHolder.articleDetails!!.visibility = View.VISIBLE
            }
            // Details under 80 characters, or none, keep the bubble at wrap content. 120
            // characters of details set it to the fixed maximum message width.
            val wrapContent = TextUtils.isEmpty(item.articleDetails) || item.articleDetails?.length ?: 0 < 80
            adaptViewSize(viewHolder.bubble!!, wrapContent)
            // The photo is hidden when there is no URL or on the device type excluded above.
            if (item.articlePhotoUrl != null && !isToSmallToShowPhoto) {
                viewHolder.articlePhoto!!.visibility = View.VISIBLE
                glideBuilder.load(item.articlePhotoUrl).into(viewHolder.articlePhoto!!)
            } else {
                viewHolder.articlePhoto!!.visibility = View.GONE
            }
        } else if (viewHolder.articleContainer != null) {
            // Resets width because a recycled bubble may still hold the fixed width from an
            // earlier preview.
            viewHolder.articleContainer!!.visibility = View.GONE
            adaptViewSize(viewHolder.bubble!!, true)
        }
    }

    /**
     * The bubble's parent must be a LinearLayout, since its layout params are cast to that type.
     */
    private fun adaptViewSize(view: View, wrapContent: Boolean) {
        val params = view.layoutParams as LinearLayout.LayoutParams
        if (!wrapContent) {
            params.width = context.resources.getDimensionPixelSize(R.dimen.message_max_width)
        } else {
            params.width = ViewGroup.LayoutParams.WRAP_CONTENT
        }
    }

//region linkify handlers

    private fun handleClickOnLinkified(view: View, url: String): Boolean {
        // Email links go to the screen callback with the `mailto:` prefix removed, and returning
        // true consumes them. Other links return false and are left to the link utility's default
        // handling.
        if (url.startsWith("mailto:")) {
            val address = url.replace("mailto:", "")
            screenCallback.handleClickOnEmailAddress(view, address)
            return true
        }
        return false
    }

//endregion

    override fun getItemCount() = synchronized(lock) {list.size}

    /**
     * Throws for an index outside the current list. Positions must come from the adapter's own
     * notifications.
     */
    fun getItemAt(position: Int): MessageListItemData = synchronized(lock) {list[position]}

    /**
     * Adds the search offset while a filter is set. An incoming row of type t therefore becomes t
     * + 20 in search mode, and `onCreateViewHolder` picks the search layout.
     */
    override fun getItemViewType(position: Int): Int {
        var result = getItemAt(position).msgType
        if (!filter.isBlank()) result += BIG_ENOUGHT_TYPE_ID
        return result
    }

    /**
     * Uses the message id as the item id.
     */
    override fun getItemId(position: Int) = getItemAt(position).id

    /**
     * Any completed match redraws every row, since the adapter does not track which rows show that
     * participant.
     */
    override fun onParticipantMatched(matched: ParticipantMatch) {
        val config = ClientConfig.get()
        if (config.isDebugMode) {
            Log.d("InstantMessageListAdapter", "Matched: $matched")
        }
        notifyDataSetChanged()
    }

    /**
     * Stops list updates and detaches from the extractor before shutting it down, so late article
     * results are not delivered here.
     */
    fun cleanup() {
        sourceDisp?.dispose()
        articleExtractor.listener = null
        articleExtractor.finish()
    }

    /**
     * Skips message types the link utility does not support. Otherwise it adds link spans of the
     * same kinds the mentions helper uses and routes clicks through `handleClickOnLinkified`.
     */
    private fun linkify(msgType: Int, viewHolder: TextView) {
        if (!LinkifyUtils.isLinksSupportedFor(context, msgType)) {
            return
        }
        val spanTypes = ImListAdapterMentionsHelper.spanTypesUsed
        LinkifyUtils.addLinks(viewHolder, spanTypes) { view, url -> handleClickOnLinkified(view, url) }
    }

    /**
     * Only incoming, outgoing and transfer rows can be selected. The row is redrawn either way so
     * its overlay matches the provider's state.
     */
    fun toggleSelectionByIndex(idx: Int) {
        val item = getItemAt(idx)
        if (item.msgType == MessageListItemData.MESSAGE_TYPE_OUTGOING || item.msgType == MessageListItemData.MESSAGE_TYPE_INCOMING || item.isTransfer) {
            item.id.toggleSelection() 
        }
        notifyItemChanged(idx)
    }

    /**
     * Selection state is owned by the provider and keyed by message id, so it survives list
     * replacement.
     */
    private fun Long.toggleSelection() { messageDataProvider.toggleSelection(this) }

    fun Long.isSelected() = messageDataProvider.isSelected(this)

    /**
     * Every row is redrawn so all overlays clear.
     */
    fun clearSelection() {
        messageDataProvider.clearSelection()
        notifyDataSetChanged()
    }

    val selectedMessageCount: Int get() = messageDataProvider.selectedMessagesCount

    val selectedMessageCountObservable: Observable<Int> get() = messageDataProvider.selectedMessageCountObservable

    /**
     * The provider emits the extended list, and `onNext` detects older rows through the first
     * timestamp.
     */
    fun loadMoreMessages() {
        messageDataProvider.loadMoreMessages()
    }

    fun reloadConversationMessages() {
        messageDataProvider.reloadConversationMessages()
    }

    /**
     * Room invites are converted and never extracted. For other rows, a cached extractor result
     * for the same id and text is attached first. Then the first suitable URL is normalised and a
     * load is requested once per item, with results returning through `onArticleExtracted`.
     */
    private fun parseArticle(messageListItemData: MessageListItemData) {
        if (parseRoomInvite(messageListItemData)) return
        val messageText = messageListItemData.getMessage(context)
        // The key joins the id and text, for example "42|see example.org", so edited text under
        // the same id is looked up separately.
        val requestId = messageListItemData.id.toString() + "|" + messageText
        var result = articleExtractor.getArticleInfo(requestId)
        if (result != null) {
            messageListItemData.addArticleResult(result)
        }
        // Set before loading, so a later update never requests the same item again.
        if (!messageListItemData.checkedForArticle) {
            messageListItemData.checkedForArticle = true
            var url = findUrlForArticleExtraction(messageText);
            if (url != null) {
                Log.d(TAG, "Article extraction: found URL " + url)
                url = LinkifyUtils.transformUrl(url)
            }
            if (!TextUtils.isEmpty(url)) {
                articleExtractor.loadArticleData(url!!, requestId)
            }
        }
    }

    /**
     * Rewrites a message that the helper recognises as a room invitation into an invitation row
     * with type 10. It records the room JID and name, marks article checking as done, and flags
     * outgoing invites. Returns false and changes nothing otherwise.
     */
    private fun parseRoomInvite(messageListItemData: MessageListItemData): Boolean {
        val roomAddressAndName = ImHelper.parseRoomInvite(messageListItemData.getMessage(context))
        roomAddressAndName?.let { addressAndName ->
            val roomJid = addressAndName.first
            val roomName = addressAndName.second
            if (messageListItemData.isOutgoing) {
                messageListItemData.isOutgoingRoomInvite = true
            }
            messageListItemData.msgType = 10
            messageListItemData.checkedForArticle = true
            messageListItemData.isRoomInviteLink = true
            
            messageListItemData.roomInviteJid = roomJid
            messageListItemData.roomInviteName = roomName
            return true
        }
        return false
    }

    /**
     * Ignores failed extractions. Otherwise it recovers the message id from the request key,
     * attaches the result to the matching row under `lock`, and redraws that row. Unknown ids are
     * skipped silently, and a non-numeric id is logged.
     */
    override fun onArticleExtracted(result: ArticleResult) {
        if (result.isSuccess) {
            val messageId = result.messageId
            // "42|see example.org" splits into "42" and "see example.org", giving id 42. A key
            // without a separator leaves one part, so the id is empty and the result is dropped.
            val messageIdSplit = messageId.split("\\|".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            val s = if (messageIdSplit.size > 1) messageIdSplit[0] else ""
            if (TextUtils.isEmpty(s)) {
                return
            }
            try {
                synchronized(lock) {
                    val id = s.toLong()
                    list.indices
                            .find { list[it].id == id }
                            ?.run {
                                list[this].addArticleResult(result)
                                notifyItemChanged(this)
                            }
                }
            } catch (e: NumberFormatException) {
                Log.e("InstantMessageListAdapter", "MessageId, not Correct")
            }
        }
    }

    /**
     * The range is always stored for scroll decisions. It is passed on to the provider only while
     * the screen is active.
     */
    fun setCurrentVisibleMessages(firstVisibleItemPosition: Int, lastVisibleItemPosition: Int, isScreenActive: Boolean) {
        visibleRange = Pair(firstVisibleItemPosition, lastVisibleItemPosition)
        if(isScreenActive) messageDataProvider.setVisibleMessages(firstVisibleItemPosition, lastVisibleItemPosition)
    }

    /**
     * Enables or disables turning hyperlinks in messages into articles.
     *
     * @param shouldParseHyperlinks
     */
    fun parseHyperlinks(shouldParseHyperlinks: Boolean) {
        parseHyperlinks = shouldParseHyperlinks
    }

    /**
     * Linear scan returning the first index with this id, or -1 when no row has it.
     */
    fun getMessagePositionById(messageID: Long): Int {
        var position = 0
        for (data in list) {
            if (data.id == messageID) {
                return position
            }
            position++
        }
        return -1
    }

    /**
     * Restricts the outgoing bubble colour to the two constants below.
     */
    @IntDef(BUBBLE_COLOR_BLUE, BUBBLE_COLOR_GRAY)
    @Retention(AnnotationRetention.SOURCE)
    annotation class OutgoingBubbleColor

    /**
     * Caches every optional view of the row. `findViewById` yields null for views absent from the
     * inflated layout, so each field is nullable and every use is guarded. Click handlers look up
     * the current row by adapter position at click time, because the holder is rebound to other
     * rows.
     */
    inner class InstantMessageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var messageType = 0
        var bubble: ViewGroup? = null
        var message: TextView? = null
        var avatar: ImageView? = null
        var participantName: TextView? = null
        var time: TextView? = null
        var status: ImageView? = null
        var articleContainer: ViewGroup? = null
        var articleTitle: TextView? = null
        var articleDetails: TextView? = null
        var articlePhoto: ImageView? = null
        var overlay: View? = null
        var acceptDeclineContainer: ViewGroup? = null
        var acceptButton: ImageView? = null
        private var acceptText: TextView? = null
        var declineButton: ImageView? = null
        private var declineText: TextView? = null
        var image: ImageView? = null
        var fileName: TextView? = null
        var fileSize: TextView? = null
        var statusIcon: ImageView? = null
        var statusText: TextView? = null
        var progressBar: ProgressBar? = null
        var bottomStatus: TextView? = null
        var transferActionInfo: TextView? = null
        var marker: View? = null
        var joinButton: Button? = null
        /**
         * Top margins for normal and grouped rows, read once per holder.
         */
        private val normalMargin: Int = context.resources.getDimensionPixelSize(R.dimen.spacing_small)
        private val smallMargin: Int = context.resources.getDimensionPixelSize(R.dimen.spacing_micro)
        
        fun setAvatar(newAvatar: Avatar) {
            avatar?.let { it.loadAvatar(newAvatar) }
        }

        /**
         * Only applies when the item view already has RecyclerView layout params; otherwise
         * nothing changes.
         */
        fun setSmallerTopMargin(smaller: Boolean) {
            if (itemView.layoutParams is RecyclerView.LayoutParams) {
                val params = itemView.layoutParams as RecyclerView.LayoutParams
                params.setMargins(params.leftMargin, if (smaller) smallMargin else normalMargin, params.rightMargin, params.bottomMargin)
            }
        }

        /**
         * While any message is selected, taps toggle this row's selection instead of running the
         * action. Rows without a valid position are ignored.
         */
        fun clickIfNotInSelectionMode(clickHandler: () -> Unit) {
            if (messageDataProvider.selectedMessagesCount != 0) {
                getSafeAdapterPosition(this)?.let { toggleSelectionByIndex(it) }
            } else {
                clickHandler()
            }
        }

        private fun setOnLongListener(view: View?) {
            view?.setOnLongClickListener {
                getSafeAdapterPosition(this@InstantMessageViewHolder)?.let { eventsListener?.onItemLongClick(itemView, it) }
                true
            }
        }

        /**
         * Failed outgoing transfers are retried only if the screen allows sending, but the tap is
         * consumed either way. Transfers in progress are rejected. Any other state, or a row
         * without a position, falls through to opening the file.
         */
        fun fileStatusClicked() {
            var clickNotCaught = true
            getSafeAdapterPosition(this)?.let {
                val itemData = list[it]
                if (itemData.isOutgoingFailToSend) {
                    if (screenCallback.canSendMessage()){
                        screenCallback.retryFileTransfer(itemData)
                    }
                    clickNotCaught = false
                } else if (itemData.isInProgress) {
                    screenCallback.rejectFileTransfer(itemData)
                    clickNotCaught = false
                }
            }

            if (clickNotCaught) openFileOnClick()
        }

        /**
         * Opens the file only for outgoing transfers and received incoming ones.
         */
        fun openFileOnClick() {
            getSafeAdapterPosition(this)?.let {
                val itemData = list[it]
                if (itemData.isTransfer) {
                    if (itemData.isOutgoingFT || itemData.isIncomingReceived) {
                        screenCallback.openFile(itemData.filePath)
                    }
                }
            }
        }

        /**
         * Looks up all views by id, then wires long-click to the row's long-click event on each
         * one. Taps on content open the file, accept and decline go to the screen callback, and
         * status views go to `fileStatusClicked`. Every tap path first passes through the
         * selection-mode check.
         */
        init {
            bubble = itemView.findViewById(R.id.im_message_item_bubble)
            message = itemView.findViewById(R.id.im_message_item_message_text)
            message?.movementMethod = LinkMovementMethod.getInstance()
            avatar = itemView.findViewById(R.id.im_message_item_avatar)
            participantName = itemView.findViewById(R.id.im_message_item_participant_name)
            time = itemView.findViewById(R.id.im_message_item_message_time)
            status = itemView.findViewById(R.id.im_message_item_message_status)
            articleContainer = itemView.findViewById(R.id.message_article_container)
            articleTitle = itemView.findViewById(R.id.message_article_title)
            articleDetails = itemView.findViewById(R.id.message_article_details)
            articlePhoto = itemView.findViewById(R.id.message_article_photo)
            overlay = itemView.findViewById(R.id.im_message_item_overlay)
            acceptDeclineContainer = itemView.findViewById(R.id.im_message_item_accept_decline)
            acceptButton = itemView.findViewById(R.id.im_message_item_accept_image)
            acceptText = itemView.findViewById(R.id.im_message_item_accept_text)
            declineButton = itemView.findViewById(R.id.im_message_item_decline_image)
            declineText = itemView.findViewById(R.id.im_message_item_decline_text)
            image = itemView.findViewById(R.id.im_message_item_image)
            fileName = itemView.findViewById(R.id.im_message_item_file_name)
            fileSize = itemView.findViewById(R.id.im_message_item_file_size)
            statusIcon = itemView.findViewById(R.id.im_message_item_image_status_icon)
            statusText = itemView.findViewById(R.id.im_message_item_image_status_text)
            progressBar = itemView.findViewById(R.id.im_message_item_file_progress)
            bottomStatus = itemView.findViewById(R.id.im_message_item_file_bottom_status)
            transferActionInfo = itemView.findViewById(R.id.im_message_item_transfer_action_info)
            marker = itemView.findViewById(R.id.im_message_item_marker)
            joinButton = itemView.findViewById(R.id.im_message_item_join_button)
            
            setOnLongListener(message)
            message?.setOnClickListener { clickIfNotInSelectionMode { openFileOnClick() } }
            setOnLongListener(bubble)
            bubble?.setOnClickListener { clickIfNotInSelectionMode { openFileOnClick() } }
            setOnLongListener(image)
            image?.setOnClickListener { clickIfNotInSelectionMode { openFileOnClick() } }
            setOnLongListener(fileName)
            fileName?.setOnClickListener { clickIfNotInSelectionMode { openFileOnClick() } }
            setOnLongListener(fileSize)
            fileSize?.setOnClickListener { clickIfNotInSelectionMode { openFileOnClick() } }
            // Accept actions are shared by the accept image and its text.
            val actionClicked: () -> Unit = {
                getSafeAdapterPosition(this@InstantMessageViewHolder)?.let { screenCallback.acceptIncomingFileClicked(list[it]) }
            }
            setOnLongListener(acceptButton)
            acceptButton?.setOnClickListener { clickIfNotInSelectionMode(actionClicked) }
            setOnLongListener(acceptText)
            acceptText?.setOnClickListener { clickIfNotInSelectionMode(actionClicked) }
            setOnLongListener(declineButton)
            declineButton?.setOnClickListener {
                clickIfNotInSelectionMode {
                    getSafeAdapterPosition(this@InstantMessageViewHolder)?.let { screenCallback.rejectFileTransfer(list[it]) }
                }
            }
            setOnLongListener(declineText)
            declineText?.setOnClickListener {
                clickIfNotInSelectionMode {
                    getSafeAdapterPosition(this@InstantMessageViewHolder)?.let { screenCallback.rejectFileTransfer(list[it]) }
                }
            }
            setOnLongListener(statusIcon)
            statusIcon?.setOnClickListener { clickIfNotInSelectionMode { fileStatusClicked() } }
            setOnLongListener(statusText)
            statusText?.setOnClickListener { clickIfNotInSelectionMode { fileStatusClicked() } }
            setOnLongListener(status)
            status?.setOnClickListener { clickIfNotInSelectionMode { fileStatusClicked() } }
            // The status view is made visible once at creation; bind code only swaps its image.
            status?.setVisible(true)
        }
    }

    /**
     * Screen-side operations the adapter delegates to: navigation, file actions, room joining,
     * selection queries and scroll requests.
     */
    interface IInstantMessageListAdapterCallback{
        fun handleBuddyClicked(buddy: XmppBuddy)
        fun handleClickOnEmailAddress(view: View, address: String)
        fun handleSelfClicked(buddy: XmppBuddy)
        fun goToMessage(id : Long)
        fun rejectFileTransfer(item: MessageListItemData)
        fun retryFileTransfer(item: MessageListItemData)
        fun openFile(filePath: String?)
        fun canSendMessage(): Boolean
        fun isMessageSelected(): Boolean
        fun getMessageSelectedId() : Long
        /**
         * Null means keep the current scroll position; a value is an adapter position to bring
         * into view.
         */
        fun listUpdated(desiredPosition : Int? = null)
        fun acceptIncomingFileClicked(messageListItemData: MessageListItemData)
        fun setMoreMessagesVisibility(visible: Boolean)
        fun getConversationTitle(): String
        fun joinRoom(roomInviteJid: String)
    }

    /**
     * Bubble colour values, the log tag, and URL selection that can be used without an adapter
     * instance.
     */
    companion object {
        private const val BUBBLE_COLOR_BLUE = 0
        private const val BUBBLE_COLOR_GRAY = 1

        private const val TAG = "InstantMessageListAdapter"

        /**
         * Exposed to Java callers through `getLinkColor`.
         */
        internal val linkColor = R.color.link_color
        fun getLinkColor() = linkColor

        /**
         * Looks for proper url to extract article data.
         *
         * If link overlaps with email address it won't be used for Article extraction.
         *
         * @param messageText
         * @return Optional! Url or null if proper url can't be found
         */
        fun findUrlForArticleExtraction(messageText: String): String? {
            // Takes only the first web-URL match and the first email match. For example, a URL
            // spanning 10 to 20 and an email spanning 0 to 20 overlap, so null is returned. An
            // email at 25 to 40 does not overlap, and the URL is returned.
            val urlMatcher = Patterns.WEB_URL.matcher(messageText)
            if (urlMatcher.find()) {
                val urlStart = urlMatcher.start(0)
                val urlEnd = urlMatcher.end(0)
                val url = messageText.substring(urlStart, urlEnd)
                val emailMatcher = Patterns.EMAIL_ADDRESS.matcher(messageText)
                if (emailMatcher.find()) {
                    val emailStart = emailMatcher.start(0)
                    val emailEnd = emailMatcher.end(0)
                    // The range test is inclusive at both ends, so a URL that merely touches the
                    // email also counts as overlapping.
                    if (urlEnd >= emailStart && urlStart <= emailEnd) {
                        return null
                    }
                }
                return url
            }
            return null
        }
    }
}
