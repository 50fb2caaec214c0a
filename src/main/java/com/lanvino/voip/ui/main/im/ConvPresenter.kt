/*
 * Runs one chat conversation screen (IM, SMS, chat room, group chat or collaboration) by turning
 * conversation, account, settings, network and buddy changes into presenter events that the view
 * acts on. initConversation parses a bundle into conversationData on an IO thread and passes the
 * result, with the bundle, to InitConversationConsumer. onCreate attaches the observers that
 * onDestroy detaches, and onSubscribe/onUnsubscribe attach and detach the chat API observer. The
 * capability and menu checks read conversationData and its account each time they are called, so
 * the view must re-query them after CHAT_STATE_CHANGED or INVALIDATE_MENU. Sending, forwarding,
 * file transfer and calls go through the chat API and the phone controller, and their outcomes
 * come back as toast or navigation events.
 */
package com.lanvino.voip.ui.main.im

import android.Manifest
import android.app.Activity
import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.speech.RecognizerIntent
import android.text.Editable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextUtils
import com.lanvino.common.analytics.BIAnalytics
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.AccountsChangeInfo
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.IAccountsChangeObserver
import com.lanvino.common.controller.accounts.core.IAccountsStateObserver
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.controller.accounts.core.registration.AbstractRegistrationManager
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.accounts.core.registration.channels.IRegistrationChannelState
import com.lanvino.common.controller.collaboration.CollaborationController
import com.lanvino.common.controller.collaboration.rx.impl.ParticipantManager
import com.lanvino.common.controller.contacts.buddy.Buddies
import com.lanvino.common.controller.contacts.buddy.Buddy
import com.lanvino.common.controller.contacts.buddy.SipBuddy
import com.lanvino.common.controller.contacts.buddy.SipBuddyAccounts
import com.lanvino.common.controller.contacts.buddy.XmppBuddies
import com.lanvino.common.controller.contacts.buddy.XmppBuddy
import com.lanvino.common.controller.contacts.local.Contact
import com.lanvino.common.controller.contacts.local.data.PhoneNumber
import com.lanvino.common.controller.im.BuddyKeyUtils
import com.lanvino.common.controller.im.ChatApi
import com.lanvino.common.controller.im.DraftInstantMessages
import com.lanvino.common.controller.im.IChatApiObserver
import com.lanvino.common.controller.im.ImData
import com.lanvino.common.controller.im.ImpsUtils
import com.lanvino.common.controller.im.IsComposingSource
import com.lanvino.common.controller.im.adapter.IDataProviderEvents
import com.lanvino.common.controller.im.adapter.ImListAdapterMentionsHelper
import com.lanvino.common.controller.im.chatroom.ChatRoomApiImpl.StartNewGroupChatResult
import com.lanvino.common.controller.im.chatroom.ChatRoomErrorType
import com.lanvino.common.controller.im.dataprovider.InstantMessageDataProvider
import com.lanvino.common.controller.im.filetransfer.FileInfo
import com.lanvino.common.controller.im.roomdb.LocalRoomInfo
import com.lanvino.common.controller.im.roomdb.entities.ChatRoom
import com.lanvino.common.controller.im.roomdb.entities.ChatRoomState
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.controller.im.sip.SipChatApi
import com.lanvino.common.controller.im.v2.Jid
import com.lanvino.common.controller.phone.PhoneController
import com.lanvino.common.controller.presence.OwnPresenceManager
import com.lanvino.common.controller.provisioning.core.EProvisioningState
import com.lanvino.common.controller.provisioning.core.IProvisioning
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.controller.settings.core.ISettingsObserver
import com.lanvino.common.controller.settings.core.ISettingsOwnerObserver
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.kotlin.ensure
import com.lanvino.common.mdm.MdmUtils
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.modules.android.Toaster
import com.lanvino.common.network.INetworkObserver
import com.lanvino.common.network.NetworkModule
import com.lanvino.common.permission.PermissionRequestCode.CP_PERMISSION_WRITE_EXTERNAL_STORAGE_CONV_SCREEN_INCOMING_FILE
import com.lanvino.common.sdkwrapper.CallData
import com.lanvino.common.threads.SingleThreadScheduledAndLoggedExecutor
import com.lanvino.common.uiframework.activities.StartActivityForResultRequestCode.INTENT_CODE_VOICE_INPUT_IM
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.common.uireusable.RoundedBackgroundSpan
import com.lanvino.common.uireusable.datatypes.ExtendedConversationData
import com.lanvino.common.uireusable.datatypes.MessageListItemData
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.EmoticonUtils
import com.lanvino.common.util.GlobalConstants
import com.lanvino.common.util.Log
import com.lanvino.common.util.Optional
import com.lanvino.common.util.Utils
import com.lanvino.common.util.im.Participant
import com.lanvino.common.util.im.ParticipantsSet
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.contacts.ChooseNumberOfBuddyPresenter
import com.lanvino.voip.ui.main.contacts.ContactEditPresenter
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.rxkotlin.addTo
import io.reactivex.schedulers.Schedulers
import java.util.EnumSet
import java.util.concurrent.TimeUnit

/**
 * Implements the account, settings, network and data-provider callback interfaces itself, so those
 * callbacks arrive on this instance once onCreate registers it (dataProvider gets it through its
 * constructor).
 */
open class ConvPresenter : AbstractPresenter(), IAccountsChangeObserver, IAccountsStateObserver, INetworkObserver, ISettingsObserver, IDataProviderEvents, ISettingsOwnerObserver {

    /**
     * Event types delivered to the view through firePresenterEvent; some are fired alone and
     * others carry a payload such as a Bundle, a String, a resource id or a buddy.
     */
    enum class Events : IPresenterEventTypeEnum {
        GO_UP,
        PUBLISH_ACTIVE_CONVERSATION,
        DESELECT_ALL_CONVERSATIONS,
        CONVERSATION_UPDATED,
        SET_INPUT_TEXT,
        TITLE_UPDATED,
        GO_TO_CONTACT_EDIT_SCREEN,
        GO_TO_ADD_XMPP_BUDDY_SCREEN,
        SHOW_XMPP_NUMBER_CHOOSER,
        ON_IM_ERROR,
        SHOW_TOAST,
        FORWARD_MESSAGES,
        START_CONVERSATION,
        CHAT_STATE_CHANGED,
        UPDATE_ACTION_BAR,
        CANCELED_LOADING,
        ADD_MESSAGE_WORD,
        CLEAR_SELECTION,
        UPDATE_PARTICIPANTS_BAR,
        SEND_TO_CLIPBOARD,
        GO_TO_CHAT_ROOM,
        INVALIDATE_MENU,
        CLOSE_SEARCH_VIEW
    }

    companion object {
        @JvmField
        val KEY_TEXT_FOR_TEXT_EDIT = "KEY_TEXT_FOR_TEXT_EDIT"
        /**
         * KEY_CHAT_ACTION with ACTION_FORWARD and KEY_CHAT_MESSAGE make up the FORWARD_MESSAGES
         * bundle built in forwardSelectedMessagesTo.
         */
        val KEY_CHAT_ACTION: String = "ACTION"
        val KEY_CHAT_MESSAGE: String = "MESSAGE"
        val ACTION_FORWARD: String = "FORWARD"
    }

    /**
     * Open and internal, so a subclass can log under its own tag.
     */
    internal open val TAG = "ConvPresenter"

    /**
     * Each of these getters reads BriaGraph again on every access, so the presenter holds no
     * reference of its own to these collaborators.
     */
    val settings: Settings
        get() = BriaGraph.settings
    private val accounts: IAccounts
        get() = BriaGraph.accounts
    val imData: ImData
        get() = BriaGraph.imData
    val imExecutorService: SingleThreadScheduledAndLoggedExecutor
        get() = BriaGraph.imExecutorService
    val xmppBuddies: XmppBuddies
        get() = BriaGraph.xmppBuddies
    val buddies: Buddies
        get() = BriaGraph.buddies
    val ownPresenceManager: OwnPresenceManager
        get() = BriaGraph.ownPresenceManager
    val chatApi: ChatApi
        get() = BriaGraph.chatApi
    val collaborationController: CollaborationController
        get() = BriaGraph.collaborationController
    private val provisioning: IProvisioning
        get() = BriaGraph.provisioning
    private val phoneCtrl: PhoneController
        get() = BriaGraph.phoneCtrl
    private val isComposingSource: IsComposingSource
        get() = BriaGraph.isComposingSource
    /**
     * Holds a function reference, so findContactByNumber(number) runs the lookup synchronously on
     * whatever thread calls it.
     */
    private val findContactByNumber
        get() = BriaGraph::findContactByNumber
    internal val toaster: Toaster
        get() = BriaGraph.toaster
    private val sipBuddyAccounts: SipBuddyAccounts
        get() = BriaGraph.sipBuddyAccounts
    val imListAdapterMentionsHelper: ImListAdapterMentionsHelper
        get() = BriaGraph.imListAdapterMentionsHelper
    private val drafts: DraftInstantMessages
        get() = BriaGraph.draftInstantMessages

