/*
 * Runs the chat conversation screen: it shows the message list, the compose box, the title and
 * participants bars, and a selection toolbar, and it turns user actions into calls on
 * ConvPresenter. The presenter sends PresenterEvent values back through onPresenterEvent and
 * exposes observables that the screen subscribes to in onStart. InstantMessageListAdapter reports
 * list changes and item actions through the callback object, and the scroll listener keeps the
 * adapter and presenter told which rows are visible. In chat rooms, a text watcher turns "@display
 * name" text into mention spans, and sendMessage replaces those spans with their wire text before
 * sending. Saved state holds the list scroll position together with the conversation id, and the
 * scroll is only restored when the id still matches once the list has loaded.
 */
package com.lanvino.voip.ui.main.im

import android.Manifest
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.AnimationDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.speech.RecognizerIntent
import android.text.Editable
import android.text.Spanned
import android.text.TextUtils
import android.text.TextWatcher
import android.util.DisplayMetrics
import android.view.KeyEvent
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.MultiAutoCompleteTextView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.PopupMenu
import androidx.appcompat.widget.TooltipCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.FileProvider
import androidx.core.view.isVisible
import com.lanvino.common.controller.contacts.local.data.PhoneNumber
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.lanvino.common.analytics.BIAnalytics
import com.lanvino.common.controller.collaboration.utils.matcher.ParticipantMatcher
import com.lanvino.common.controller.contacts.buddy.XmppBuddy
import com.lanvino.common.controller.im.ImpsUtils
import com.lanvino.common.controller.im.adapter.InstantMessageListAdapter
import com.lanvino.common.controller.im.articles.ArticleExtractor
import com.lanvino.common.controller.im.chatroom.MentionsFinder
import com.lanvino.common.controller.im.chatroom.MentionsSpanner
import com.lanvino.common.controller.im.chatroom.WellKnowMention
import com.lanvino.common.controller.im.dataprovider.InstantMessageDataProvider
import com.lanvino.common.controller.im.filetransfer.FileInfo
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.controller.im.toBundle
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.mdm.Factories
import com.lanvino.common.mdm.MdmUtils
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.permission.PermissionRequestCode.CP_PERMISSION_ADD_CONTACT_FROM_CONVERSATION_DISPLAY
import com.lanvino.common.permission.PermissionRequestCode.CP_PERMISSION_ADD_SIP_BUDDY
import com.lanvino.common.permission.PermissionRequestCode.CP_PERMISSION_UPDATE_CONTACT_FROM_CONVERSATION_DISPLAY
import com.lanvino.common.permission.PermissionRequestCode.CP_PERMISSION_WRITE_EXTERNAL_STORAGE
import com.lanvino.common.ui.isVisible
import com.lanvino.common.ui.onClick
import com.lanvino.common.ui.util.EditTextUtils
import com.lanvino.common.uiframework.activities.Orion
import com.lanvino.common.uiframework.activities.StartActivityForResultRequestCode.INTENT_CODE_VOICE_INPUT_IM
import com.lanvino.common.uiframework.annotations.Clickable
import com.lanvino.common.uiframework.annotations.InjectView
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.annotations.Menu
import com.lanvino.common.uiframework.branding.ColorBackgroundSolid
import com.lanvino.common.uiframework.branding.ColorImageViewWithContrastTintBothForNormalAndClicked
import com.lanvino.common.uiframework.branding.ColorImageViewWithContrastTintWhenClicked
import com.lanvino.common.uiframework.branding.ColorTextContrasted
import com.lanvino.common.uiframework.branding.ColorTextContrastedStateList
import com.lanvino.common.uiframework.branding.RippleOnTouchUnbounded
import com.lanvino.common.uiframework.coloring.Coloring
import com.lanvino.common.uiframework.dialogs.ScreenHolderDialog
import com.lanvino.common.uiframework.lists.recycler.IOnRecyclerViewItemEventsListener
import com.lanvino.common.uiframework.lists.recycler.ScrollLinearLayoutManager
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.uiframework.screens.IScreenEnum
import com.lanvino.common.uireusable.CustomSearchView
import com.lanvino.common.uireusable.datatypes.MessageListItemData
import com.lanvino.common.util.AndroidUtils
import com.lanvino.common.util.BriaError
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.Log
import com.lanvino.common.util.Optional
import com.lanvino.common.util.ThreadExecutors
import com.lanvino.common.util.Utils
import com.lanvino.voip.BriaSipGraph
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.im.ConvPresenter.Events
import com.lanvino.voip.ui.main.im.chatroom.mentions.ChatRoomMentionsAdapter
import com.lanvino.voip.ui.main.im.chatroom.mentions.ChatRoomMentionsTokenizer
import com.lanvino.voip.ui.main.im.filetransfer.FilePickerScreen
import com.lanvino.voip.ui.main.im.filetransfer.GalleryScreen
import com.lanvino.voip.ui.main.misc.EPhoneActivityList
import com.lanvino.voip.ui.main.misc.EScreenList
import com.lanvino.voip.ui.shared.pickers.BuddyPickerScreen
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.util.concurrent.TimeUnit
import kotlin.math.min

@Layout(R.layout.conversation_screen)
@Menu(R.menu.chat_menu)
open class ConvScreen<Presenter : ConvPresenter> : AbstractScreen<Presenter>(), View.OnKeyListener {
    companion object {
        private const val TAG = "ConvScreen"

        /**
         * Bundle keys used by onSaveState and onRestoreState; the same list-state key is also read
         * in onStart and in the listUpdated callback.
         */
        private const val KEY_LAYOUT_STATE_LIST = "LAYOUT_CONVERSATION_STATE"
        private const val KEY_LAYOUT_STATE_FOCUSED = "LAYOUT_STATE_FOCUSED"
        private const val KEY_LAYOUT_STATE_NEW_MESSAGES_FLAG = "LAYOUT_NEW_MESSAGES_STATE"
        private const val KEY_LAYOUT_STATE_SAVED_CONVERSATION_ID =
            "LAYOUT_STATE_SAVED_CONVERSATION_ID"

        private const val KEY_FILE_CONTAINER_VISIBLE = "FILE_CONTAINER_VISIBLE"
        private const val KEY_EXPANDED_PARTICIPANT_PANEL_VISIBLE =
            "KEY_EXPANDED_PARTICIPANT_PANEL_VISIBLE"

        private const val MESSAGE_SELECTION_START_KEY = "MESSAGE_SELECTION_START_KEY"
        private const val MESSAGE_SELECTION_END_KEY = "MESSAGE_SELECTION_END_KEY"
        private const val SEARCH_STATE = "CONV_SCREEN_SEARCH_STATE"

        /**
         * Ids passed to showDialog and matched in createDialog to pick which dialog to build.
         */
        private const val CONTACT_EDIT_OVERLAY = 851969
        private const val DIALOG_DELETE_IMS = 13631490
        private const val DELETE_CHAT_DIALOG = 13631491
        private const val CHAT_ROOM_OVERLAY = 851974

        /**
         * Threshold in pixels, compared with the display height in onCreate to choose the minimum
         * height of the embedded conversation.
         */
        private const val COLLAB_SCREEN_SMALL_SIZE = 2000

        fun assignSpansIfMentionWithDisplayName(
            text: Editable,
            isChatRoom: () -> Boolean,
            getBuddyByDisplayName: (String) -> XmppBuddy?,
            spanForeColor: Int
        ) {
            if (!isChatRoom()) return
            // Anything shorter than three characters cannot hold '@', one name character and a
            // delimiter, so it is skipped.
            if (text.length < 3) return

            val last = text.last()
            if (!MentionsFinder.isMentionDelimiter(last)) return

            val atSignIndex = text.lastIndexOf('@')
            if (atSignIndex < 0) return

            val isFirstChar = atSignIndex == 0
            // Requiring a delimiter before '@' keeps an address such as a@b from being read as a
            // mention.
            if (isFirstChar || MentionsFinder.isMentionDelimiter(text[atSignIndex - 1])) {
                val displayName = text.subSequence(atSignIndex + 1, text.length).toString()
                val mentionedBuddy = getBuddyByDisplayName(displayName)
                // When no buddy matches, the name is tried against the WellKnowMention values.
                // Both sides are trimmed, so the trailing delimiter still in displayName does not
                // stop a match.
                if (mentionedBuddy == null) {
                    val wellKnowMention = WellKnowMention.values().firstOrNull {
                        it.atText.trim() == "@$displayName".trim()
                    }
                    val wellKnowMentionAtText = wellKnowMention?.atText
                    // Checking for a span at the first character after '@' keeps repeated edits
                    // from stacking a second span onto a mention that is already marked.
                    if (wellKnowMentionAtText != null && text.getSpans(
                            atSignIndex + 1,
                            atSignIndex + 2,
                            MentionsSpanner.MentionInfo::class.java
                        ).isEmpty()
                    ) {
                        MentionsSpanner.setSpans(
                            text = text,
                            foreColor = spanForeColor,
                            start = atSignIndex,
                            end = text.length - 1,
                            wireText = wellKnowMentionAtText,
                        )
                    }
                    return
                }

                // Same duplicate check as for well-known mentions: a span starting at the name
                // means this mention is already converted.
                val alreadySpanned = text.getSpans(
                    atSignIndex + 1,
                    atSignIndex + 2,
                    MentionsSpanner.MentionInfo::class.java
                ).isNotEmpty()

                if (!alreadySpanned) {
                    // The wire text sent on the network is "@" plus the username taken from the
                    // buddy's IM address, not the display name shown in the box.
                    val username = ImpsUtils.getUsernameFromAddress(mentionedBuddy.imAddress)
                    MentionsSpanner.setSpans(
                        text = text,
                        foreColor = spanForeColor,
                        start = atSignIndex,
                        end = text.length - 1,
                        wireText = "@$username",
                    )
                }
            }
        }

        fun replaceDisplayNamesWithMentions(text: Spanned): CharSequence {
            val out = text.toString()
            val spans = text.getSpans(
                0, text.length,
                MentionsSpanner.MentionInfo::class.java
            ).sortedByDescending { text.getSpanStart(it) }
            // fold starts from the plain string and threads each replaced string into the next
            // step. Span offsets are still read from the original Spanned text, which is only
            // correct because of the descending order.
            return spans.fold(out) { replacer, mentionInfo ->
                val spanStart = text.getSpanStart(mentionInfo)
                val spanEnd = text.getSpanEnd(mentionInfo)

                return@fold replacer.replaceRange(spanStart, spanEnd, mentionInfo.wireText)
            }

        }

        /**
         * Removes mention spans whose covered text no longer has the length recorded when they
         * were created, which happens after the user edits inside a mention. The span and every
         * span listed in its otherSpans are removed together, so no partial styling is left
         * behind.
         */
        fun stripInvalidSpans(text: Editable) {
            val mentionSpans = text.getSpans(
                0, text.length,
                MentionsSpanner.MentionInfo::class.java
            )
            for (mentionSpan in mentionSpans) {
                val spanTextLength = text.getSpanEnd(mentionSpan) - text.getSpanStart(mentionSpan)
                if (spanTextLength != mentionSpan.length) {
                    val allSpans = mentionSpan.otherSpans + mentionSpan
                    for (span in allSpans) {
                        text.removeSpan(span)
                    }
                }
            }
        }
    }