    /**
     * Built with this presenter as its event listener, which routes onListLoading and onListLoaded
     * here; the executor and imData come from BriaGraph while the instance is being constructed.
     */
    val dataProvider: InstantMessageDataProvider = InstantMessageDataProvider(context, this, imExecutorService, imData)
    /**
     * Stays empty until the bundle parsed in initConversation fills it, which is why most checks
     * below test isCreated first.
     */
    internal val conversationData: ExtendedConversationData = ExtendedConversationData(context, imData, chatApi, accounts)
    /**
     * May be null, and then the network callbacks that invalidate the menu never arrive.
     */
    val mNetworkModule: NetworkModule? = BriaGraph.networkModule
    /**
     * Only changes to these two settings reach onSettingsChanged; they are the same settings
     * validateConversation checks.
     */
    private val observedSettings = EnumSet.of(ESetting.ImPresence, ESetting.Sms)
    /**
     * Kept apart from disposables so a new add-participants request can dispose the previous one
     * before it starts.
     */
    private var addParticipantsDisposable: Disposable? = null
    internal var forwardToGroupChatDisposable: Disposable? = null
    private var mInviteDisposable: Disposable? = null

    /**
     * Set in onCreate; while it is still null, canSendMessages skips the lock-screen check.
     */
    private var keyguardManager: KeyguardManager? = null

    var contact: Contact? = null

    var lastVisibleItemPosition: Int = 0

    /**
     * Guards highlightConversation so PUBLISH_ACTIVE_CONVERSATION fires at most once; the shown
     * code only ever sets it to true.
     */
    var isActiveConversationPublished = false

    /**
     * Worked out once at construction: false on a Good Dynamics build or while an MDM data-leakage
     * policy is enforced, and that then hides copying for the life of the presenter.
     */
    val mdmAllowsCopying: Boolean = !Utils.Build.isGoodDynamicsBuild(context) && !MdmUtils.isDataLeakagePolicyEnforced()

    /**
     * startWith(0) gives an initial value before anything is selected, and the map builds the
     * selected text on the IO scheduler. replay(1).autoConnect(0) connects at construction and
     * replays the latest value, so a menu that subscribes late still gets the current copy
     * visibility. Copying shows only when the selected text is non-blank and MDM allows it.
     */
    val copySelectedVisibleObservable: Observable<Boolean> = dataProvider.selectedMessageCountObservable
            .startWith(0)
            .observeOn(Schedulers.io())
            .map { dataProvider.selectedMessagesAsString.text.isNotBlank() && mdmAllowsCopying }
            .replay(1)
            .autoConnect(0)

    /**
     * Same pipeline as the copy flag, but forwarding also shows when the text is blank if any
     * selected file transfer can be forwarded, and MDM does not gate it.
     */
    val forwardSelectedVisibleObservable: Observable<Boolean> = dataProvider.selectedMessageCountObservable
            .startWith(0)
            .observeOn(Schedulers.io())
            .map { dataProvider.selectedMessagesAsString.text.isNotBlank() || dataProvider.selectedFileTransferMessages.any { it.isTransferValidForForwarding } }
            .replay(1)
            .autoConnect(0)

    /**
     * Cleared in onDestroy; clear() disposes the contents but leaves the container usable.
     */
    internal var disposables: CompositeDisposable = CompositeDisposable()

    /**
     * Only registered between onSubscribe and onUnsubscribe, and it ignores failures for other
     * conversations; the toast reads "<label>: <code> - <message>".
     */
    private val mChatApiObserver: IChatApiObserver = object : IChatApiObserver {
        override fun onMessageDeliveryFailed(errorCode: Int, errorMessage: String, conversationId: Long) {
            // conversationData.id is read when the failure arrives, so this compares against the
            // conversation loaded at that moment.
            if (conversationData.id == conversationId) {
                firePresenterEvent(Events.SHOW_TOAST, getString(R.string.tMessageDeliveryFailed) + ": " + errorCode + " - " + errorMessage)
            }
        }
    }

    /**
     * Kept as a field so the same instance that onCreate attaches is the one onDestroy detaches;
     * removals and list updates refresh the participants bar in group chats and the action bar
     * otherwise.
     */
    private val mBuddyCtrlObserver: Buddies.IObserver = object : Buddies.IObserver {
        override fun onBuddyRemoved(buddy: Buddy) {
            firePresenterEvent(if (isGroupChat) Events.UPDATE_PARTICIPANTS_BAR else Events.UPDATE_ACTION_BAR)
        }

        // Routed through an open method that first checks the buddy is a participant, so
        // subclasses can change how presence changes are handled.
        override fun onBuddyPresenceChanged(buddy: Buddy) {
            handleBuddyPresenceChanged(buddy)
        }

        override fun onBuddyListUpdated() {
            firePresenterEvent(if (isGroupChat) Events.UPDATE_PARTICIPANTS_BAR else Events.UPDATE_ACTION_BAR)
        }
    }

    /**
     * Keeps composing events for the current conversation id, drops repeated values, then
     * debounces on the computation scheduler. For example, true followed by false 50 ms later
     * emits only false, 100 ms after it arrives. Emissions come on a computation thread, so UI
     * subscribers must switch threads themselves.
     */
    val isTypingVisible: Observable<Boolean> = isComposingSource.observable
            .filter { it.conversationId == conversationData.id }
            .map { it.isComposing }
            .distinctUntilChanged()
            .debounce(100L, TimeUnit.MILLISECONDS, Schedulers.computation())

    /**
     * The parse and the consumer both run on the IO scheduler, and errors go to CrashInDebug. The
     * subscription joins disposables, so onDestroy cancels a parse that is still running.
     * userWantsToChatWith calls this again with a new bundle, which reuses the same
     * conversationData.
     */
    fun initConversation(bundle: Bundle) {
        val disp = conversationData.parseFromBundle(bundle)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(InitConversationConsumer(this, bundle), Consumer { e -> CrashInDebug.with(TAG, e) })
        disp.addTo(disposables)
    }

    /**
     * Wraps each path string in a FilePath and keeps the input order.
     */
    private fun getFileInfosForFileTransfer(filePaths: Array<String>): Array<FileInfo.FilePath> =
            filePaths.map { FileInfo.FilePath(it) }.toTypedArray()

    /**
     * Starts from the stored draft and appends the incoming text, with a space separator when the
     * draft is not blank. For example, draft "Hi" plus incoming "there" gives "Hi there", and no
     * draft gives "there". A null or blank incoming text leaves the draft as it is, and
     * SET_INPUT_TEXT fires even when that draft is null.
     */
    internal fun prepareInputText(incomingTextForTextEdit: String?) {
        var textForInput = drafts.retrieve(conversationData)

        if (!incomingTextForTextEdit.isNullOrBlank()) {
            if (textForInput == null) {
                textForInput = SpannableStringBuilder()
            }
            textForInput.run { if (isNotBlank()) append(" ") }
            textForInput.append(incomingTextForTextEdit)
        }
        firePresenterEvent(Events.SET_INPUT_TEXT, textForInput)
    }

    override fun onCreate() {
        super.onCreate()

        // Every change to conversationData is forwarded as CONVERSATION_UPDATED so the view
        // re-renders.
        conversationData.dataChangedObservable
                .subscribe(
                        Consumer { firePresenterEvent(Events.CONVERSATION_UPDATED) },
                        Consumer { e -> CrashInDebug.with(TAG, e) })
                .addTo(disposables)

        // Leaves the screen when this conversation is removed elsewhere; a removed conversation
        // with a null id never matches.
        imData.conversationRemoved
                .filter { it.getId()?.equals(conversationData.id) ?: false }
                .subscribe(
                        Consumer { firePresenterEvent(Events.GO_UP) },
                        Consumer { e -> CrashInDebug.with(TAG, e) })
                .addTo(disposables)

        // Each attachment here has a matching detach in onDestroy.
        buddies.observable.attachWeakObserver(mBuddyCtrlObserver)
        accounts.attachChangeObserver(this)
        accounts.attachStateObserver(this)

        // For enabled/disabled ImPresence and SMS
        settings.attachWeakObserver(this, observedSettings)
        // The owner observer calls onOwnerChanged, which closes the conversation.
        settings.attachWeakOwnerObserver(this)

        mNetworkModule?.attachWeakObserver(this)

        // Fetched here rather than at construction, and canSendMessages reads it on each check.
        keyguardManager = context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
    }

    override fun onSubscribe() {
        super.onSubscribe()

        // Attached only while the view is subscribed, so delivery-failure toasts show only while
        // the screen is attached.
        chatApi.attachObserver(mChatApiObserver)
    }

    override fun onUnsubscribe() {
        super.onUnsubscribe()

        chatApi.detachObserver(mChatApiObserver)
    }

    override fun onDestroy() {
        // Observers are detached first, so no buddy, account, settings or network callback reaches
        // the presenter after its data provider is cleaned and its subscriptions are cleared;
        // super.onDestroy runs last.
        buddies.observable.detachObserver(mBuddyCtrlObserver)
        accounts.detachChangeObserver(this)
        accounts.detachStateObserver(this)

        settings.detachObserver(this)

        mNetworkModule?.detachObserver(this)

        dataProvider.clean()
        disposables.clear()
        addParticipantsDisposable?.dispose()

        super.onDestroy()
    }

    val title: String
        get() = when {
            // Branches are tried in order: an SMS conversation with more than one participant (for
            // example, three numbers) shows the group-SMS label, a collaboration or group chat
            // shows the group-chat label, and anything else shows its own title.
            conversationType == ChatType.SMS && participantList.size > 1 -> getString(R.string.tGroupSms)
            isCollab || conversationData.isGroupChat -> getString(R.string.tGroupChat)
            else -> conversationData.conversationTitle
        }

    val isPresenceIconVisible: Boolean
        get() = !conversationData.isChatRoom && !conversationData.isCollab

    open val presenceIcon: Int
        get() = when {
            // Chat room is checked before group chat. A group chat shows the disabled icon
            // whenever its room is missing or not ACTIVE, because a null state also differs from
            // ACTIVE.
            conversationData.isChatRoom -> R.drawable.icon_group_available
            conversationData.isGroupChat -> if (conversationData.chatRoom?.state != ChatRoomState.ACTIVE) R.drawable.icon_group_disabled else R.drawable.icon_group_available
            conversationData.isSmsType -> R.drawable.im_sms_icon
            conversationData.buddyIfAvailabe != null -> conversationData.buddyIfAvailabe!!
                    .presence
                    .status
                    .iconResourceId
            else -> R.drawable.ic_presence_unknown
        }

    open val subtitleText: String
        get() = when {
            // A chat room shows its topic, or an empty string when there is no room or no topic; a
            // known buddy shows its presence note.
            conversationData.isChatRoom -> conversationData.chatRoom?.topic.orEmpty()
            conversationData.buddyIfAvailabe != null -> conversationData.buddyIfAvailabe!!
                    .presence
                    .getPresenceNote(context)
            else -> ""
        }

    fun sendMessage(message: String): Boolean {
        Log.d(TAG, "Sending message...")
        // Trims characters at or below the space character from both ends; a message made only of
        // such characters is rejected as blank and returns false.
        val alltrim = message.trim { it <= ' ' }
        var s = alltrim
        if (alltrim.isNotEmpty()) {
            // With emoticon insertion on, the untrimmed message is passed to injectEmoticons;
            // otherwise the trimmed text is sent.
            if (settings.getBool(ESetting.FeatureInsertUnicodeEmoticons)) {
                s = EmoticonUtils.injectEmoticons(message)
            }
            // Checked after the blank test, so an uncreated conversation also returns false
            // without sending.
            if (!conversationData.isCreated) {
                return false
            }
            // A chat room takes priority over the one-to-one IM data when both are present.
            if (conversationData.chatRoom != null) {
                conversationData.chatRoom?.let { chatApi.sendMessage(it, s) }
            } else {
                conversationData.imConversationData?.let { chatApi.sendMessage(it, s) }
            }
            // Marks this conversation as active in the conversation list once a message has gone
            // out.
            highlightConversation()
            return true
        } else {
            Log.w(TAG, "Blank message.")
            return false
        }
    }

    val conversationType: ChatType
        get() = conversationData.type

    val isSMS: Boolean
        get() = conversationData.isSmsType

    val isImType: Boolean
        get() = conversationData.isImType

    private fun highlightConversation() {
        // Returns early after the first publish, so sending more messages does not re-select the
        // conversation in the list.
        if (isActiveConversationPublished) return

        Log.d(TAG, "highlightConversation")
        val data = Bundle()
        data.putLong("CONVERSATION_ID", conversationData.id)
        data.putString("ACTION", "SELECT_ACTIVE_CONVERSATION")
        // The filter type tells the list which tab to select; SMS is tested before chat room, and
        // everything else is treated as IM.
        data.putSerializable("SESSION_TYPE", when {
            conversationData.isSmsType -> ConversationListDataProvider.FilterType.SMS
            conversationData.isChatRoom -> ConversationListDataProvider.FilterType.CHAT_ROOM
            else -> ConversationListDataProvider.FilterType.IM
        })
        firePresenterEvent(Events.PUBLISH_ACTIVE_CONVERSATION, data)
        isActiveConversationPublished = true
    }

    /**
     * Fired from onListLoaded when a non-room conversation has no messages, so the list shows no
     * selection.
     */
    private fun deselectConversation() {
        Log.d(TAG, "deselectConversation")
        val data = Bundle()
        data.putString("ACTION", "DESELECT_ALL_CONVERSATIONS")
        firePresenterEvent(Events.DESELECT_ALL_CONVERSATIONS, data)
    }

    internal fun findContactByNumberAsync(number: String) {
        // Runs the blocking lookup on IO and delivers the result on the main thread. contact
        // becomes null when nothing matches.
        val findContactTask = Single.fromCallable { Optional.fromNullable(findContactByNumber(number)) }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer { optional ->
                    contact = if (optional.hasValue) optional.value else null
                    val displayName = contact?.displayName
                    // The title changes only when a contact was found. INVALIDATE_MENU fires
                    // either way, because canSaveContact and participantBundle depend on contact.
                    if (displayName != null) {
                        conversationData.conversationText = displayName
                        firePresenterEvent(Events.TITLE_UPDATED, displayName, 100)
                    }
                    firePresenterEvent(Events.INVALIDATE_MENU)
                },
                Consumer { e -> CrashInDebug.with(TAG, e) })