    /**
     * Id of the message the adapter should highlight or jump to. -1 means none; it is set by
     * goToMessage and reset in listUpdated once a target position arrives.
     */
    private var selectedMessageId: Long = -1L

    /**
     * Set in onCreate; onDestroy, the callbacks and the menu handling all assume onCreate has
     * already run.
     */
    private lateinit var adapter: InstantMessageListAdapter
    private lateinit var layoutManager: LinearLayoutManager

    /**
     * Typing-indicator animation taken from typingImage's background. animateTyping uses it with
     * !! when starting, so it must be assigned before the first typing event.
     */
    private var animationDrawable: AnimationDrawable? = null

    @InjectView(R.id.compose_message_text)
    private lateinit var mMessageText: MultiAutoCompleteTextView
    /**
     * Suggestion source for mentions; it is attached to the compose box only for chat rooms in
     * updateScreen and closed in onDestroy.
     */
    private lateinit var chatRoomMentionsAdapter: ChatRoomMentionsAdapter

    @InjectView(R.id.conversation_screen_recycler_view)
    private lateinit var recyclerList: RecyclerView

    @InjectView(R.id.conversation_screen_participants_panel)
    private lateinit var participantsPanel: ViewGroup

    @InjectView(R.id.conversation_screen_private_chat_room)
    private lateinit var privateChatRoomIcon: ImageView

    @InjectView(R.id.conversation_screen_more_messages_container)
    @Clickable
    private lateinit var mMoreMessagesContainer: LinearLayout

    @InjectView(R.id.conversation_screen_participants_panel_condensed_participants)
    private lateinit var condensedParticipantsContainer: ViewGroup

    @InjectView(R.id.conversation_screen_participants_panel_expanded_participants)
    private lateinit var expandedParticipantsContainer: ViewGroup

    @Clickable
    @RippleOnTouchUnbounded(ESetting.ColorSelection)
    @ColorTextContrastedStateList(
        backgroundOnTouch = ESetting.ColorSelection,
        normalColor = ESetting.ColorBrandTint,
    )
    @InjectView(R.id.conversation_screen_participants_panel_condensed_participants_button_show)
    private lateinit var condensedParticipantsButtonShow: TextView

    @Clickable
    @RippleOnTouchUnbounded(ESetting.ColorSelection)
    @ColorTextContrastedStateList(
        backgroundOnTouch = ESetting.ColorSelection,
        normalColor = ESetting.ColorBrandTint,
    )
    @InjectView(R.id.conversation_screen_participants_panel_expanded_participants_hide_button)
    private lateinit var expandedParticipantsButtonHide: TextView

    @InjectView(R.id.conversation_screen_participants_panel_condensed_participants_text)
    private lateinit var condensedParticipantsText: TextView

    @InjectView(R.id.conversation_screen_participants_panel_expanded_participants_text)
    private lateinit var expandedParticipantsText: TextView

    @InjectView(R.id.conversation_screen_ivTyping)
    private lateinit var typingImage: ImageView

    @InjectView(R.id.compose_message_counter)
    private lateinit var letterCounter: TextView

    @InjectView(R.id.conversation_screen_send_file_container)
    private lateinit var mSendFileContainer: ConstraintLayout

    @InjectView(R.id.conversation_screen_compose_container)
    private lateinit var mComposeContainer: View

    @InjectView(R.id.conversation_screen_tvPresenceNote)
    @ColorTextContrasted(ESetting.ColorNavBar)
    private lateinit var mSubtitleView: TextView

    @InjectView(R.id.conversation_screen_tvContactName)
    @ColorTextContrasted(ESetting.ColorNavBar)
    private lateinit var mTitleView: TextView

    @InjectView(R.id.conversation_screen_ivPresenceImage)
    private lateinit var mPresenceIcon: ImageView

    @InjectView(R.id.conversation_screen_progress)
    private lateinit var mProgressBar: ProgressBar

    @Clickable
    @InjectView(R.id.compose_message_send_message)
    @ColorImageViewWithContrastTintWhenClicked(
        backgroundOnTouch = ESetting.ColorAboutText,
        normalTint = ESetting.ColorBrandTint,
    )
    private lateinit var mSendButton: ImageView

    @Clickable
    @InjectView(R.id.compose_message_send_file)
    @RippleOnTouchUnbounded(ESetting.ColorSelection)
    private lateinit var mSendFile: ImageView

    @Clickable
    @InjectView(R.id.compose_message_send_image)
    private lateinit var mSendImage: ImageView

    @Clickable
    @InjectView(R.id.compose_message_text_voice)
    private lateinit var voiceInput: ImageView

    @Clickable
    @InjectView(R.id.compose_message_send_doc)
    private lateinit var mSendDoc: ImageView

    /**
     * Whether the attach panel (file, image, document) is open. updateSendFileMenu is the only
     * place that applies this flag to the view.
     */
    private var sendFileContainerVisible = false

    /**
     * Scroll state waiting to be applied: it holds the list state and the conversation id from
     * onRestoreState until the first listUpdated without a filter, then it is cleared.
     */
    private var lastListState: Bundle? = null

    @InjectView(R.id.conversation_screen_holder)
    private lateinit var mScreenHolder: ConstraintLayout

    @InjectView(R.id.conversation_screen_swipe_refresh)
    private lateinit var swipeRefresh: SwipeRefreshLayout

    @InjectView(R.id.conversation_screen_messages_container)
    private lateinit var mListContainer: FrameLayout

    /**
     * Turned off for 500 ms after each handled menu click, so a double tap does not start the same
     * action twice.
     */
    private var menuItemClickEnabled = true

    @InjectView(R.id.conversation_screen_msel_toolbar)
    @ColorBackgroundSolid(ESetting.ColorNavBar)
    private lateinit var mSelectToolbar: LinearLayout

    @InjectView(R.id.conversation_screen_toolbar_container)
    private lateinit var mFakeToolbar: LinearLayout

    @ColorTextContrasted(ESetting.ColorNavBar)
    @InjectView(R.id.conversation_screen_msel_number)
    private lateinit var mSelectNumber: TextView

    @ColorImageViewWithContrastTintBothForNormalAndClicked(
        backgroundOnTouch = ESetting.ColorBrandDefault,
        normalTint = ESetting.ColorNavBar,
    )
    @RippleOnTouchUnbounded(ESetting.ColorBrandDefault)
    @InjectView(R.id.conversation_screen_msel_back)
    @Clickable
    private lateinit var mSelectBack: ImageView

    @InjectView(R.id.conversation_screen_msel_del)
    @Clickable
    @ColorImageViewWithContrastTintBothForNormalAndClicked(
        backgroundOnTouch = ESetting.ColorBrandDefault,
        normalTint = ESetting.ColorNavBar,
    )
    @RippleOnTouchUnbounded(ESetting.ColorBrandDefault)
    private lateinit var mSelectDelete: ImageView

    @InjectView(R.id.conversation_screen_msel_forward)
    @Clickable
    @ColorImageViewWithContrastTintBothForNormalAndClicked(
        backgroundOnTouch = ESetting.ColorBrandDefault,
        normalTint = ESetting.ColorNavBar,
    )
    @RippleOnTouchUnbounded(ESetting.ColorBrandDefault)
    private lateinit var mSelectForward: ImageView

    @InjectView(R.id.conversation_screen_msel_copy)
    @Clickable
    @ColorImageViewWithContrastTintBothForNormalAndClicked(
        backgroundOnTouch = ESetting.ColorBrandDefault,
        normalTint = ESetting.ColorNavBar,
    )
    @RippleOnTouchUnbounded(ESetting.ColorBrandDefault)
    private lateinit var mSelectCopy: ImageView

    @InjectView(R.id.conversation_screen_filterable_no_results)
    private lateinit var filterableNoResults: TextView

    @InjectView(R.id.conversation_screen_search_view)
    protected lateinit var mSearchView: CustomSearchView

    /**
     * Divider shown only while search results are listed; listUpdated adds and removes it.
     */
    lateinit var dividerItemDecoration: DividerItemDecoration

    /**
     * Selection mode for the message list: a long press starts selecting when nothing is selected,
     * and while anything is selected a plain tap toggles the tapped row. A long press during
     * selection acts like a tap.
     */
    private val clickListener = object : IOnRecyclerViewItemEventsListener {
        override fun onItemClick(item: View?, index: Int) {
            if (adapter.selectedMessageCount > 0) {
                adapter.toggleSelectionByIndex(index)
            }
        }

        override fun onItemLongClick(item: View?, index: Int) {
            if (adapter.selectedMessageCount == 0) {
                adapter.toggleSelectionByIndex(index)
            } else {
                onItemClick(item, index)
            }
        }
    }