        findContactTask.addTo(disposables)
    }

    val isGroupChat: Boolean
        get() = conversationData.isGroupChat

    /**
     * Returns 0 when nothing blocks sending, or otherwise the string resource explaining why; an
     * uncreated conversation also returns 0. The first matching branch wins, so a null or disabled
     * account reports tNoAccountActive before any type-specific reason.
     */
    fun canSendMessages(): Int = when {
        !conversationData.isCreated -> 0

        // A locked keyguard blocks sending whatever the account state is.
        keyguardManager?.isKeyguardLocked == true -> {
            // can not send message while keyguard is active
            R.string.tCallQuickResponsesErrorHint
        }

        else -> {
            val account = conversationData.account
            if (account?.isEnabled != true) {
                R.string.tNoAccountActive
            } else when {
                // Example: an enabled SMS account that is not Registered yields
                // getSMSIMPresenceErrorMsg, which depends on Wi-Fi-only registration.
                account.state != ERegistrationState.Registered && conversationData.isSmsType -> {
                    getSMSIMPresenceErrorMsg()

                }

                // XMPP accounts skip the IM/presence account flag; other accounts need it for IM
                // conversations.
                conversationData.isImType && account.type != EAccountType.Xmpp && !account.getBool(EAccountSetting.IsIMPresence) -> {
                    R.string.tIMAndPresenceDisabledForThisAccount
                }

                conversationData.isSmsType && !account.getBool(EAccountSetting.IsSMS) -> {
                    R.string.tSmsDisabledForThisAccount
                }

                (conversationData.isChatRoom && conversationData.isLeft)
                        || conversationData.isChatRoom && conversationData.chatRoom?.isOffline == true
                -> R.string.tUserLeftChatRoom


                // A group chat whose room is offline is reported as not group-chat capable.
                conversationData.isGroupChat && conversationData.chatRoom?.isOffline == true ->
                    R.string.tBuddiesGroupChatNotCapable


                // The service for the account is reachable but the room is not active yet, so the
                // view shows a waiting status.
                conversationData.isChatRoom && account.let { chatApi.isServiceAvailable(ImpsUtils.getUserAtDomainForAccount(it)) } && !chatApi.chatRoomApi.isChatRoomActive(Jid.fromString(conversationData.chatRoomKey)) ->
                    R.string.tWaitingStatus

                else -> 0
            }
        }
    }

    /**
     * Both the FeatureX setting and the account's Hardwired flag must be true; a null account
     * yields false.
     */
    val isHardwiredSession: Boolean get() =
            settings.getBool(ESetting.FeatureX) && conversationData.account?.getBool(EAccountSetting.Hardwired) == true

    val accountUserAtDomain: String?
        get() = conversationData.accountId

    /**
     * Drafts are stored per conversation; handleDeleteConversation sets this to null as it
     * deletes.
     */
    var lastUnsentMessage: Editable?
        get() = drafts.retrieve(conversationData)
        set(chatMessage) {
            drafts.store(conversationData, chatMessage)
        }

    /**
     * Builds the counter text, for example length 42 gives "42 / " followed by
     * SipChatApi.SMS_MAX_MESSAGE.
     */
    fun getSMSCounterValue(length: Int): String = "$length / ${SipChatApi.SMS_MAX_MESSAGE}"

    fun sendTypingNotification(typing: Boolean) {
        // Typing state is only sent once the conversation exists.
        if (conversationData.isCreated) {
            chatApi.setComposingMessage(conversationData, typing)
        }
    }

    fun isSameId(bundle: Bundle): Boolean {
        // The containsKey check stops a bundle without an id from matching through getLong's
        // default of 0.
        return bundle.containsKey("CONVERSATION_ID") && bundle.getLong("CONVERSATION_ID") == conversationData.id
    }

    /**
     * The counter only shows for created SMS conversations when the composition-length limit
     * feature is on.
     */
    fun showCounterVisibility(): Boolean =
            conversationData.isCreated
                    && conversationData.isSmsType
                    && settings.getBool(ESetting.FeatureLimitSMSCompositionLength)

    /**
     * Needs a created conversation on a Registered account and never allows SIP. XMPP needs a
     * group-chat-capable participant key (an empty key when it is null). A PCR group chat needs an
     * ACTIVE room with fewer than 10 participants: 9 participants gives true and 10 gives false.
     */
    fun canAddMoreParticipants(): Boolean {
        val account = conversationData.account
        val type = conversationData.type
        return conversationData.isCreated
                && account != null
                && account.state == ERegistrationState.Registered
                && type != ChatType.SIP
                && (type == ChatType.XMPP && chatApi.isGroupChatCapable(conversationData.participantKey ?: "")
                || (type == ChatType.PCR_GROUPCHAT && conversationData.participantsSet.size < 10 && conversationData.chatRoom?.state == ChatRoomState.ACTIVE))
    }

    /**
     * Needs a created one-to-one conversation and at least one active SIP account. SMS then needs
     * exactly one participant. XMPP needs a known buddy whose vCard has a softphone entry or a
     * non-empty phone list, and no buddy gives false. Every other type passes.
     */
    open fun canCall(): Boolean =
            (conversationData.isCreated
                    && accounts.getAccounts(AccountsFilter.ACTIVE_SIP).isNotEmpty()
                    && !conversationData.isGroupChat
                    && !conversationData.isCollab
                    && !conversationData.isChatRoom) &&
                    conversationData.type.let { type ->
                        when (type) {
                            ChatType.SMS -> conversationData.participantsSet.size == 1
                            ChatType.XMPP -> conversationData.buddyIfAvailabe?.let {
                                val xmppBuddy = it as XmppBuddy
                                val vCard = xmppBuddy.vCard

                                return@let (vCard != null &&
                                        (!TextUtils.isEmpty(xmppBuddy.vCard.softphone)
                                                || vCard.phoneList != null
                                                && !vCard.phoneList.isEmpty()))
                            } ?: false
                            else -> true
                        }
                    }

    /**
     * Availability comes straight from the collaboration controller.
     */
    fun collabEnabled() = collaborationController.isCollabAvailable()

    /**
     * Canned responses need a created, non-collaboration conversation on an enabled, Registered
     * account, plus IM with XMPP or IM/presence, SMS with the SMS flag, or the room-activity
     * check.
     */
    fun cannedEnabled(): Boolean {
        if (!conversationData.isCreated) {
            return false
        }
        val account = conversationData.account
        if (account != null) {
            val isXmppOrIMPresence: Boolean = conversationData.isImType &&
                    (account.type == EAccountType.Xmpp || account.getBool(EAccountSetting.IsIMPresence))
            val isChatRoomActive = isChatRomActive()
            val isSMSEnabled = conversationData.isSmsType &&
                    account.getBool(EAccountSetting.IsSMS)

            return account.isEnabled &&
                    account.state == ERegistrationState.Registered &&
                    (isXmppOrIMPresence || isSMSEnabled || isChatRoomActive) &&
                    !conversationData.isCollab
        }
        return false
    }

    /**
     * True for any created conversation that is not a chat room, and for a created chat room only
     * when the chat room API reports its room as active.
     */
    private fun isChatRomActive() =
            conversationData.isCreated && (!conversationData.isChatRoom ||
                    chatApi.chatRoomApi.isChatRoomActive(Jid.fromString(conversationData.chatRoomKey)))

    /**
     * Offered when there is IM conversation data, or when the room is a PCR group chat.
     */
    val isDeleteConversationMenuItemVisible: Boolean
        get() = conversationData.imConversationData != null ||
                conversationData.chatRoom?.type == ChatType.PCR_GROUPCHAT.typeId

    /**
     * Selected messages can be deleted only when there is IM conversation data.
     */
    val isDeleteSelectedMessagesVisible: Boolean
        get() = conversationData.imConversationData != null

    /**
     * Only the owner of an active room that is not a PCR group chat may delete it.
     */
    val isDeleteChatRoomMenuItemVisible: Boolean
        get() = isChatRomActive() &&
                conversationData.chatRoom?.isUserOwner == true &&
                conversationData.chatRoom?.type != ChatType.PCR_GROUPCHAT.typeId


    /**
     * Non-owners of an active non-PCR room may leave, and anyone may leave a chat room that has
     * gone offline remotely; a null room gives false for isUserOwner == false.
     */
    val isLeaveRoomMenuItemVisible: Boolean
        get() = (isChatRomActive()
                && conversationData.chatRoom?.type != ChatType.PCR_GROUPCHAT.typeId
                && conversationData.chatRoom?.isUserOwner == false) || (isChatRoom &&
                conversationData.chatRoom?.isOffline == true)

    /**
     * Limited to one-to-one IM conversations with no matching buddy, on a Registered account that
     * has IM/presence enabled or is XMPP.
     */
    fun canSaveBuddy(): Boolean =
            !conversationData.isGroupChat &&
                    !conversationData.isChatRoom &&
                    !conversationData.isCollab &&
                    conversationData.buddyIfAvailabe == null &&
                    !conversationData.isSmsType &&
                    (conversationData.account?.state == ERegistrationState.Registered &&
                            ((conversationData.account?.getBool(EAccountSetting.IsIMPresence) == true) || (conversationData.account?.type == EAccountType.Xmpp)))

    fun handleSaveBuddy() {
        val saveBuddyBundle: Bundle?
        if (ownPresenceManager.presence.isStatusOffline && conversationData.account?.type == EAccountType.Xmpp) {
            firePresenterEvent(Events.SHOW_TOAST, getString(R.string.tBuddyAddUnabledWhenOffline))
        } else if (conversationData.participantsSet.isEmpty()) {
            // no participant to create the buddy from
            firePresenterEvent(Events.SHOW_TOAST, getString(R.string.tAddXMPPBuddyFailure))
        } else {
            saveBuddyBundle = Bundle()

            // make a buddy out of the first participant
            when (val participant = conversationData.participantsSet.first()) {
                null -> Unit

                else -> {
                    val account = conversationData.account
                    if (account != null) {
                        saveBuddyBundle.putString(ContactEditPresenter.KEY_ACCOUNT_NICKNAME, account.nickname)
                    }

                    if (participant.type == EAccountType.Sip) {
                        saveBuddyBundle.putSerializable(ContactEditPresenter.KEY_SCREEN_ACTION, ContactEditPresenter.ACTION_ADD)
                        saveBuddyBundle.putSerializable("CONTACT_TYPE", GlobalConstants.EContactsFilterType.BUDDIES)
                        saveBuddyBundle.putString(ContactEditPresenter.KEY_CONTACT_PHONE_NUMBER, participant.remoteAddress)
                        saveBuddyBundle.putInt(ContactEditPresenter.KEY_PHONE_TYPE, PhoneNumber.SOFTPHONE_CODE)
                        val imData = conversationData.imConversationData
                        saveBuddyBundle.putString(ContactEditPresenter.KEY_DISPLAY_NAME, imData?.displayName)
                        firePresenterEvent(Events.GO_TO_CONTACT_EDIT_SCREEN, saveBuddyBundle)
                    } else if (participant.type == EAccountType.Xmpp) {
                        saveBuddyBundle.putString("KEY_REMOTE_ADDRESS", participant.remoteAddress)
                        if (account != null) {
                            saveBuddyBundle.putString("KEY_ACCOUNT_IDENTIFIER", account.identifier)
                        }
                        firePresenterEvent(Events.GO_TO_ADD_XMPP_BUDDY_SCREEN, saveBuddyBundle)
                    }
                }
            }
        }
    }

    /**
     * True only for SMS with a single participant, once the async lookup found no existing
     * contact.
     */
    fun canSaveContact(): Boolean =
            conversationData.isSmsType &&
                    contact == null &&
                    conversationData.participantsSet.size == 1

    /**
     * Applies only to SIP conversations, and then only when a buddy or contact could be saved.
     */
    fun canAddToExisting(): Boolean =
            conversationData.type === ChatType.SIP && (canSaveBuddy() || canSaveContact())

    fun handleSaveContact() {
        // Does nothing when there is no participant key or the conversation is not SMS; the Bundle
        // argument is only a capacity hint.
        conversationData.participantKey?.let {
            val participant = Participant(it)

            if (conversationData.isSmsType) {
                val addBundle = Bundle(4)
                addBundle.putSerializable(ContactEditPresenter.KEY_SCREEN_ACTION, ContactEditPresenter.ACTION_ADD)
                addBundle.putSerializable("CONTACT_TYPE", GlobalConstants.EContactsFilterType.CONTACTS)
                addBundle.putString(ContactEditPresenter.KEY_CONTACT_PHONE_NUMBER, participant.numberForContact)
                addBundle.putInt(ContactEditPresenter.KEY_PHONE_TYPE, 2)
                firePresenterEvent(Events.GO_TO_CONTACT_EDIT_SCREEN, addBundle)
            }
        }
    }

    fun handleAddToExisting(contactId: String) {
        // Only SIP participants are handled. The editor opens in edit mode on the chosen contact,
        // and the account nickname is included only when a SIP account matches the participant's
        // account.
        conversationData.participantKey?.let {
            val participant = Participant(it)
            if (participant.type == EAccountType.Sip) {
                val addToExistingBundle = Bundle(7)
                accounts.getAccount(AccountsFilter.USER_AT_DOMAIN(participant.account, EAccountType.Sip))?.let { account ->
                    addToExistingBundle.putString(ContactEditPresenter.KEY_ACCOUNT_NICKNAME, account.nickname)
                }
                addToExistingBundle.putSerializable(ContactEditPresenter.KEY_SCREEN_ACTION, ContactEditPresenter.ACTION_EDIT)
                addToExistingBundle.putString("CONTACT_ID", contactId)
                addToExistingBundle.putSerializable("CONTACT_TYPE", GlobalConstants.EContactsFilterType.BUDDIES)
                addToExistingBundle.putString(ContactEditPresenter.KEY_CONTACT_PHONE_NUMBER, participant.remoteAddress)
                addToExistingBundle.putInt(ContactEditPresenter.KEY_PHONE_TYPE, PhoneNumber.SOFTPHONE_CODE)
                firePresenterEvent(Events.GO_TO_CONTACT_EDIT_SCREEN, addToExistingBundle)
            }
        }
    }

    /**
     * Group chats and rooms never have one contact to show. IM conversations use the known buddy,
     * or null if there is none. Other types fall back to the contact found by
     * findContactByNumberAsync.
     */
    val participantBundle: Bundle? get() {
        if (conversationData.isGroupChat || isChatRoom) {
            return null
        }

        if (conversationData.isImType) {
            return conversationData.buddyIfAvailabe?.let { buddyToBundle(it) }
        }

        contact?.let { return getContactBundle(it) }

        return null
    }

    /**
     * SIP buddies are keyed by contact id and XMPP buddies by unique identifier; any other type
     * reports through CrashInDebug and returns an empty, non-null bundle.
     */
    private fun buddyToBundle(buddy: Buddy): Bundle {
        when (buddy) {
            is SipBuddy -> {
                val bundle = Bundle()
                bundle.putSerializable("CONTACT_TYPE", GlobalConstants.EContactsFilterType.BUDDIES)
                bundle.putString("CONTACT_SUB_TYPE", "SIP")
                bundle.putString("CONTACT_ID", buddy.getContactId())
                return bundle
            }
            is XmppBuddy -> {
                val bundle = Bundle()
                bundle.putSerializable("CONTACT_TYPE", GlobalConstants.EContactsFilterType.BUDDIES)
                bundle.putString("CONTACT_SUB_TYPE", "XMPP")
                bundle.putString("KEY_BUDDY_ID", buddy.uniqueIdentifier)
                return bundle
            }
            else -> {
                CrashInDebug.with(TAG, "Buddy..? $buddy")
                return Bundle()
            }
        }
    }

    /**
     * Tags the contact as a SIP buddy, and the contact id is null when contact is null.
     */
    private fun getContactBundle(contact: Contact?): Bundle {
        val bundle = Bundle()
        bundle.putSerializable("CONTACT_TYPE", GlobalConstants.EContactsFilterType.BUDDIES)
        bundle.putString("CONTACT_SUB_TYPE", "SIP")
        bundle.putString("CONTACT_ID", contact?.id)

        return bundle
    }

    /**
     * Returns a fresh copy of the participant buddy keys on each access, so callers may change it
     * freely.
     */
    val participantList: ArrayList<String>
        get() = ArrayList(conversationData.participantsSet?.setOfBuddyKeys)

    fun call() {
        // Calls are allowed when provisioning is off or the user is logged in; otherwise the
        // request is only logged.
        if (!settings.getBool(ESetting.FeatureProvisioning) || provisioning.loginState === EProvisioningState.LoggedIn) {
            if (!canCall()) {
                Log.w(TAG, "call - Trying to call with no registered accounts")
                return
            }
            // SIP and SMS conversations dial the number directly, XMPP may need a number choice,
            // and other types do nothing.
            if (conversationData.isSipType || conversationData.isSmsType) {
                callSipNumber()
            } else if (conversationData.type === ChatType.XMPP) {
                callXmppBuddy()
            }
        } else {
            Log.w(TAG, "call - Trying to call when logged out")
        }
    }

    open fun callSipNumber() {
        val firstParticipantKey = conversationData.participantsSet?.firstParticipantKey

        if (!TextUtils.isEmpty(firstParticipantKey)) {
            // Converts the first participant's buddy key into a dialable IM address; an empty or
            // null key makes the whole method a no-op.
            val buddyKey = BuddyKeyUtils.getImAdressFromNewBuddyKey(firstParticipantKey)
            val displayName = conversationData.conversationTitle
            // The elvis binds to the else branch only: SMS_API always uses the primary account,
            // and other types use the conversation's account, or the primary account when that is
            // null.
            val account = if (conversationType == ChatType.SMS_API) accounts.primaryAccount else conversationData.account
                    ?: accounts.primaryAccount

            // Without an account nickname no call is placed and nothing is reported; a failed call
            // reports the phone controller's last error, if it has one.
            if (!TextUtils.isEmpty(account?.nickname)) {
                BIAnalytics.get().reportUIClick("dial-from-IM")
                if (!phoneCtrl.call(buddyKey, account?.nickname, displayName, CallData.ECallType.Generic)) {
                    phoneCtrl.lastError?.let { firePresenterEvent(Events.ON_IM_ERROR, it) }
                }
            }
        }
    }

    private fun callXmppBuddy() {
        val buddy = conversationData.buddyIfAvailabe
        if (buddy == null) {
            CrashInDebug.with(TAG, "Buddy not found.")
            return
        }
        val xmppBuddy = buddy as? XmppBuddy
        if (xmppBuddy != null) {
            // One number is dialled straight away, and several numbers make the view show a
            // chooser that later calls callXmppNumber.
            val phoneNumbers = ChooseNumberOfBuddyPresenter.getNumbers(xmppBuddy)
            if (phoneNumbers.isEmpty()) {//this is theoretical case and should never happen
                Log.e(TAG, "callXmppBuddy - unexpected case: xmpp buddy has no phone numbers")
            } else if (phoneNumbers.size == 1) {
                callXmppNumber(phoneNumbers[0])
            } else if (phoneNumbers.size > 1) {
                firePresenterEvent(Events.SHOW_XMPP_NUMBER_CHOOSER, xmppBuddy)
            }
        } else {
            CrashInDebug.with(TAG, "Not an XMPP buddy.")
        }
    }

    /**
     * Always dials through the primary account, using the buddy's display name or an empty string.
     */
    fun callXmppNumber(number: String) {
        val buddy = conversationData.buddyIfAvailabe
        val buddyName = buddy?.displayName.orEmpty()
        phoneCtrl.call(number, accounts.primaryAccount, buddyName)
    }

    internal fun validateConversation() {
        // Closes the screen when the setting that backs this conversation type is off; chat rooms
        // follow the IM/presence setting.
        if ((conversationData.isImType || conversationData.chatRoom != null) && !settings.getBool(ESetting.ImPresence)) {
            cleanAndGoUp()
            return
        }
        if (conversationData.isSmsType && !settings.getBool(ESetting.Sms)) {
            cleanAndGoUp()
            return
        }
    }

    fun deleteSelectedMessages() {
        // Deletes the selected messages through the data provider, then rejects each selected file
        // transfer through the chat API, and confirms with a toast.
        dataProvider.deleteSelectedMessages()
        dataProvider.selectedFileTransferMessages.forEach { chatApi.rejectMessage(it) }
        firePresenterEvent(Events.SHOW_TOAST, getString(R.string.tMessagesDeleteSuccess))
    }

    fun handleDeleteConversation() {
        // Runs off the calling thread, and does nothing for an uncreated conversation. Typing is
        // cleared and the draft discarded before the data is removed, and then the screen closes.
        offloadLightWork(Runnable {
            if (conversationData.isCreated) {
                sendTypingNotification(false)
                lastUnsentMessage = null
                conversationData.imConversationData?.let { imData.removeConversation(it) }
                conversationData.chatRoom?.let { chatApi.chatRoomApi.deleteRoomAsync(it) }
                firePresenterEvent(Events.SHOW_TOAST, getString(R.string.tSessionDeleted))
                cleanAndGoUp()
            }

        })
    }

    fun forwardSelectedMessagesTo(buddyList: Collection<Buddy>) {
        val selectedFileTransferMessages = dataProvider.selectedFileTransferMessages
        // File transfers that cannot be forwarded only raise a warning toast, and forwarding still
        // goes ahead.
        if (selectedFileTransferMessages.any { !it.isTransferValidForForwarding }) {
            firePresenterEvent(Events.SHOW_TOAST, getString(R.string.tMessagesNotForwared))
        }
        offloadLightWork(Runnable {
            // If any target buddy lacks a registered account, the selection is cleared and nothing
            // is forwarded.
            if (!isBuddyListValid(buddyList)) {
                firePresenterEvent(Events.CLEAR_SELECTION)
                firePresenterEvent(Events.SHOW_TOAST, getString(R.string.tNoAccountActive))
                return@Runnable
            }
            val data = Bundle()
            data.putString(KEY_CHAT_ACTION, ACTION_FORWARD)
            data.putString(KEY_CHAT_MESSAGE, dataProvider.selectedMessagesAsString.text)
            // Targets are passed as new-style buddy keys under BUDDY_IDS.
            data.putStringArrayList("BUDDY_IDS", ArrayList(buddyList.map { BuddyKeyUtils.getNewBuddyKey(it) }))
            firePresenterEvent(Events.FORWARD_MESSAGES, data)
        })
    }

    internal fun isBuddyListValid(buddyList: Collection<Buddy>): Boolean {
        // Uses all(), so an empty list is valid. SIP buddies need a registered account for their
        // server, XMPP buddies need their own account Registered, and other buddy types pass.
        return buddyList.all {
            when (it) {
                is SipBuddy -> sipBuddyAccounts.findRegisteredAccountForServer(it.key.server).hasValue
                is XmppBuddy -> accounts.getAccount(it.key.accountIdentifier)?.state == ERegistrationState.Registered
                else -> true
            }
        }
    }

    fun forwardSMSTo(numbers: ArrayList<PhoneNumber>) {
        offloadLightWork(Runnable {
            // singleOrNull needs exactly one active SMS account: with none, or with two or more,
            // it returns null and the user is told there is no active SMS account.
            val account: Account? = accounts.getAccounts(AccountsFilter.ACTIVE_SMS).singleOrNull()
            if (account == null) {
                firePresenterEvent(Events.CLEAR_SELECTION)
                firePresenterEvent(Events.SHOW_TOAST, getString(R.string.tNoActiveSmsAccount))
                return@Runnable
            }
            val data = Bundle()
            // The conversation type follows the account: SmsApi accounts open an SMS_API
            // conversation and the others a plain SMS one.
            if (account.type == EAccountType.SmsApi) {
                data.putInt("CONVERSATION_TYPE", ChatType.SMS_API.typeId)
            } else {
                data.putInt("CONVERSATION_TYPE", ChatType.SMS.typeId)
            }
            data.putString("KEY_ACCOUNT", account.nickname)
            data.putParcelableArrayList("RAW_SMS_NUMBERS", numbers)
            data.putString("INPUT_TEXT", dataProvider.selectedMessagesAsString.text)
            firePresenterEvent(Events.FORWARD_MESSAGES, data)
        })
    }

    fun addParticipants(buddyList: Collection<XmppBuddy>) {
        // The toast payload is a resource id, not a resolved string.
        if (!canAddMoreParticipants()) {
            firePresenterEvent(Events.SHOW_TOAST, R.string.tAddParticipantFailed)
            return
        }
        // A one-to-one conversation becomes a new group chat whose members are the added buddies
        // plus the current participants; any earlier pending create is disposed first.
        if (!conversationData.isGroupChat) {
            // create a new group chat from the added buddies and the current participants
            val buddiesKeys = buddyList.map { it.uniqueIdentifier }
            addParticipantsDisposable?.dispose()
            addParticipantsDisposable = chatApi.getChatRoomApi()
                    .createGroupChat(buddiesKeys + conversationData.participantsSet.map { it.key })
                    .subscribe(Consumer { newGroupChatResult ->
                        ensure exhaustive when (newGroupChatResult) {
                            StartNewGroupChatResult.Timeout -> toaster.toastLongWhenInForeground(getString(R.string.tOperationHasTimedOut))
                            is StartNewGroupChatResult.Error -> toaster.toastLongWhenInForeground(newGroupChatResult.message)
                            is StartNewGroupChatResult.Success -> {
                                firePresenterEvent(Events.START_CONVERSATION, Bundle().apply {
                                    putLong("CHAT_ROOM", newGroupChatResult.chatRoom.id)
                                })
                            }
                        }
                    }, Consumer { e -> CrashInDebug.with(TAG, e) })
        } else {
            // add participant to existing Chat-room
            if (conversationData.chatRoom?.type == ChatType.PCR_GROUPCHAT.typeId) {
                val buddiesKeys = buddyList.map { it.key.jid }
                // An explicit NullPointerException is thrown if the room is missing here.
                chatApi.chatRoomApi.addParticipantsToGroupChat(conversationData.chatRoom
                        ?: throw NullPointerException(), buddiesKeys)
            }
        }
    }

    /**
     * Remote sync is offered only for created XMPP conversations on a Registered account with
     * RemoteSyncEnabled set.
     */
    fun remoteSyncEnabled() =
            conversationData.isCreated &&
                    conversationData.type === ChatType.XMPP &&
                    conversationData.account?.state == ERegistrationState.Registered &&
                    conversationData.account?.getBool(EAccountSetting.RemoteSyncEnabled) == true

    internal fun cleanAndGoUp() {
        // Clears the conversation and message data before GO_UP, so the data is already gone by
        // the time the view reacts.
        conversationData.clean()
        dataProvider.clean()
        Log.getCallerStackStr(20)
        firePresenterEvent(Events.GO_UP)
    }

    // OWNER & SETTINGS EVENTS
    override fun onOwnerChanged() {
        // Any owner change closes the conversation.
        cleanAndGoUp()
    }

    override fun onSettingsChanged(changedSettings: Set<ESetting>) {
        // Changes before the conversation exists are ignored.
        if (!conversationData.isCreated) {
            return
        }
        // Only IM-type conversations react to ImPresence here, and only SMS conversations to Sms;
        // the screen closes when the matching setting has turned off.
        if (changedSettings.contains(ESetting.ImPresence) && conversationData.isImType) {
            if (!settings.getBool(ESetting.ImPresence)) {
                cleanAndGoUp()
            }
        } else if (changedSettings.contains(ESetting.Sms) && conversationData.isSmsType &&
                !settings.getBool(ESetting.Sms)) {
            cleanAndGoUp()
        }
    }

    // ACCOUNT EVENTS
    override fun onStateChanged(account: Account, state: ERegistrationState) {
        // Only a state change of this conversation's own account refreshes the chat state.
        if (conversationData.account == account) {
            firePresenterEvent(Events.CHAT_STATE_CHANGED)
        }
    }

    override fun onChannelStateChanged(account: Account, channel: AbstractRegistrationManager.RegistrationChannelId,
                                       state: IRegistrationChannelState) {
    }

    /**
     * Ignores buddies that are not participants, and is open so subclasses can change the
     * reaction.
     */
    protected open fun handleBuddyPresenceChanged(buddy: Buddy) {
        if (conversationData.isCreated && conversationData.participantsSet.containtsBuddyKey(buddy.uniqueIdentifier)) {
            firePresenterEvent(if (isGroupChat) Events.UPDATE_PARTICIPANTS_BAR else Events.UPDATE_ACTION_BAR)
        }
    }

    override fun onListLoading() {}

    override fun onAccountsChanged(changes: AccountsChangeInfo?) {
        // Conversations without an account ignore account changes; a null change set is treated as
        // empty.
        if (conversationData.account != null) {
            // Added, removed and updated accounts are merged so any change to this conversation's
            // account refreshes the chat state.
            val affectedAccounts = changes?.addedAccounts.orEmpty() +
                    changes?.removedAccounts.orEmpty() + changes?.updatedAccounts.orEmpty()

            if (conversationData.account in affectedAccounts) {
                firePresenterEvent(Events.CHAT_STATE_CHANGED)
            }
        }
    }

    override fun onNetworkConnected(conType: INetworkObserver.ENetworkType, cellType: INetworkObserver.EMobileType) {
        // Connectivity affects which menu items apply, so both connect and disconnect recompute
        // the menu.
        firePresenterEvent(Events.INVALIDATE_MENU)
    }

    override fun onNetworkDisconnected() {
        firePresenterEvent(Events.INVALIDATE_MENU)
    }

    /**
     * Only the first recognized voice input result is used, which RecognizerIntent orders as the
     * most confident. Precondition: an OK voice input result carries data.
     */
    override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(activity, requestCode, resultCode, data)

        if (requestCode == INTENT_CODE_VOICE_INPUT_IM && resultCode == Activity.RESULT_OK) {
            val matches = data!!.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
            // A null or empty result list adds nothing.
            if (matches != null && matches.size > 0) {
                Log.d(TAG, "Voice Input got this: " + matches[0])
                firePresenterEvent(Events.ADD_MESSAGE_WORD, matches[0])
            }
        }
    }


    val isVoiceInputEnabled: Boolean
        get() {
            // Queries the package manager on each access; voice input needs at least one
            // speech-recognition activity and the FeatureVoiceInput setting.
            val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
            val activities = context.packageManager.queryIntentActivities(intent, 0)
            return activities.size > 0 && settings.getBool(ESetting.FeatureVoiceInput)
        }

    val participantsText: CharSequence get() {
        val type = conversationType
        // Only PCR group chats can be inactive as a whole; for every other type the room state is
        // ignored.
        val isActive = when (type) {
            ChatType.PCR_GROUPCHAT -> conversationData.chatRoom?.state == ChatRoomState.ACTIVE
            else -> true
        }

        // Builds the "To" label followed by one rounded chip per participant, each preceded by two
        // spaces; two participants give the label, "  ", chip " name1 ", "  ", chip " name2 ".
        val builder = SpannableStringBuilder(context.getString(R.string.tTo))
        val participants = conversationData.participantsSet.list
        for (participant in participants) {
            // A matching contact's display name is preferred over the participant's own name; the
            // lookup runs synchronously on the calling thread.
            val contact = findContactByNumber(participant.remoteAddress)
            val name = contact?.displayName ?: participant.name

            var participantSpan = SpannableString(" $name ")

            // A chip is greyed when the participant is offline or the PCR room is not ACTIVE.
            val backgroundColor = if (!participant.isOffline && isActive) R.color.participant_background_active_color else R.color.participant_background_inactive_color
            val spanColor = R.color.black
            val span = RoundedBackgroundSpan(context, backgroundColor, spanColor)
            participantSpan.setSpan(span, 0, participantSpan.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

            builder.append("  ")
            builder.append(participantSpan)
        }
        return builder
    }

    val participantNames: String get() {
        // Each address becomes a contact display name when one matches, or otherwise the nickname
        // taken from the address, and the list is then shortened for display.
        val rawList = conversationData.participantsSet.list.map { it.remoteAddress }
        val mapOfContacts = rawList.map { it to findContactByNumber(it) }
        val nicknames = mapOfContacts.map {
            if (it.second != null) {
                it.second?.displayName
            } else {
                Participant.getNickName(it.first)
            }
        }

        return ParticipantsSet.getShortParticipantList(context, nicknames)
    }

    val isCollab: Boolean
        get() = conversationData.type === ChatType.GROUPCHAT_COLLAB

    fun shouldParseHyperlinks(): Boolean {
        // Link previews follow the ImHyperlinkPreview setting.
        return settings.getBool(ESetting.ImHyperlinkPreview)
    }

    fun sendImages(selectedImages: Array<FileInfo.FilePath>) {
        // Subscribes on IO. A false result means file upload is unavailable and shows a toast; any
        // other result highlights the conversation.
        chatApi.sendImages(selectedImages, conversationData.id)
                .subscribeOn(Schedulers.io())
                .subscribe(Consumer { isFileUploadEnabled ->
                    if (isFileUploadEnabled == false) {
                        firePresenterEvent(Events.SHOW_TOAST, R.string.tSendFileUnable)
                    } else {
                        highlightConversation()
                    }
                },
                Consumer { e -> CrashInDebug.with(TAG, e) })
                .addTo(disposables)
    }

    val isFileTransferEnabled: Boolean
        get() = conversationData.type === ChatType.XMPP && settings.getBool(ESetting.FeatureFileTransfer)

    fun startHostWithParticipantInvite() {
        // When no conference is live, an invite URL is fetched, sent into this conversation, and
        // only then is collaboration started; a live conference is joined instead. A pending
        // invite request is disposed first.
        if (!collaborationController.isConferenceLive) {
            mInviteDisposable?.dispose()
            mInviteDisposable = collaborationController.rx().inviteUrl
                    .subscribe(
                            Consumer { invite ->
                                sendMessage(invite.url)
                                collaborationController.startCollaboration(null)
                            },
                            Consumer { e -> CrashInDebug.with(TAG, e) })
        } else {
            collaborationController.tryToJoinCollabConference(null)
        }
    }

    val isConferenceLive get() = collaborationController.isConferenceLive

    /**
     * True when the current user is the moderator of the conference.
     */
    val isConferenceHosted get() = ParticipantManager.isCurrentUserModerator()

    /**
     * Sends the invite URL only and starts nothing; a pending invite request is disposed first.
     */
    fun inviteParticipantToJoinConf() {
        mInviteDisposable?.dispose()
        mInviteDisposable = collaborationController.rx().inviteUrl
                .subscribe(
                        Consumer { invite -> sendMessage(invite.url) },
                        Consumer { e -> CrashInDebug.with(TAG, e) })
    }

    fun sendFiles(selectedFiles: Array<String>?) {
        // A null selection sends nothing; a false result from the chat API shows a toast, and any
        // other result highlights the conversation.
        if (null != selectedFiles) {
            chatApi.sendFiles(getFileInfosForFileTransfer(selectedFiles), conversationData.id)
                    .subscribeOn(Schedulers.io())
                    .subscribe(Consumer { isFileUploadEnabled ->
                                if (isFileUploadEnabled == false) {
                                    firePresenterEvent(Events.SHOW_TOAST, getString(R.string.tSendFileUnable))
                                } else {
                                    highlightConversation()
                                }
                            }, Consumer { e -> CrashInDebug.with(TAG, e) })
                    .addTo(disposables)
        }
    }

    override fun onListLoaded(size: Int) {
        Log.d(TAG, "onListLoaded size $size")

        // An empty non-room conversation clears the list selection. Chat rooms, and any
        // conversation with messages, are highlighted instead, at most once.
        if (size == 0 && !isChatRoom) deselectConversation()
        else highlightConversation()
    }

    val isChatRoom: Boolean
        get() = conversationData.isChatRoom

    val isPrivateChatRoom get() = conversationData.isPrivateChatRoom

    fun prepareSelectedMessagesForCopying() {
        // Builds the selected text off the calling thread and hands it to the view for the
        // clipboard.
        offloadLightWork(Runnable {
            val selectedMessages = dataProvider.selectedMessagesAsString
            firePresenterEvent(Events.SEND_TO_CLIPBOARD, selectedMessages)
        })
    }

    /**
     * Granting the permission accepts the transfer and denying rejects it.
     */
    fun acceptIncomingFileClicked(messageListItemData: MessageListItemData) {
        // The request code and explanation text go to the permission helper, which runs one of the
        // two lambdas depending on the result.
        mLazy.permissionHelper.executeDependingOnPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                { acceptFileTransfer(messageListItemData) },
                { rejectFileTransfer(messageListItemData) },
                CP_PERMISSION_WRITE_EXTERNAL_STORAGE_CONV_SCREEN_INCOMING_FILE,
                getString(R.string.tFileWritePermissionRequestExplanation))
    }

    private fun acceptFileTransfer(messageListItemData: MessageListItemData) {
        // Accepting and rejecting run on the IM executor, off the caller's thread, while
        // retryFileTransfer calls the chat API directly on the calling thread.
        imExecutorService.execute(Runnable { chatApi.acceptMessage(messageListItemData) })
    }

    fun retryFileTransfer(messageListItemData: MessageListItemData) {
        chatApi.retryFileTransfer(messageListItemData)
    }

    fun rejectFileTransfer(messageListItemData: MessageListItemData) {
        imExecutorService.execute(Runnable { chatApi.rejectMessage(messageListItemData) })
    }

    /**
     * Wi-Fi-only registration with no Wi-Fi connectivity gets its own message; every other case
     * reports SMS and IM as disabled.
     */
    fun getSMSIMPresenceErrorMsg() = if (isWifiOnlyRegistration && noWiFiConnectivity())
        R.string.tNotConnectedToWiFi
    else
        R.string.tSMSandIMDisabled


    val isRoomFeatureEnabled: Boolean
        get() = chatApi.chatRoomsEnabled()

    /**
     * False when there is no chat room.
     */
    val isActiveRoom
        get() = conversationData.chatRoom?.let { chatApi.chatRoomApi.isChatRoomActive(it.chatKey) } ?: false

    fun getBuddyByDisplayName(displayName: String) = xmppBuddies.getXmppBuddyByDisplayName(displayName)

    val isRemotelyLeft get() = conversationData.chatRoom?.isOffline == true

    fun joinRoom(roomInviteJid: String) {
        val jid = Jid.fromString(roomInviteJid)
        // Uses stored server info for the room when there is any, or otherwise a minimal entry
        // stamped with the current time.
        var roomInfo: LocalRoomInfo? = imData.chatRepo.serverRoomsRepo[jid]
        if (roomInfo == null) {
            // no stored info for this room, build a minimal one
            roomInfo = LocalRoomInfo("", "", jid, "", false, System.currentTimeMillis())
        }

        // An already active room is opened at once, provided the repository has it.
        if (chatApi.chatRoomApi.isChatRoomActive(jid)) {
            imData.chatRepo.getChatRoomByJid(jid)?.let { goToChatRoom(it) }
        } else {
            val account = conversationData.account
            // Joining needs an active account with an XMPP SDK account; without that SDK account
            // nothing happens, and without an active account a join-error toast shows.
            if (account != null && account.isActive) {
                account.sdkXmppAccount?.let { xmppAccount ->
                    chatApi.chatRoomApi.joinRooms(listOf(roomInfo), xmppAccount)

                    // Only RoomNotFound errors for this JID are reported; other error types are
                    // ignored.
                    chatApi.chatRoomApi.onErrorEventObservable
                            .filter { it.chatKey == jid }
                            .subscribe(
                                    {
                                        when (it.type) {
                                            ChatRoomErrorType.RoomNotFound -> firePresenterEvent(Events.SHOW_TOAST, getString(R.string.tRoomNotAvailable))
                                            else -> {}
                                        }
                                    },
                                    { CrashInDebug.with(TAG, it) }).addTo(disposables)

                    // The room opens when a room with this JID is added to the repository. Both
                    // subscriptions stay in disposables until onDestroy, and each call adds a new
                    // pair.
                    imData.chatRepo.onRoomAddedObservable
                            .flatMapIterable { it }
                            .filter { it.chatKey == jid }
                            .subscribe(
                                    { goToChatRoom(it) },
                                    { CrashInDebug.with(TAG, it) }).addTo(disposables)
                }
            } else {
                firePresenterEvent(Events.SHOW_TOAST, getString(R.string.tErrorJoiningChatRoom))
            }
        }
    }

    private fun goToChatRoom(it: ChatRoom) {
        // Passes the room id under CHAT_ROOM, the same key addParticipants uses when it starts a
        // new group chat.
        val bundle = Bundle(1)
        bundle.putLong("CHAT_ROOM", it.id)
        firePresenterEvent(Events.GO_TO_CHAT_ROOM, bundle)
    }

    fun userWantsToChatWith(address: String) {
        // The first buddy whose IM address matches, ignoring case, is used; with no match the
        // address is shown in a toast.
        val buddy = buddies.allBuddies
                .find { it.imAddress.equals(address, true) }

        if (buddy == null) {
            firePresenterEvent(Events.SHOW_TOAST, String.format(getString(R.string.tAddressNotInBuddyList), address))
            return
        }

        // XMPP and SIP buddies re-run initConversation with a single-buddy bundle of their type,
        // and any other type reports through CrashInDebug.
        when (buddy) {
            is XmppBuddy -> {
                val data = Bundle()
                val buddyKeys = ArrayList<String>().apply { add(BuddyKeyUtils.getNewBuddyKey(buddy)) }
                data.putStringArrayList("BUDDY_IDS", buddyKeys)
                data.putInt("CONVERSATION_TYPE", ChatType.XMPP.typeId)
                initConversation(data)
            }
            is SipBuddy -> {
                val buddyKeys = ArrayList<String>().apply { add(BuddyKeyUtils.getNewBuddyKey(buddy)) }
                val data = Bundle()
                data.putInt("CONVERSATION_TYPE", ChatType.SIP.typeId)
                data.putStringArrayList("BUDDY_IDS", buddyKeys)
                initConversation(data)
            }
            else -> CrashInDebug.with(TAG, "Unknown buddy type $buddy")
        }
    }

    fun userWantsToAudioCall(address: String) {
        // The same address is passed in every string argument position; on failure the phone
        // controller's last error description is shown.
        if (!phoneCtrl.call(address, address, address, CallData.ECallType.Generic)) {
            firePresenterEvent(Events.SHOW_TOAST, phoneCtrl.lastError.description)
        }
    }

    fun userWantsToVideoCall(address: String) {
        // Video calls pass the address in every position too, and report failure the same way.
        if (!phoneCtrl.callVideo(address, address, address)) {
            firePresenterEvent(Events.SHOW_TOAST, phoneCtrl.lastError.description)
        }
    }

    fun canViewContact() = when (conversationData.type) {
        // SMS needs a single participant as well as a resolvable bundle; other types only need the
        // bundle.
        ChatType.SMS -> participantList.size == 1 && participantBundle != null
        else -> participantBundle != null
    }

    val canOpenChatRoomMembersScreen: Boolean
        get() = when {
            // A remotely left room never opens the members screen, even when it is a chat room or
            // a PCR group chat.
            isRemotelyLeft -> false
            conversationData.chatRoom?.type == ChatType.CHAT_ROOM.typeId -> true
            conversationData.chatRoom?.type == ChatType.PCR_GROUPCHAT.typeId -> true
            else -> false
        }

    val isParticipantsContainerVisible: Boolean
        get() = (conversationData.type == ChatType.SMS &&
                ParticipantsSet((conversationData.imConversationData
                        ?: throw NullPointerException()).participants
                ).size > 1 ||
                (conversationData.chatRoom?.type == ChatType.PCR_GROUPCHAT.typeId))


    /**
     * Fixed at 1000 for every conversation type.
     */
    val messageMaxLength: Int
        get() = 1000

}