    /**
     * Builds the adapter and list wiring once per screen instance; onStart and onResume later
     * refresh content and subscriptions.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val imageSize = activity.resources.run {
            getDimensionPixelSize(
                R.dimen.article_thumbnail_width
            )
        }
        // Article thumbnails are decoded at a square size equal to the thumbnail width, cached on
        // disk as transformed resources, and kept out of the memory cache. They fall back to a
        // placeholder image on error.
        val options = RequestOptions()
            .diskCacheStrategy(DiskCacheStrategy.RESOURCE)
            .override(imageSize, imageSize)
            .skipMemoryCache(true)
            .error(R.drawable.article_photo_placeholder)

        val requestManager = Glide.with(activity)
        val requestBuilder = requestManager.asBitmap()

        typingImage.setBackgroundResource(R.drawable.chat_typing)
        animationDrawable = typingImage.background as AnimationDrawable

        // The ArticleExtractor created below stores its data under the application cache
        // directory.
        val cacheDir: File = BriaGraph.application.cacheDir

        adapter = InstantMessageListAdapter(
            activity,
            requestBuilder,
            options,
            ParticipantMatcher(50, activity),
            clickListener,
            presenter.dataProvider,
            callback,
            presenter.imListAdapterMentionsHelper,
            ArticleExtractor(
                50, cacheDir.absolutePath
            ),
            { BriaGraph.graphLookup().get(it) },
            presenter.collaborationController
        )


        layoutManager = ScrollLinearLayoutManager(
            activity,
            RecyclerView.VERTICAL,
            false
        )
        dividerItemDecoration =
            DividerItemDecoration(activity, layoutManager.orientation)

        layoutManager.supportsPredictiveItemAnimations()
        // While the list moves, the screen records the visible range and hides the "more messages"
        // banner once the bottom is reached. Image loading is paused during drag and fling and
        // resumed when idle, so decoding does not compete with scrolling.
        recyclerList.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                updateVisibleMessages()
                if (isScrolledToTheBottom) {
                    mMoreMessagesContainer.visibility = View.GONE
                }
            }

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                when (newState) {
                    RecyclerView.SCROLL_STATE_IDLE -> requestManager.resumeRequests()
                    RecyclerView.SCROLL_STATE_DRAGGING,
                    RecyclerView.SCROLL_STATE_SETTLING -> requestManager.pauseRequests()
                }
            }
        })
        // Embedded in a call screen on a phone, the conversation gets a minimum height. Displays
        // shorter than COLLAB_SCREEN_SMALL_SIZE pixels use the smaller collaboration dimension,
        // and taller ones use the default popup height.
        if (isInsideCallScreen && !isInTabletMode) {
            val displayMetrics = DisplayMetrics()
            activity.windowManager.defaultDisplay.getMetrics(displayMetrics)
            if (displayMetrics.heightPixels < COLLAB_SCREEN_SMALL_SIZE) {
                mScreenHolder.minHeight =
                    resources.getDimensionPixelSize(R.dimen.collab_conversation_screen_minheight)
            } else {
                mScreenHolder.minHeight =
                    resources.getDimensionPixelSize(R.dimen.popup_window_default_height)
            }
        }
        recyclerList.adapter = adapter
        recyclerList.layoutManager = layoutManager
        swipeRefresh.visibility = View.VISIBLE
        recyclerList.visibility = View.VISIBLE
        // The cast assumes the RecyclerView's animator is a SimpleItemAnimator. Turning off change
        // animations makes in-place item updates redraw without a crossfade.
        val itemAnimator: RecyclerView.ItemAnimator? = recyclerList.itemAnimator
        (itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
        mSubtitleView.text = ""
        mSubtitleView.visibility = View.GONE
        mPresenceIcon.setImageDrawable(null)
        mPresenceIcon.visibility = View.GONE
        mMoreMessagesContainer.visibility = View.GONE

        chatRoomMentionsAdapter =
            BriaSipGraph.chatRoomMentionsAdapter(
                activity.resources.getColor(InstantMessageListAdapter.linkColor)
            )

        // The keyboard's action key becomes Send, and the listener consumes that action by calling
        // sendMessage. Other actions return false so the system handles them.
        mMessageText.imeOptions = EditorInfo.IME_ACTION_SEND
        mMessageText.setRawInputType(EditorInfo.TYPE_CLASS_TEXT)
        mMessageText.setOnEditorActionListener { _: TextView?, actionId: Int, _: KeyEvent? ->
            var consumed = false
            if (actionId == EditorInfo.IME_ACTION_SEND) {
                sendMessage()
                consumed = true
            }
            consumed
        }

        TooltipCompat.setTooltipText(mSelectForward, getString(R.string.tForward))
        TooltipCompat.setTooltipText(mSelectCopy, getString(R.string.tCopy))
        TooltipCompat.setTooltipText(mSelectDelete, getString(R.string.tDelete))

        // Search filters the adapter as the query changes. Closing the search resets the filter to
        // "", which restores the full conversation.
        mSearchView.setEventHandler(object : CustomSearchView.EventHandler {
            override fun onOpened() {
            }

            override fun searchFor(searchString: String?) {
                adapter.filterData(searchString ?: "")
            }

            override fun onClosed() {
                adapter.filterData("")
            }

            override fun onClear() {
            }
        })
        mSearchView.delayedSearchInterval = 0

        // On a Chromebook the compose box takes focus at once, so typing on a physical keyboard
        // goes straight into the message.
        if (Utils.System.isChromebook(activity.applicationContext)) {
            mMessageText.requestFocus()
        }
    }

    /**
     * The "no results" view is shown only when a filter is active and nothing matches. An empty
     * conversation without a filter still shows the empty list and pull-to-refresh.
     */
    fun updateRecyclerViewVisibility() {
        if (adapter.filter.isNotBlank() &&
            adapter.getItemCount() == 0
        ) {
            filterableNoResults.visibility = View.VISIBLE
            recyclerList.visibility = View.GONE
            swipeRefresh.visibility = View.GONE
        } else {
            recyclerList.visibility = View.VISIBLE
            swipeRefresh.visibility = View.VISIBLE
            filterableNoResults.visibility = View.GONE
        }
    }

    /**
     * Subscribes the presenter and wires listeners for this visible period. Every Rx subscription
     * goes into mStartStopDisposables, and the text watcher is removed again in onStop.
     */
    override fun onStart(savedInstanceState: Bundle?) {
        super.onStart(savedInstanceState)
        presenter.subscribe(this)

        // A saved bundle without list layout state is treated as conversation arguments and loaded
        // here. A bundle that has layout state is handled by onRestoreState and listUpdated
        // instead.
        if (savedInstanceState != null && savedInstanceState.getParcelable<Parcelable>(
                KEY_LAYOUT_STATE_LIST
            ) == null
        ) {
            presenter.initConversation(savedInstanceState)
        }
        mMessageText.setOnKeyListener(this)
        mMessageText.addTextChangedListener(mMessageTextWatcher)
        typingImage.visibility = View.GONE
        letterCounter.visibility = View.GONE
        updateSwipeRefresh()
        typingImage.setBackgroundResource(R.drawable.chat_typing)
        animationDrawable = typingImage.background as AnimationDrawable
        typingImage.visibility = View.GONE
        voiceInput.visibility =
            if (presenter.isVoiceInputEnabled) {
                View.VISIBLE
            } else {
                View.GONE
            }

        // Only update text if it is different.
        updateLastUnsentMessage()

        // Selection count changes are debounced by 100 ms on the computation scheduler, so a burst
        // of toggles redraws the selection toolbar once, on the main thread.
        adapter.selectedMessageCountObservable
            .debounce(100, TimeUnit.MILLISECONDS, Schedulers.computation())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { count: Int ->
                    updateSelectionToolbar(
                        count
                    )
                }) { t -> CrashInDebug.with(TAG, t) }
            .addTo(mStartStopDisposables)

        // The compose area is hidden while the search view is open
        mSearchView.isOpenObservable
            .map { isOpen: Boolean -> !isOpen }
            .subscribe(
                { visible: Boolean -> mComposeContainer.isVisible = visible }
            ) { t -> CrashInDebug.with(TAG, t) }
            .addTo(mStartStopDisposables)

        // Copy and forward buttons follow presenter observables. Forward is also always hidden
        // inside the call screen.
        presenter.copySelectedVisibleObservable
            .subscribeOn(Schedulers.computation())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { visible: Boolean? ->
                    mSelectCopy.isVisible = visible!!
                }
            ) { t -> CrashInDebug.with(TAG, t) }
            .addTo(mStartStopDisposables)

        presenter.forwardSelectedVisibleObservable
            .subscribeOn(Schedulers.computation())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { visible: Boolean? ->
                    mSelectForward.isVisible = visible!! && !isInsideCallScreen
                }
            ) { t -> CrashInDebug.with(TAG, t) }
            .addTo(mStartStopDisposables)

        presenter.isTypingVisible
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ visible -> animateTyping(visible) }) { t -> CrashInDebug.with(TAG, t) }
            .addTo(mStartStopDisposables)

        // Periodically refreshes the title
        Observable.interval(500, 2_000, TimeUnit.MILLISECONDS, Schedulers.computation())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ t ->
                mTitleView.text = presenter.title
            }) { t -> CrashInDebug.with(TAG, t) }
            .addTo(mStartStopDisposables)
    }

    /**
     * Called when the screen is reused with a new bundle. If the bundle names a different
     * conversation, the expanded participants panel and the attach panel are closed first. The
     * current draft is then given to the presenter before initConversation loads the new bundle.
     */
    override fun onNewConfig(savedInstanceState: Bundle?) {
        super.onNewConfig(savedInstanceState)
        if (savedInstanceState != null && !presenter.isSameId(savedInstanceState)) {
            setExpandedParticipantsPanelVisibility(false)
            sendFileContainerVisible = false
            updateSendFileMenu()
        }
        if (mMessageText.isEnabled) {
            presenter.lastUnsentMessage = mMessageText.text
        }
        if (savedInstanceState != null) {
            presenter.initConversation(savedInstanceState)
        }
    }

    /**
     * Dispatches presenter events to UI actions. Each event's data is cast to the type that event
     * carries, such as Bundle, String, BriaError or XmppBuddy.
     */
    override fun onPresenterEvent(event: PresenterEvent) {
        val state = event.type as Events
        Log.d(TAG, "OnPresenterEvent " + state.name)
        when (state) {
            Events.GO_UP -> {
                // The typing notification is cleared before leaving. Navigation is delayed 500 ms
                // and skipped when the screen is hidden or embedded in a call.
                presenter.sendTypingNotification(false)
                if (isVisible && !isInsideCallScreen) {
                    post({ coordinator.flow().goUp() }, 500)
                }
            }
            Events.PUBLISH_ACTIVE_CONVERSATION -> publishActiveConversation(event.data as Bundle)
            // The bundle is sent to the conversation list 200 ms later, not at once.
            Events.DESELECT_ALL_CONVERSATIONS -> post(
                { sendMessage(event.data as Bundle, EScreenList.CONVERSATION_LIST) },
                200
            )
            Events.CONVERSATION_UPDATED -> updateScreen()
            Events.SET_INPUT_TEXT -> setInputText(event.data as Editable?)
            Events.TITLE_UPDATED -> {
                mTitleView.text = (event.data as String?) ?: presenter.title
                invalidateMenu()
            }
            Events.INVALIDATE_MENU -> invalidateMenu()
            Events.GO_TO_CONTACT_EDIT_SCREEN -> {
                if (event.data != null) {
                    val data = event.data as Bundle
                    // On tablets the contact editor opens as a full-screen overlay dialog; on
                    // phones it is a normal navigation step.
                    if (isInTabletMode) {
                        showDialog(CONTACT_EDIT_OVERLAY, data)
                    } else {
                        coordinator.flow(data)
                            .goTo(EScreenList.CONTACT_EDIT)
                    }
                }
            }
            Events.GO_TO_ADD_XMPP_BUDDY_SCREEN -> if (event.data != null) coordinator.flow(event.data as Bundle)
                .goTo(EScreenList.XMPP_BUDDY_ADD)
            Events.ON_IM_ERROR -> {
                val error = event.data as BriaError
                toastLong(error.description)
            }
            Events.SHOW_XMPP_NUMBER_CHOOSER -> {
                val buddy = event.data as XmppBuddy
                val bundle = Bundle()
                val key = buddy.key
                bundle.putBundle("IN_BUDDY_KEY", key.toBundle())
                showScreenForResult(EScreenList.CHOOSE_NUMBER_OF_BUDDY, bundle)
            }
            Events.SHOW_TOAST -> {
                // Toast data may be a string resource id or literal text; any other type is
                // ignored.
                if (event.data is Int) {
                    toastShort(event.data as Int)
                }
                if (event.data is String) {
                    toastShort(event.data as String)
                }
            }
            Events.FORWARD_MESSAGES -> {
                if (event.data != null) {
                    coordinator.flow()
                        .withBundle(event.data as Bundle)
                        .goTo(EScreenList.CONVERSATION)
                }
                adapter.clearSelection()
            }
            Events.START_CONVERSATION -> {
                if (event.data != null) coordinator.flow()
                    .withBundle(event.data as Bundle)
                    .goTo(EScreenList.CONVERSATION)
            }
            // The compose box is enabled or disabled quietly (no toast). One-to-one chats also
            // re-check the attach button and close the attach panel if files can no longer be
            // sent, while rooms and group chats refresh the header instead.
            Events.CHAT_STATE_CHANGED -> {
                updateComposeTextView(canSendMessage(false))
                if (!presenter.isChatRoom && !presenter.isGroupChat) {
                    mSendFile.visibility = if (canSendFile()) View.VISIBLE else View.GONE
                    if (!canSendFile()) {
                        sendFileContainerVisible = false
                    }
                    updateSendFileMenu()
                } else {
                    setupActionBar()
                }
                invalidateMenu()
            }
            Events.UPDATE_ACTION_BAR -> setupActionBar()
            // Appends the word after a space by replacing the whole text with a plain String.
            Events.ADD_MESSAGE_WORD -> mMessageText.setText(mMessageText.text.toString() + " " + event.data)
            Events.CLEAR_SELECTION -> adapter.clearSelection()
            Events.UPDATE_PARTICIPANTS_BAR -> updateParticipantsContainer()
            Events.GO_TO_CHAT_ROOM -> coordinator.flow(event.data as Bundle)
                .goTo(EScreenList.CONVERSATION)
            Events.SEND_TO_CLIPBOARD -> {
                // Copying to the clipboard only happens when MDM allows it. The selection is
                // cleared either way, and a different toast tells the user when some messages were
                // left out.
                if (presenter.mdmAllowsCopying) {
                    val data = event.data as InstantMessageDataProvider.GetSelectedMessagesAsStringResult
                    val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    val clip = ClipData.newPlainText("", data.text)
                    clipboard.setPrimaryClip(clip)

                    if (data.someWereSkipped) {
                        toastShort(R.string.tSomeOfTheMessagesWereNotCopied)
                    } else {
                        toastShort(R.string.tMessagesCopiedToClipboard)
                    }
                }
                adapter.clearSelection()
            }
            Events.CLOSE_SEARCH_VIEW -> mSearchView.close()
            else -> {}
        }
    }

    /**
     * Enabled means "type to compose". Disabled shows why for rooms and group chats, an empty hint
     * for other chats, and drops focus so the keyboard has no target.
     */
    private fun updateComposeTextView(canSendMessage: Boolean) {
        if (canSendMessage) {
            mMessageText.hint = getString(R.string.tTypeToCompose)
            mMessageText.isEnabled = true
        } else {
            mMessageText.hint = if (presenter.isChatRoom) {
                getString(R.string.tRoomNotAvailable)
            } else if (presenter.isGroupChat) {
                getString(R.string.tBuddiesGroupChatNotCapable)
            } else {
                ""
            }
            mMessageText.clearFocus()
            mMessageText.isEnabled = false
        }
    }

    /**
     * Each resume re-validates the conversation, updates the SMS counter for the current draft
     * length, refreshes the whole header, and reloads the messages. Focus goes to the compose box
     * only on phones outside the call screen.
     */
    override fun onResume() {
        super.onResume()
        presenter.validateConversation()
        letterCounter.text = presenter.getSMSCounterValue(mMessageText.text.length)

        if (!isInTabletMode && !isInsideCallScreen) {
            EditTextUtils.requestFocusAndPreserveSelection(mMessageText)
        }
        updateScreen()
        adapter.parseHyperlinks(presenter.shouldParseHyperlinks())
        adapter.reloadConversationMessages()
    }

    /**
     * The conversation id is stored next to the list scroll state, so a later restore can check
     * that the scroll belongs to the same conversation. The selection is saved only while the
     * compose box is enabled.
     */
    override fun onSaveState(out: Bundle) {
        super.onSaveState(out)
        out.putParcelable(KEY_LAYOUT_STATE_LIST, layoutManager.onSaveInstanceState())
        out.putLong(
            KEY_LAYOUT_STATE_SAVED_CONVERSATION_ID,
            presenter.conversationData.id
        )
        out.putBoolean(
            KEY_LAYOUT_STATE_NEW_MESSAGES_FLAG,
            mMoreMessagesContainer.visibility == View.VISIBLE
        )
        out.putBoolean(KEY_FILE_CONTAINER_VISIBLE, sendFileContainerVisible)
        out.putBoolean(
            KEY_EXPANDED_PARTICIPANT_PANEL_VISIBLE,
            expandedParticipantsContainer.isVisible
        )
        out.putBoolean(KEY_LAYOUT_STATE_FOCUSED, mMessageText.isFocusable)
        if (mMessageText.isEnabled) {
            out.putInt(MESSAGE_SELECTION_START_KEY, mMessageText.selectionStart)
            out.putInt(MESSAGE_SELECTION_END_KEY, mMessageText.selectionEnd)
        }
        out.putBundle(SEARCH_STATE, mSearchView.saveState())
    }

    /**
     * The list scroll is not applied here. It is copied into lastListState and applied in
     * listUpdated, after the adapter has loaded rows. Banner, attach panel and participants panel
     * state are restored only when list state exists.
     */
    override fun onRestoreState(savedInstance: Bundle) {
        super.onRestoreState(savedInstance)
        val listState = savedInstance.getParcelable<Parcelable>(KEY_LAYOUT_STATE_LIST)

        if (listState != null) {
            lastListState = Bundle()
            lastListState!!.putParcelable(KEY_LAYOUT_STATE_LIST, listState)
            lastListState?.putLong(
                KEY_LAYOUT_STATE_SAVED_CONVERSATION_ID,
                savedInstance.getLong(KEY_LAYOUT_STATE_SAVED_CONVERSATION_ID, -1)
            )
            mMoreMessagesContainer.visibility =
                if (savedInstance.getBoolean(KEY_LAYOUT_STATE_NEW_MESSAGES_FLAG, false)) {
                    View.VISIBLE
                } else {
                    View.GONE
                }
            sendFileContainerVisible =
                savedInstance.getBoolean(KEY_FILE_CONTAINER_VISIBLE, false)
            setExpandedParticipantsPanelVisibility(
                savedInstance.getBoolean(
                    KEY_EXPANDED_PARTICIPANT_PANEL_VISIBLE,
                    false
                )
            )

            updateSendFileMenu()
        }
        // The selection defaults to the end of the current text and is clamped to its length. For
        // example, a saved start of 12 with 5 characters now present puts the cursor at 5.
        val start = savedInstance.getInt(MESSAGE_SELECTION_START_KEY, mMessageText.length())
        val end = savedInstance.getInt(MESSAGE_SELECTION_END_KEY, mMessageText.length())

        mSearchView.restoreState(
            savedInstance.getBundle(SEARCH_STATE)
        )
        mMessageText.setSelection(
            min(start, mMessageText.length()),
            min(end, mMessageText.length())
        )
    }

    /**
     * Files can only be sent when file transfer is enabled and messages can be sent; no toast is
     * shown.
     */
    private fun canSendFile(): Boolean {
        return presenter.isFileTransferEnabled && canSendMessage(false)
    }

    /**
     * A count of zero shows the normal toolbars. Any other count swaps them for the selection
     * toolbar showing that count.
     */
    private fun updateSelectionToolbar(selectedMessageCount: Int) {
        mSelectDelete.isVisible = presenter.isDeleteSelectedMessagesVisible
        mSelectNumber.text = "$selectedMessageCount"
        if (selectedMessageCount == 0) {
            mSelectToolbar.visibility = View.GONE
            mFakeToolbar.visibility = View.VISIBLE
            mToolbar.visibility = View.VISIBLE
        } else {
            mSelectToolbar.visibility = View.VISIBLE
            mToolbar.visibility = View.GONE
            mFakeToolbar.visibility = View.GONE
        }
    }

    /**
     * Removes items that do not apply to this conversation. Most conversation-changing actions are
     * also removed inside the call screen.
     */
    override fun updateMenuItems(menu: android.view.Menu, updateKey: String?) {
        super.updateMenuItems(menu, updateKey)
        if (!presenter.canAddMoreParticipants() || isInsideCallScreen) {
            menu.removeItem(R.id.mi_chat_add_more)
        }
        if (!presenter.canCall() || isInsideCallScreen) {
            menu.removeItem(R.id.mi_chat_call)
        }
        // Starting a conference needs collaboration enabled, a non-empty host link, no embedding
        // in a call, and not a room the user has left remotely. Inviting needs all of that plus a
        // conference that is live and hosted.
        if (presenter.collabEnabled()) {
            val hostLink =
                BriaGraph.settings.getStr(ESetting.CollabHostConferenceLink)
            if (hostLink.isEmpty() ||
                isInsideCallScreen ||
                (presenter.isChatRoom && presenter.isRemotelyLeft)
            ) {
                menu.removeItem(R.id.mi_chat_start_conf)
            }
        } else {
            menu.removeItem(R.id.mi_chat_start_conf)
        }
        if (presenter.collabEnabled()) {
            val hostLink = BriaGraph.settings.getStr(ESetting.CollabHostConferenceLink)
            if (hostLink.isEmpty() ||
                !presenter.isConferenceLive || !presenter.isConferenceHosted ||
                isInsideCallScreen ||
                presenter.isChatRoom && presenter.isRemotelyLeft
            ) {
                menu.removeItem(R.id.mi_invite_to_conf)
            }
        } else {
            menu.removeItem(R.id.mi_invite_to_conf)
        }
        if (!presenter.cannedEnabled()) {
            menu.removeItem(R.id.mi_chat_canned)
        }
        if (!presenter.isDeleteConversationMenuItemVisible ||
            isInsideCallScreen
        ) {
            menu.removeItem(R.id.mi_chat_delete)
        }
        if (!presenter.isDeleteChatRoomMenuItemVisible ||
            isInsideCallScreen
        ) {
            menu.removeItem(R.id.mi_chat_delete_room)
        }
        if (!presenter.isLeaveRoomMenuItemVisible ||
            isInsideCallScreen
        ) {
            menu.removeItem(R.id.mi_chat_leave_room)
        }
        if (!presenter.canSaveBuddy()) {
            menu.removeItem(R.id.mi_chat_add_buddy)
        }
        if (!presenter.canSaveContact()) {
            menu.removeItem(R.id.mi_chat_add_contact)
        }
        if (!presenter.canViewContact()) {
            menu.removeItem(R.id.mi_chat_view_buddy)
        }
        if (!presenter.canAddToExisting()) {
            menu.removeItem(R.id.mi_chat_add_to_existing)
        }
        if (!presenter.isChatRoom && !presenter.isGroupChat) {
            menu.removeItem(R.id.mi_chat_search)
        }
        if (!presenter.canOpenChatRoomMembersScreen
        ) {
            menu.removeItem(R.id.mi_chat_room_members)
        }
        if (!presenter.isChatRoom ||
            presenter.isRemotelyLeft
        ) {
            menu.removeItem(R.id.mi_chat_room_configuration)
        }
    }

    /**
     * Clicks arriving during the 500 ms lockout skip the when block and go straight to the base
     * handler. Handled items return true.
     */
    override fun onMenuItemClick(item: MenuItem): Boolean {
        if (menuItemClickEnabled) {
            menuItemClickEnabled = false
            post({ menuItemClickEnabled = true }, 500)

            when (item.itemId) {
                R.id.mi_chat_add_buddy -> {
                    // Only SIP buddies need the contacts permission. If it has to be requested,
                    // the action continues in onRequestPermissionsResult with the same request
                    // code.
                    if (presenter.conversationType == ChatType.SIP) {
                        // Contacts permission is needed for this feature.
                        if (checkOrRequestContactsPermission(CP_PERMISSION_ADD_SIP_BUDDY)) {
                            presenter.handleSaveBuddy()
                        }
                    } else {
                        presenter.handleSaveBuddy()
                    }
                    return true
                }
                R.id.mi_chat_add_contact -> {
                    // Contacts permission is needed for this feature.
                    if (checkOrRequestContactsPermission(CP_PERMISSION_ADD_CONTACT_FROM_CONVERSATION_DISPLAY)) {
                        presenter.handleSaveContact()
                    }
                    return true
                }
                R.id.mi_chat_add_to_existing -> {
                    // Contacts permission is needed for this feature.
                    if (checkOrRequestContactsPermission(CP_PERMISSION_UPDATE_CONTACT_FROM_CONVERSATION_DISPLAY)) {
                        showContactPicker()
                    }
                    return true
                }
                R.id.mi_chat_add_more -> {
                    // The draft is saved before opening a picker, so it survives the screen
                    // change. Participants already present are passed so the picker can show them.
                    saveComposedText()
                    val bundle = Bundle()
                    bundle.putStringArrayList("present", presenter.participantList)
                    bundle.putSerializable("BUDDY_TYPE", XmppBuddy::class.java)
                    showScreenForResult(EScreenList.BUDDY_PICKER, bundle)
                    return true
                }
                R.id.mi_chat_call -> {
                    presenter.call()
                    return true
                }
                R.id.mi_chat_start_conf -> {
                    presenter.startHostWithParticipantInvite()
                    return true
                }
                R.id.mi_invite_to_conf -> {
                    presenter.inviteParticipantToJoinConf()
                    return true
                }
                R.id.mi_chat_canned -> {
                    saveComposedText()
                    showScreenForResult(EScreenList.CANNED_IM)
                    BIAnalytics.get().reportUIClick("quick-responses-used-in-chat")
                    return true
                }
                R.id.mi_chat_delete,
                R.id.mi_chat_delete_room -> {
                    showDialog(DELETE_CHAT_DIALOG)
                    return true
                }
                R.id.mi_chat_leave_room -> {
                    presenter.handleDeleteConversation()
                    return true
                }
                R.id.mi_chat_view_buddy -> {
                    val participantBundle = presenter.participantBundle
                    if (participantBundle == null) {
                        CrashInDebug.with(
                            TAG,
                            "Clicked on 'view buddy' item, but no participant bundle available. Conversation data: ${presenter.conversationData}"
                        )
                    } else {
                        Orion.get().showActivity(
                            activity,
                            EPhoneActivityList.MAIN,
                            "INTENT_ACTION_SHOW_CONTACT",
                            participantBundle,
                            false
                        )
                    }
                    return true
                }
                // This branch has no return, so after opening search it continues to the base
                // onMenuItemClick.
                R.id.mi_chat_search -> {
                    mSearchView.open(true)
                }

                R.id.mi_chat_room_configuration -> {
                    // Room configuration opens only when the room is active; otherwise the user
                    // gets a "service not ready" toast.
                    if (presenter.isActiveRoom) {
                        val bundle = Bundle(2)
                        bundle.putLong("CHAT_ROOM", presenter.conversationData.id)
                        goToChatRoom(bundle)
                    } else {
                        toastLong(getString(R.string.tChatRoomServiceNotReady))
                    }
                    return true
                }
                R.id.mi_chat_room_members -> {
                    val bundle = Bundle(1)
                    bundle.putLong("KEY_CHAT_ROOM_ID", presenter.conversationData.id)
                    coordinator.flow().withBundle(bundle)
                        .goTo(EScreenList.CHAT_ROOM_MEMBERS_SCREEN_PARENT_CONV_SCREEN)

                    return true
                }
            }
        }
        return super.onMenuItemClick(item)
    }

    /**
     * Builds the dialogs used by showScreenForResult. On tablets the buddy, SMS and contact
     * pickers use style 9 with the conversation's toolbar colour; on phones they and the other
     * pickers are full screen.
     */
    override fun createDialogForResult(whichScreen: IScreenEnum, data: Bundle): ScreenHolderDialog {
        if (whichScreen === EScreenList.CHOOSE_NUMBER_OF_BUDDY) {
            return ScreenHolderDialog.builder(activity)
                .screen(EScreenList.CHOOSE_NUMBER_OF_BUDDY).style(0)
                .showTitle(false).bundle(data).build()
        } else if (whichScreen === EScreenList.BUDDY_PICKER || whichScreen === EScreenList.SMS_PICKER ||
            whichScreen === EScreenList.CONTACT_PICKER
        ) {
            return if (isInTabletMode) {
                ScreenHolderDialog.builder(activity)
                    .screen(whichScreen)
                    .style(9)
                    .backgroundColor(Coloring.decodeColor(presenter.toolbarColor))
                    .bundle(data)
                    .build()
            } else {
                ScreenHolderDialog.builder(activity)
                    .screen(whichScreen)
                    .style(ScreenHolderDialog.STYLE_FULL_SCREEN)
                    .bundle(data).build()
            }
        } else if (whichScreen === EScreenList.CANNED_IM) {
            return ScreenHolderDialog.builder(activity)
                .screen(whichScreen)
                .style(ScreenHolderDialog.STYLE_FULL_SCREEN)
                .bundle(data)
                .build()
        } else if (whichScreen === EScreenList.GALLERY) {
            return ScreenHolderDialog.builder(activity).screen(whichScreen)
                .style(ScreenHolderDialog.STYLE_FULL_SCREEN)
                .bundle(data)
                .build()
        } else if (whichScreen === EScreenList.FILE_PICKER) {
            return ScreenHolderDialog.builder(activity).screen(whichScreen)
                .style(ScreenHolderDialog.STYLE_FULL_SCREEN)
                .bundle(data)
                .build()
        }
        return super.createDialogForResult(whichScreen, data)
    }


    /**
     * The contact picker is limited to one choice; onNewMessage reads only the first returned id.
     */
    private fun showContactPicker() {
        val bundle = Bundle(1)
        bundle.putInt("max_number_of_choices", 1)
        showScreenForResult(EScreenList.CONTACT_PICKER, bundle)
    }

    private fun goToChatRoom(bundle: Bundle) {
        coordinator.flow(bundle).goTo(EScreenList.CHAT_ROOM_DETAILS_SCREEN)
    }

    /**
     * Stops typing state, detaches from the presenter and saves the draft before the text watcher
     * is removed. Only a finishing stop closes the search view and drops its handler.
     */
    override fun onStop(finishing: Boolean) {
        super.onStop(finishing)
        presenter.sendTypingNotification(false)
        presenter.unsubscribe()
        saveComposedText()
        activity.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)
        mMessageText.removeTextChangedListener(mMessageTextWatcher)

        if (finishing) {
            mSearchView.close()
            mSearchView.setEventHandler(null)
        }
    }

    override fun onPause(finishing: Boolean) {
        super.onPause(finishing)
        presenter.sendTypingNotification(false)
        hideKeyboard()
    }

    /**
     * Saves composed text when something happens on the end of execution.
     */
    protected fun saveComposedText() {
        if (mMessageText.isEnabled) {
            presenter.lastUnsentMessage = mMessageText.text
        }
    }

    /**
     * The header shows the title, the private-room icon and the presence icon. The subtitle is
     * hidden for group, SMS and collaboration chats or when it is blank.
     */
    private fun setupActionBar() {
        mTitleView.text = presenter.title
        privateChatRoomIcon.isVisible = presenter.isPrivateChatRoom
        if (presenter.isPresenceIconVisible) {
            val presenceIcon = presenter.presenceIcon
            mPresenceIcon.setImageResource(presenceIcon)
            mPresenceIcon.visibility = View.VISIBLE
        } else {
            mPresenceIcon.visibility = View.GONE
        }
        mSubtitleView.text = presenter.subtitleText
        mSubtitleView.visibility = if (presenter.isGroupChat || presenter.isSMS || presenter.isCollab ||
            mSubtitleView.text.isNullOrBlank()
        ) {
            View.GONE
        } else {
            View.VISIBLE
        }
    }

    /**
     * Enforces the message length, sends typing notifications, and keeps mention spans in line
     * with the text.
     */
    private val mMessageTextWatcher: TextWatcher = object : TextWatcher {

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            // A toast is shown once the text reaches the limit; afterTextChanged does the
            // trimming.
            if (s.length >= presenter.messageMaxLength) {
                toastLong(R.string.tMaxMeassage)
            }
        }

        // Guard that makes any re-entrant afterTextChanged, fired by edits during the mention
        // pass, skip running that pass again.
        private var inAssignSpansIfMentionWithDisplayName = false

        override fun afterTextChanged(s: Editable) {
            // Non-empty text reports typing and empty text reports stopped, on every change.
            presenter.sendTypingNotification(!TextUtils.isEmpty(s))

            // Check text length and cut if max length is exceeded
            while (s.length > presenter.messageMaxLength) {
                // Trimming removes two characters when the last two form an emoji, so the emoji is
                // not split in half. For example, with a limit of 1000 and a paste that reaches
                // 1003, the loop removes characters until the length is 1000 or less.
                if (ImpsUtils.isLast2CharEmoji(s)) {
                    s.delete(s.length - 2, s.length)
                } else {
                    s.delete(s.length - 1, s.length)
                }

            }

            if (!inAssignSpansIfMentionWithDisplayName) {
                inAssignSpansIfMentionWithDisplayName = true

                try {
                    assignSpansIfMentionWithDisplayName(
                        text = s,
                        isChatRoom = { presenter.isChatRoom },
                        getBuddyByDisplayName = {
                            presenter.getBuddyByDisplayName(it)
                        },
                        spanForeColor = activity.resources.getColor(InstantMessageListAdapter.linkColor)
                    )
                } finally {
                    inAssignSpansIfMentionWithDisplayName = false
                }
            }

            // Runs after the mention pass, so spans damaged by this edit are removed even when no
            // new mention was made.
            stripInvalidSpans(s)
        }
    }

    /**
     * Full refresh from presenter state: header, adapter account, whether messages can be sent
     * (with a toast), menu and pull-to-refresh. Chat rooms also get mention autocomplete.
     */
    private fun updateScreen() {
        mTitleView.text = presenter.title
        adapter.accountId = presenter.accountUserAtDomain ?: ""
        adapter.isHardwired = presenter.isHardwiredSession
        setupActionBar()
        updateComposeTextView(canSendMessage(true))
        if (presenter.isChatRoom) {
            val chatRoom = presenter.conversationData.chatRoom
            chatRoomMentionsAdapter.setChatRoom(Optional.fromNullable(chatRoom))
            mMessageText.setAdapter(chatRoomMentionsAdapter)
            // A threshold of 1 shows mention suggestions after one typed character after the
            // tokenizer's trigger.
            mMessageText.threshold = 1
            mMessageText.setTokenizer(ChatRoomMentionsTokenizer())
        } else {
            mMessageText.setRawInputType(EditorInfo.TYPE_CLASS_TEXT)
            mMessageText.setAdapter(null)
        }
        invalidateMenu()
        updateSwipeRefresh()

        // When remote sync is on, the refresh spinner is shown until a list update or a 5-second
        // timeout.
        if (presenter.remoteSyncEnabled()) {
            fetchSyncedMsgsStart()
        }

        if (MdmUtils.isCopyPasteRestricted(activity)) {
            MdmUtils.blockCopyPasteOnEditText(mMessageText)
        }

        updateParticipantsContainer()
        mSendFile.visibility = if (canSendFile()) View.VISIBLE else View.GONE
        updateSendFileMenu()
        // A conversation without a chat room always has its search closed.
        if (presenter.conversationData.chatRoom == null) {
            mSearchView.close()
        }
    }

    private fun updateParticipantsContainer() {
        if (presenter.isParticipantsContainerVisible) {
            participantsPanel.visibility = View.VISIBLE
            condensedParticipantsText.text = presenter.participantNames
            expandedParticipantsText.text = presenter.participantsText
        } else {
            participantsPanel.visibility = View.GONE
        }
    }

    private fun updateLastUnsentMessage() {
        val lastUnsentMessage = presenter.lastUnsentMessage
        if (lastUnsentMessage != mMessageText.text) {
            if (!TextUtils.isEmpty(lastUnsentMessage)) {
                mMessageText.setText(lastUnsentMessage)
            } else {
                mMessageText.setText("")
            }
        }
    }

    /**
     * Only on tablets outside the call screen: it first navigates to the conversation list for
     * this conversation type, then sends the bundle to it 333 ms later.
     */
    private fun publishActiveConversation(dataBundle: Bundle) {
        if (isInTabletMode && !isInsideCallScreen) {
            val bundle = Bundle()
            bundle.putInt("CONVERSATION_TYPE", presenter.conversationType.typeId)
            coordinator.flow()
                .withBundle(bundle)
                .goTo(EScreenList.CONVERSATION_LIST)
            mHandler.postDelayed({
                sendMessage(dataBundle, EScreenList.CONVERSATION_LIST)
            }, 333L)
        }
    }

    /**
     * Stopping resets the animation to frame 0, so it restarts cleanly. Starting is skipped while
     * the animation is already running.
     */
    private fun animateTyping(showAnimation: Boolean) {
        if (showAnimation) {
            typingImage.visibility = View.VISIBLE
            if (!animationDrawable!!.isRunning) {
                animationDrawable!!.start()
            }
        } else {
            animationDrawable?.stop()
            animationDrawable?.selectDrawable(0)
            typingImage.visibility = View.GONE
        }
    }

    /**
     * Handles clicks on the compose and selection controls. The base onClick runs afterwards for
     * every view.
     */
    override fun onClick(view: View) {
        when (view.id) {
            R.id.compose_message_send_file -> {
                // Toggles the attach panel; on phones, opening it also hides the keyboard in
                // updateSendFileMenu.
                sendFileContainerVisible = !sendFileContainerVisible
                updateSendFileMenu()
            }
            R.id.compose_message_send_doc -> showScreenForResult(EScreenList.FILE_PICKER)
            R.id.compose_message_send_image -> {
                val sendMessageBundle = Bundle()
                sendMessageBundle.putString("SENDER_NAME", presenter.title)
                showScreenForResult(
                    EScreenList.GALLERY, sendMessageBundle
                )
            }
            R.id.compose_message_text_voice -> {
                val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                intent.putExtra(
                    RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                    RecognizerIntent.LANGUAGE_MODEL_FREE_FORM
                )
                intent.putExtra(
                    RecognizerIntent.EXTRA_PROMPT,
                    activity.getString(R.string.tWaitingForVoice)
                )
                // The result is delivered to the activity, not to this screen.
                activity.startActivityForResult(intent, INTENT_CODE_VOICE_INPUT_IM)
            }
            R.id.compose_message_send_message -> sendMessage()
            // Jumps to the newest message; the scroll listener then hides the banner.
            R.id.conversation_screen_more_messages_container -> recyclerList.scrollToPosition(
                adapter.getItemCount() - 1
            )
            R.id.conversation_screen_msel_back -> adapter.clearSelection()
            R.id.conversation_screen_msel_copy -> copySelectedMessages()
            R.id.conversation_screen_msel_del -> showDialog(DIALOG_DELETE_IMS)
            R.id.conversation_screen_msel_forward -> openForwardToDialog()
            R.id.conversation_screen_participants_panel_condensed_participants_button_show -> setExpandedParticipantsPanelVisibility(
                true
            )
            R.id.conversation_screen_participants_panel_expanded_participants_hide_button -> setExpandedParticipantsPanelVisibility(
                false
            )
        }
        super.onClick(view)
    }

    /**
     * On phones the attach panel and the keyboard never show together: opening the panel hides the
     * keyboard, and onSoftKeyboardOpen closes the panel.
     */
    private fun updateSendFileMenu() {
        if (sendFileContainerVisible && !isInTabletMode) {
            hideKeyboard()
        }
        mSendFileContainer.visibility = if (sendFileContainerVisible) {
            View.VISIBLE
        } else {
            View.GONE
        }
    }

    override fun onSoftKeyboardOpen(keyboardHeightPx: Int) {
        if (!isInTabletMode) {
            // Need to close the send panel when keyboard is open
            sendFileContainerVisible = false
            updateSendFileMenu()
        }
    }

    private fun copySelectedMessages() {

        presenter.prepareSelectedMessagesForCopying()

    }

    /**
     * Returns false without sending when a Wi-Fi-only account has no Wi-Fi, or when the presenter
     * refuses (with a toast). Mention spans are replaced with wire text just before sending.
     */
    private fun sendMessage(): Boolean {
        if (presenter.isWifiOnlyRegistration && presenter.noWiFiConnectivity()) {
            checkWiFiWarning()
            return false
        }
        if (!canSendMessage(true)) {
            return false
        }
        val mentionsHandledText = mMessageText.text.let {
            replaceDisplayNamesWithMentions(it)
        }

        val isSuccess = presenter.sendMessage(mentionsHandledText.toString())

        // The box and the stored draft are cleared only after a successful send, so a failed send
        // keeps what the user typed.
        if (isSuccess) {
            mMessageText.setText("")

            // needed to clear the last unsent message
            presenter.lastUnsentMessage = null
        }

        return isSuccess
    }

    /**
     * presenter.canSendMessages returns 0 when sending is allowed, and otherwise a string resource
     * id with the reason. The toast appears only when asked for and when the screen is visible.
     */
    private fun canSendMessage(showNotice: Boolean): Boolean {
        val errorResId = presenter.canSendMessages()
        if (showNotice && errorResId != 0 && isVisible) {
            toastShort(errorResId)
        }
        return errorResId == 0
    }

    override fun onDestroy(finishing: Boolean) {
        super.onDestroy(finishing)
        adapter.cleanup()
        chatRoomMentionsAdapter.close()
    }

    /**
     * Results from pickers that return bundles. The SMS picker result is used only for a forward
     * action, and the contact picker uses only its first id.
     */
    override fun onNewMessage(data: Bundle, sender: IScreenEnum) {
        super.onNewMessage(data, sender)
        when (sender) {
            EScreenList.CHOOSE_NUMBER_OF_BUDDY -> {
                val number = data.getString("RESULT_SELECTED_NUMBER")
                presenter.callXmppNumber(number)
            }
            EScreenList.SMS_PICKER -> {
                invalidateMenu()
                if (data.containsKey(ConvPresenter.KEY_CHAT_ACTION) &&
                    ConvPresenter.ACTION_FORWARD == data.getString(ConvPresenter.KEY_CHAT_ACTION)
                ) {
                    val smsList =
                        data.getParcelableArrayList<PhoneNumber>("selected_numbers")
                    if (smsList != null) {
                        presenter.forwardSMSTo(smsList)
                    }
                }
            }
            EScreenList.CONTACT_PICKER -> {
                val contactList = data.getStringArrayList("contacts_ids")
                if (contactList != null && contactList.isNotEmpty()) {
                    presenter.handleAddToExisting(contactList[0])
                }
            }
            else -> {}
        }
    }

    /**
     * Results from pickers that return objects. Empty file or image selections show a toast and
     * send nothing, and gallery items are sent as file paths taken from their URIs.
     */
    override fun onNewMessageObject(message: Any, sender: IScreenEnum) {
        when (sender) {
            EScreenList.BUDDY_PICKER -> {
                handleBuddyPickerMessageAction(message as BuddyPickerScreen.Result)
            }
            EScreenList.CANNED_IM -> {
                parseCannedIm((message as CannedImScreen.Result).messageText)
            }
            EScreenList.FILE_PICKER -> {
                val filePickerResult = message as FilePickerScreen.Result
                BIAnalytics.get().reportUIClick(" file-transfer-send")
                val files = filePickerResult.files
                if (files.isEmpty()) {
                    toastShort(R.string.tNoFiles)
                    return
                }
                presenter.sendFiles(files.toTypedArray())
            }
            EScreenList.GALLERY -> {
                val galeryResult = message as GalleryScreen.Result
                BIAnalytics.get().reportUIClick(" file-transfer-send")
                val selectedImages = galeryResult.galleryItems
                if (selectedImages.isEmpty()) {
                    toastShort(R.string.tNoImages)
                    return
                }
                val imagesPaths = Array(selectedImages.size) { i ->
                    FileInfo.FilePath(selectedImages[i].uri.path.toString())
                }
                presenter.sendImages(imagesPaths)
            }
            else -> {
                super.onNewMessageObject(message, sender)
            }
        }
    }

    /**
     * A bundle with a chat action is a forward request and is handled only when the action is
     * ACTION_FORWARD. Without one, the picked buddies are added as participants, keeping only
     * XmppBuddy entries.
     */
    fun handleBuddyPickerMessageAction(result: BuddyPickerScreen.Result) {
        invalidateMenu()

        if (result.originalBundle.containsKey(ConvPresenter.KEY_CHAT_ACTION)) {
            if (result.originalBundle.getString(
                    ConvPresenter.KEY_CHAT_ACTION
                ) == ConvPresenter.ACTION_FORWARD
            ) {
                presenter.forwardSelectedMessagesTo(result.buddies)
            }
        } else {
            presenter.addParticipants(result.buddies.filterIsInstance<XmppBuddy>())
        }
    }

    /**
     * Builds dialogs requested by showDialog. The delete-chat dialog cannot be cancelled and, when
     * confirmed, calls the same presenter method as "leave room".
     */
    override fun createDialog(which: Int, data: Bundle?): Dialog {
        return if (which == DIALOG_DELETE_IMS) {
            AlertDialog.Builder(activity)
                .setTitle(R.string.tDelete)
                .setMessage(
                    String.format(
                        getString(R.string.tDeleteMessages),
                        adapter.selectedMessageCount
                    )
                )
                .setIcon(R.drawable.ic_delete)
                .setCancelable(true)
                .setPositiveButton(R.string.tYes) { _: DialogInterface, _: Int -> presenter.deleteSelectedMessages() }
                .setNegativeButton(R.string.tNo) { _: DialogInterface?, _: Int -> }
                .create()
        } else if (which == DELETE_CHAT_DIALOG) {
            val msg = if (presenter.conversationData.isChatRoom) {
                getString(R.string.tChatRoomAreYouSureYouWantToDeleteThisRoom)
            } else {
                getString(R.string.tAreYouSureDialog)
            }
            val alertDialogBuilder = AlertDialog.Builder(
                activity
            )
            alertDialogBuilder
                .setMessage(msg)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.tYes)) { _: DialogInterface?, _: Int -> presenter.handleDeleteConversation() }
                .setNegativeButton(getString(R.string.tNo)) { _: DialogInterface?, _: Int -> }

            return alertDialogBuilder.create()
        } else if (which == CONTACT_EDIT_OVERLAY) {
            val builder = ScreenHolderDialog.builder(activity)
                .screen(EScreenList.CONTACT_EDIT)
                .style(ScreenHolderDialog.STYLE_FULL_SCREEN)
                .bundle(data)
            return builder.build()
        } else if (which == CHAT_ROOM_OVERLAY) {
            val builder = ScreenHolderDialog.builder(activity)
                .screen(EScreenList.CHAT_ROOM_DETAILS_SCREEN)
                .style(ScreenHolderDialog.STYLE_FULL_SCREEN)
                .bundle(data)
            return builder.build()
        } else {
            return super.createDialog(which, data)
        }
    }

    /**
     * Inserts a canned reply in place of the current selection. For example, "Hello world" with 6
     * to 11 selected and "there" gives "Hello there" with the cursor at 11. A cursor past 1000 is
     * moved to 1000, with a toast.
     */
    private fun parseCannedIm(message: String?) {
        val text = mMessageText.text.toString()
        val start = mMessageText.selectionStart
        val end = mMessageText.selectionEnd
        mMessageText.setText(
            text.substring(0, start) +
                    message +
                    text.substring(end)
        )
        var cursorPosition = start + message!!.length

        // Keep the cursor within the maximum message length
        if (cursorPosition > 1000) {
            Toast.makeText(activity, R.string.tMaxMeassage, Toast.LENGTH_LONG).show()
            cursorPosition = 1000
        }
        mMessageText.setSelection(cursorPosition)
        mMessageText.requestFocus()
    }

    override fun getPresenterClass(): Class<Presenter> {
        // Unchecked cast: subclasses with a narrower Presenter type get ConvPresenter's class.
        return ConvPresenter::class.java as Class<Presenter>
    }

    /**
     * The visible title is drawn in mTitleView from presenter.title, not from this value.
     */
    override fun getTitle(): String {
        return ""
    }

    /**
     * SMS conversations forward through the SMS picker and others through the buddy picker. When
     * file transfers are selected, the buddy picker allows one recipient and offers only XMPP
     * buddies.
     */
    open fun openForwardToDialog() {
        saveComposedText()
        val data = Bundle()
        data.putString(ConvPresenter.KEY_CHAT_ACTION, ConvPresenter.ACTION_FORWARD)
        if (!presenter.conversationData.type.isSMS) {
            data.putBoolean("FORWARD_TO", true)
            if (presenter.dataProvider.hasTransferMessagesInSelection()) {
                data.putInt("max_number_of_choices", 1)
            }
            if (presenter.dataProvider.selectedFileTransferMessages.isNotEmpty()) {
                data.putSerializable("BUDDY_TYPE", XmppBuddy::class.java)
            }
            showScreenForResult(EScreenList.BUDDY_PICKER, data)
        } else {
            showScreenForResult(EScreenList.SMS_PICKER, data)
        }
    }

    /**
     * Counts as at the bottom when the second-to-last row or a later one is visible. For example,
     * with 10 rows the threshold is index 8.
     */
    private val isScrolledToTheBottom: Boolean
        private get() {
            val bottom = layoutManager.itemCount - 2
            return bottom <= layoutManager.findLastVisibleItemPosition()
        }

    private val isScreenActive: Boolean
        private get() = state === AbstractScreen.EScreenState.RESUMED && isVisible

    /**
     * Tells the adapter which rows are on screen and whether the screen is active. It also stores
     * the last visible row in the presenter, which listUpdated later scrolls back to.
     */
    private fun updateVisibleMessages() {
        val firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition()
        val lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition()
        adapter.setCurrentVisibleMessages(
            firstVisibleItemPosition,
            lastVisibleItemPosition,
            isScreenActive
        )
        presenter.lastVisibleItemPosition = lastVisibleItemPosition
    }

    /**
     * Non-empty text puts the cursor at its end; empty or null text clears the box.
     */
    private fun setInputText(text: Editable?) {
        if (!TextUtils.isEmpty(text)) {
            mMessageText.setText(text)
            mMessageText.setSelection(text?.length ?: 0)
        } else {
            mMessageText.setText("")
        }
    }

    private fun setExpandedParticipantsPanelVisibility(visible: Boolean) {
        expandedParticipantsContainer.isVisible = visible
        condensedParticipantsContainer.isVisible = !visible
    }

    /**
     * Pull-to-refresh loads older messages through the adapter. Calling this again replaces the
     * listener and stops any spinner.
     */
    private fun updateSwipeRefresh() {
        swipeRefresh.setOnRefreshListener {
            Log.d(TAG, "onRefresh: ")
            adapter.loadMoreMessages()
        }
        swipeRefresh.isRefreshing = false
    }

    private fun fetchSyncedMsgsStart() {
        // Posting lets the spinner show even if the layout has not run yet. The runnable turns it
        // off after 5 seconds if nothing else does first.
        swipeRefresh.post { swipeRefresh.isRefreshing = true }
        mHandler.postDelayed(mRunnableImSyncLoadComplete, 5000 /* 5 seconds */)
    }

    private val mRunnableImSyncLoadComplete = Runnable { fetchSyncedMsgsEnd() }

    /**
     * Removes the pending timeout as well, so an early end does not run twice.
     */
    private fun fetchSyncedMsgsEnd() {
        mHandler.removeCallbacks(mRunnableImSyncLoadComplete)
        swipeRefresh.isRefreshing = false
    }

    /**
     * Back stops the typing animation, and returning false lets the back key be handled normally.
     */
    override fun onKey(v: View, keyCode: Int, event: KeyEvent): Boolean {
        if (event.action == KeyEvent.ACTION_DOWN) {
            when (keyCode) {
                KeyEvent.KEYCODE_BACK -> {
                    animateTyping(false)
                }
            }
        }
        return false
    }

    private fun displayXmppBuddy(buddy: XmppBuddy) {
        val bundle = Bundle()
        bundle.putString("KEY_BUDDY_ID", buddy.uniqueIdentifier)
        coordinator.flow(bundle).goTo(
            EScreenList.XMPP_BUDDY_DISPLAY
        )
    }

    /**
     * Returns true only when the contacts permission is already held. Otherwise it requests the
     * permission and returns false, and the action resumes in onRequestPermissionsResult.
     */
    private fun checkOrRequestContactsPermission(requestCode: Int): Boolean {
        if (!checkPermission(Manifest.permission.WRITE_CONTACTS)) {
            requestPermission(
                Manifest.permission.WRITE_CONTACTS,
                requestCode,
                getString(R.string.tPermissionContacts)
            )
            return false
        }
        return true
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (grantResults.isEmpty()) {
            return
        }
        // Only the first grant result is checked. Each request code re-runs the action that needed
        // it, and storage access redraws the list.
        if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            when (requestCode) {
                CP_PERMISSION_ADD_CONTACT_FROM_CONVERSATION_DISPLAY -> presenter.handleSaveContact()
                CP_PERMISSION_ADD_SIP_BUDDY -> presenter.handleSaveBuddy()
                CP_PERMISSION_UPDATE_CONTACT_FROM_CONVERSATION_DISPLAY -> showContactPicker()
                CP_PERMISSION_WRITE_EXTERNAL_STORAGE -> adapter.notifyDataSetChanged()
            }
        }
    }

    /**
     * After the keyboard closes and a delay of 10, it scrolls to the newest row if that row is
     * only partly visible. For example, with 20 rows the last is 19; fully visible up to 18 and
     * partly 19 triggers the scroll.
     */
    override fun onSoftKeyboardClosed() {
        super.onSoftKeyboardClosed()
        ThreadExecutors.scheduleForegroundWork(
            {
                val lastItem = adapter.getItemCount() - 1
                val lastFullyVisible = layoutManager.findLastCompletelyVisibleItemPosition()
                val lastVisible = layoutManager.findLastVisibleItemPosition()
                Log.d(
                    TAG, "Last item in adapter is " + lastItem + ". " +
                            "Last fully visible: " + lastFullyVisible + ". " +
                            "Last partially visible: " + lastVisible
                )
                if (lastFullyVisible == lastItem - 1 && lastVisible == lastItem) {
                    Log.d(TAG, "Last is partially visible, should fix it.")
                    recyclerList.scrollToPosition(lastItem)
                }
            }, 10
        )
    }

    /**
     * Popup for an address tapped in a message, offering audio call, IM, video call or e-mail.
     */
    private fun handleClickOnEmailAddress(targetView: View, address: String) {
        val popupMenu = PopupMenu(activity, targetView)
        val menu = popupMenu.menu
        menu.add(
            String.format(
                getString(R.string.tUrlOptionCall),
                address
            )
        ).onClick {
            presenter.userWantsToAudioCall(address)
        }
        menu.add(
            String.format(
                getString(R.string.tUrlOptionIM),
                address
            )
        ).onClick {
            presenter.userWantsToChatWith(address)
        }
        menu.add(
            String.format(
                getString(R.string.tUrlOptionVideo),
                address
            )
        ).onClick {
            presenter.userWantsToVideoCall(address)
        }
        menu.add(
            String.format(
                getString(R.string.tUrlOptionEmail),
                address
            )
        ).onClick {
            trySendEmailTo(address)
        }
        showPopupMenu(popupMenu)
    }

    /**
     * Opens a mailto: compose intent when any app can handle it; otherwise shows a toast.
     */
    private fun trySendEmailTo(address: String) {
        val intent = Intent(Intent.ACTION_SENDTO)
        intent.data = Uri.fromParts("mailto", address, null)
        if (AndroidUtils.canHandleIntent(intent, activity)) {
            activity.startActivity(intent)
        } else {
            toastLong(R.string.tInvalidEmailClient)
        }
    }


    /**
     * Adapter callbacks that link list events back to this screen and the presenter.
     */
    private val callback = object : InstantMessageListAdapter.IInstantMessageListAdapterCallback {
        override fun joinRoom(roomInviteJid: String) {
            presenter.joinRoom(roomInviteJid)
        }

        // Remembers the target message, closes search (which clears the filter through onClosed)
        // and drops the search dividers.
        override fun goToMessage(id: Long) {
            selectedMessageId = id
            mSearchView.close()
            updateRecyclerViewVisibility()
            recyclerList.removeItemDecoration(dividerItemDecoration)
        }

        override fun canSendMessage(): Boolean {
            return this@ConvScreen.canSendMessage(true)
        }

        // From Android N, files are shared as FileProvider content URIs using the package name as
        // the authority, and older versions use file URIs. Read permission is granted to the
        // viewer app.
        override fun openFile(filePath: String?) {
            if (filePath != null) {
                val file: File = Factories.getIOFactory().newFile(filePath)
                var fileReceivedUri: Uri
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    fileReceivedUri =
                        FileProvider.getUriForFile(activity, activity.packageName, file)
                } else {
                    fileReceivedUri = Uri.fromFile(file)
                }
                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = fileReceivedUri
                //grant permission
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                try {
                    activity.startActivity(intent)
                } catch (exception: ActivityNotFoundException) {
                    toastLong("No handler for this type of file.")
                }
            } else {
                toastLong("File could not be found")
            }
        }

        // Called after the adapter's data changes. With no target position, the list visibility
        // and search dividers follow the filter, and the divider is added only once. With a target
        // position, the pending selected message is cleared.
        override fun listUpdated(desiredPosition: Int?) {
            if (desiredPosition == null) {
                updateRecyclerViewVisibility()

                if (!adapter.filter.isNullOrBlank()) {
                    if (recyclerList.itemDecorationCount == 0) {
                        recyclerList.addItemDecoration(dividerItemDecoration)
                    }
                } else {
                    recyclerList.removeItemDecoration(dividerItemDecoration)
                }
            } else {
                if (selectedMessageId != -1L) {
                    selectedMessageId = -1L
                }
            }
            adapter.notifyDataSetChanged()

            swipeRefresh.isRefreshing = false
            // Pending scroll state is applied only while not filtering, and only when its saved
            // conversation id matches the current one; it is cleared in both cases. Without
            // pending state, a given target position is scrolled to.
            if (lastListState != null &&
                adapter.filter.isNullOrBlank()
            ) {
                Log.d(TAG, "Loading previous screen state")
                val listState = lastListState!!.getParcelable<Parcelable>(KEY_LAYOUT_STATE_LIST)
                val savedId = lastListState!!.getLong(KEY_LAYOUT_STATE_SAVED_CONVERSATION_ID, -1)
                val currentId = presenter.conversationData.id
                if (savedId == currentId) {
                    Log.d(TAG, "Confirmed same Id")
                    recyclerList.layoutManager?.onRestoreInstanceState(listState)
                    Log.d(TAG, "scroll to last visible item: " + presenter.lastVisibleItemPosition)
                    recyclerList.scrollToPosition(presenter.lastVisibleItemPosition)
                }
                lastListState = null
            } else {
                Log.d(TAG, "scroll to: $desiredPosition")
                if (desiredPosition != null) recyclerList.scrollToPosition(desiredPosition)
            }
        }

        // The adapter uses this to show or hide the "more messages" banner.
        override fun setMoreMessagesVisibility(visible: Boolean) {
            mMoreMessagesContainer.visibility = if (visible) {
                View.VISIBLE
            } else {
                View.GONE
            }
        }

        override fun acceptIncomingFileClicked(messageListItemData: MessageListItemData) {
            presenter.acceptIncomingFileClicked(messageListItemData)
        }

        override fun retryFileTransfer(item: MessageListItemData) {
            presenter.retryFileTransfer(item)
        }

        override fun rejectFileTransfer(item: MessageListItemData) {
            presenter.rejectFileTransfer(item)
        }

        override fun handleBuddyClicked(buddy: XmppBuddy) {
            displayXmppBuddy(buddy)
        }

        override fun handleSelfClicked(buddy: XmppBuddy) {
            toastShort(getString(R.string.tChatRoomTappedSelf))
        }

        // Used by the adapter to decide whether a message is waiting to be highlighted; -1 means
        // none.
        override fun isMessageSelected(): Boolean {
            return selectedMessageId != -1L
        }

        override fun getMessageSelectedId(): Long {
            return selectedMessageId
        }

        override fun getConversationTitle(): String {
            return presenter.title
        }

        override fun handleClickOnEmailAddress(targetView: View, address: String) {
            this@ConvScreen.handleClickOnEmailAddress(targetView, address)
        }
    }

}
