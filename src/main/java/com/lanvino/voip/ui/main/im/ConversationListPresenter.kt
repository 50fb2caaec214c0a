/*
 * Runs the conversation list screen. onCreate builds a ConversationListDataProvider, which is
 * steered by filter type (IM, SMS or chat room) and by search text; user actions become presenter
 * events for the view. The list is kept current by buddy, own-presence, settings and
 * settings-owner observers, by a throttled contacts stream, and by a debounced stream of chat
 * changes and new messages, all of which end in a refilter. Row popup actions (delete, save as
 * contact or buddy, add to existing contact, join rooms) check the row's conversation or chat room
 * and the account state before firing navigation events with Bundles. Most members dereference the
 * data provider with !!, so onCreate must run before them; onDestroy detaches the observers and
 * disposes the subscriptions.
 */
package com.lanvino.voip.ui.main.im

import android.Manifest
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.text.TextUtils
import android.widget.Toast
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.contacts.buddy.Buddies
import com.lanvino.common.controller.contacts.buddy.Buddy
import com.lanvino.common.controller.contacts.buddy.SipBuddy
import com.lanvino.common.controller.contacts.buddy.SipBuddyAccounts
import com.lanvino.common.controller.contacts.buddy.XmppBuddy
import com.lanvino.common.controller.contacts.local.ContactsApiImpl
import com.lanvino.common.controller.contacts.local.data.PhoneNumber
import com.lanvino.common.controller.im.BuddyKeyUtils
import com.lanvino.common.controller.im.ChatApi
import com.lanvino.common.controller.im.ImData
import com.lanvino.common.controller.im.ImpsUtils
import com.lanvino.common.controller.im.chatroom.ChatRoomApiImpl
import com.lanvino.common.controller.im.roomdb.LocalRoomInfo
import com.lanvino.common.controller.im.roomdb.entities.ChatRoom
import com.lanvino.common.controller.im.roomdb.entities.ChatRoomState
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.controller.im.v2.InvalidJid
import com.lanvino.common.controller.presence.EPresenceStatus
import com.lanvino.common.controller.presence.OwnPresence
import com.lanvino.common.controller.presence.OwnPresenceManager
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.controller.settings.core.ISettingsObserver
import com.lanvino.common.controller.settings.core.ISettingsOwnerObserver
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.common.uireusable.dataprovider.IFilterableDataProvider
import com.lanvino.common.uireusable.dataprovider.ISimpleDataProvider
import com.lanvino.common.uireusable.datatypes.ConversationListItemData
import com.lanvino.common.util.GlobalConstants.EContactsFilterType
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.Log
import com.lanvino.common.util.im.Participant
import com.lanvino.common.util.im.ParticipantsSet
import com.lanvino.voip.BriaSipGraph
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.contacts.ContactEditPresenter
import com.lanvino.voip.ui.main.im.ConversationListDataProvider.FilterType
import com.lanvino.voip.ui.main.settings.accountselect.AccountSelectScreen
import io.reactivex.Flowable
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.util.EnumSet
import java.util.concurrent.TimeUnit

class ConversationListPresenter : AbstractPresenter() {
    var savedEventData: Any? = null

    /**
     * Holds the room-join subscriptions made in joinSelectedRooms. It is disposed in onDestroy.
     */
    var disposables = CompositeDisposable()

    private val settings: Settings
        get() = BriaGraph.settings

    private val accounts: IAccounts
        get() = BriaGraph.accounts

    private val imStatusChangePresenterEditabilityDecider:
            PresenceChangePresenter.EditabilityDecider
        get() = BriaSipGraph.imStatusChangePresenterEditabilityDecider

    private val ownPresenceManager: OwnPresenceManager
        get() = BriaGraph.ownPresenceManager

    private val chatApi: ChatApi
        get() = BriaGraph.chatApi

    private val imData: ImData
        get() = BriaGraph.imData

    private val buddies: Buddies
        get() = BriaGraph.buddies

    private val contactsApi: ContactsApiImpl
        get() = BriaGraph.contactsApi

    private val findContactByNumber
        get() = BriaGraph::findContactByNumber

    private val sipBuddyAccounts: SipBuddyAccounts
        get() = BriaGraph.sipBuddyAccounts

    /**
     * Creates the data provider before attaching any observer, because every observer callback
     * ends up calling the provider.
     */
    override fun onCreate() {
        super.onCreate()
        mDataProvider = ConversationListDataProvider(
                imData,
                context,
                settings,
                buddies,
                findContactByNumber
        )
        // When IM presence is off, the list opens on SMS instead of the provider's default filter.
        if (!settings.getBool(ESetting.ImPresence)) {//People switch IM off
            mDataProvider!!.filterType = ConversationListDataProvider.FilterType.SMS
        }
        mDataProvider!!.attachWeakListener(mFilterableDataProviderDataProviderListener)
        buddies.observable.attachWeakObserver(mBuddyCtrlObserver)
        ownPresenceManager.observable.attachWeakObserver(mSelfPresenceUpdateObserver)
        // Only changes to these three settings reach mSettingsObserver, and they are the only ones
        // it checks.
        settings.attachWeakObserver(
            mSettingsObserver,
            EnumSet.of(ESetting.ImPresence, ESetting.Sms, ESetting.PersistentChatRoomsEnabled)
        )
        settings.attachWeakOwnerObserver(mSettingsOwnerObserver)
        // throttleFirst lets at most one contacts change through per second. Bursts of contact
        // edits therefore cause one refresh, which onContactListChanged posts to the main thread.
        mContactsObserverDisposable = contactsApi
            .observable
            .subscribeOn(Schedulers.io())
            .throttleFirst(1, TimeUnit.SECONDS, Schedulers.io())
            .observeOn(Schedulers.io())
            .subscribe({ uri -> onContactListChanged() }) { e ->
                CrashInDebug.with(TAG, e)
            }
    }

    /**
     * Reverses every attachment made in onCreate. It also disposes chatRoomChanged, which is
     * created at construction, and the room-join subscriptions.
     */
    public override fun onDestroy() {
        buddies.observable.detachObserver(mBuddyCtrlObserver)
        ownPresenceManager.observable.detachObserver(mSelfPresenceUpdateObserver)
        settings.detachOwnerObserver(mSettingsOwnerObserver)
        settings.detachObserver(mSettingsObserver)
        dispose(mContactsObserverDisposable)
        chatRoomChanged.dispose()
        disposables.dispose()
        mDataProvider?.dispose()
        super.onDestroy()
    }

    /**
     * Returns false as soon as one buddy has no usable account. A SIP buddy needs a registered
     * account for its server, and an XMPP buddy needs its account found and Registered. Other
     * buddy types always pass, and an empty collection returns true.
     */
    fun isBuddyListValid(buddyList: Collection<Buddy>): Boolean {
        for (buddy in buddyList) {
            if (buddy is SipBuddy) {
                if (!sipBuddyAccounts.findRegisteredAccountForServer(buddy.key.server)
                        .hasValue
                ) {
                    return false
                }
            } else if (buddy is XmppBuddy) {
                val account = accounts.getAccount(buddy.key.accountIdentifier)
                if (account == null
                        || account.state != ERegistrationState.Registered) {
                    return false
                }
            }
        }

        return true
    }

    /**
     * Reads and writes the provider's filter. Assigning null throws at the !! in the setter.
     */
    var currentFilterType: FilterType?
        get() = mDataProvider!!.filterType
        set(currentFilterType) {
            mDataProvider!!.filterType = currentFilterType!!
        }

    val currentFilterTypeFlowable: Flowable<FilterType>
        get() = mDataProvider!!.filterTypeFlowable

    val noOfSMSAccounts: Int get() {
        return accounts.getAccounts(AccountsFilter.ACTIVE_SMS).size
    }

    /**
     * Builds the arguments for the account selection screen, so that it lists only active SMS
     * accounts and shows the SMS title.
     */
    val selectSMSAccountData: Bundle get() {
        val data = Bundle(1)
        data.putSerializable(
                "ACCOUNT_FILTER",
                AccountSelectScreen.FilterType.FILTER_SMS_ACTIVE
        )
        data.putString(
                "SCREEN_TITLE",
                getString(R.string.tSelectSMSAccount)
        )
        return data
    }

    /**
     * Resolves three outcomes. If the feature is missing, it only logs. If no account is
     * registered, it shows a long toast. Otherwise it asks the view to open the presence change
     * screen.
     */
    fun presenceIconClicked() {
        val editingIsPossible = imStatusChangePresenterEditabilityDecider.canChangeAnything()
        when (editingIsPossible) {
            PresenceChangePresenter.EditingIsPossible.No_FeatureMissing -> Log.d(
                TAG,
                "Both Status and CustomNote change are disabled, so no PresenceChangeScreen screen!"
            )
            PresenceChangePresenter.EditingIsPossible.No_AcccountMissing -> {
                Log.d(TAG, "There are no registered accounts, so no PresenceChangeScreen screen!")
                Toast.makeText(context, R.string.tPresenceCannotBeChanged,
                        Toast.LENGTH_LONG).show()
            }
            PresenceChangePresenter.EditingIsPossible.Yes -> {
                Log.d(TAG, "Change presence status dialog! "
                        + "Number of registered IMPS accs: "
                        + accounts.getAccounts(AccountsFilter.ACTIVE_IM).size)
                firePresenterEvent(Events.OPEN_PRESENCE_CHANGE_SCR)
            }
        }
    }

    /**
     * The safe call makes this a no-op before onCreate. chatRoomChanged is subscribed at
     * construction and can call it that early.
     */
    fun updateConversations() = mDataProvider?.refilter()

    /**
     * Shows the custom note only when the status is neither Unknown, Offline nor AppearOffline and
     * the note has non-whitespace text. In every other case it falls back to the status label.
     * Example: Available with note "  " gives the Available label, while Available with note "In a
     * meeting" gives "In a meeting".
     */
    private fun getPresenceNote(ownPresence: OwnPresence): String {
        return if (ownPresence.getStatus() != EPresenceStatus.Unknown && ownPresence.getStatus() != EPresenceStatus.Offline) {
            if (ownPresence.getStatus() == EPresenceStatus.AppearOffline) {
                ownPresence.getStatus().getString(context)
            } else {
                val customNote = ownPresence.getRealPresenceNote()
                // Trims every character up to and including the space code point, so control
                // characters count as blank too.
                if (customNote.trim { it <= ' ' }.isEmpty()) {
                    ownPresence.getStatus().getString(context)
                } else {
                    customNote
                }
            }
        } else {
            ownPresence.getStatus().getString(context)
        }
    }

    /**
     * With IM presence on, the title is the presence label followed by a space and the note. With
     * IM presence off, it is the plain text messages label.
     */
    val title: String
        get() {
            var title: String
            if (settings.getBool(ESetting.ImPresence)) {
                val ownPresence = ownPresenceManager.getPresence()
                title = getString(R.string.tMyPresenceStatus)
                val note = getPresenceNote(ownPresence)
                if (!TextUtils.isEmpty(note)) {
                    title += " $note"
                }
            } else {
                title = context.getString(R.string.tTextMessages)
            }
            return title
        }

    /**
     * Returns 0 when IM presence is off, which the caller receives in place of an icon resource
     * id.
     */
    val presenceIcon: Int
        get() = if (settings.getBool(ESetting.ImPresence)) {
            ownPresenceManager.presence.status.iconResourceId
        } else {
            0
        }

    val dataProvider: ISimpleDataProvider<ConversationListItemData>?
        get() = mDataProvider

    /**
     * A chat room row passes only its room id. A conversation row passes its id and type instead,
     * so the view can tell which screen to open.
     */
    fun listItemClicked(index: Int) {
        val itemData = mDataProvider!!.getItemAt(index)
        val data = Bundle(1)
        if (itemData.chatRoom != null) {
            data.putLong("CHAT_ROOM", itemData.chatRoom!!.id)
        } else {
            data.putLong(
                "CONVERSATION_ID",
                itemData.imConversationData!!.id
            )
            data.putInt(
                "CONVERSATION_TYPE",
                itemData.imConversationData!!.type
            )
        }
        firePresenterEvent(Events.GO_TO_SESSION_DETAILS, data)
    }

    private var mContactsObserverDisposable: Disposable? = null
    private var mDataProvider: ConversationListDataProvider? = null
    /**
     * Highest last-visible list position seen so far. It only grows, and it is reset to 0 when the
     * settings owner changes.
     */
    private var mCurrentOffset = 0
    /**
     * Cached SMS account. It is assigned only by the auto-pick in smsAccount and by
     * finishAccountSelection, and nothing here clears it.
     */
    private var mSMSAccount: Account? = null
    /**
     * Kept here so the search text is remembered across view rebuilds. It is cleared when IM
     * presence is toggled.
     */
    var activeSearchString = ""
        private set

    /**
     * Picks an account by itself only when exactly one active SMS account exists. With zero or
     * several it stays null until finishAccountSelection stores the user's choice.
     */
    val smsAccount: Account? get() {
        if (mSMSAccount == null) {
            val smsAccounts = accounts.getAccounts(AccountsFilter.ACTIVE_SMS)
            if (smsAccounts.size == 1) {
                mSMSAccount = smsAccounts[0]
            }
        }
        return mSMSAccount
    }

    /**
     * Deletes the row at index. A chat room is deleted asynchronously on offloaded work; a plain
     * conversation is removed from imData right away. An out-of-range index changes only the toast
     * text, to the retry message.
     */
    fun deleteSession(index: Int) {
        var eventType = Events.SHOW_TOAST
        var message = R.string.tSessionDeleted
        if (index < mDataProvider!!.itemsCount && index >= 0) {
            val itemData = mDataProvider!!.getItemAt(index)
            if (itemData.chatRoom != null) {
                offloadLightWork(Runnable {
                    chatApi.chatRoomApi.deleteRoomAsync(itemData.chatRoom!!)
                })
            } else {
                imData.removeConversation(itemData.imConversationData!!)
            }
        } else {
            eventType = Events.SHOW_TOAST
            message = R.string.tSomethingWrongTryAgain
        }
        firePresenterEvent(eventType, getString(message))
    }

    /**
     * Checks that the row at index is still the item the user picked (same kind and same id)
     * before deleting. This keeps a list refresh between the choice and this call from deleting a
     * different row. On any mismatch, a null id or an out-of-range index, it only shows the retry
     * toast.
     */
    fun deleteSession(
            index: Int,
            itemToDeleteIsChatRoom: Boolean,
            id: Long) {
        var ok = true
        if (index < mDataProvider!!.itemsCount && index >= 0) {
            val itemData = mDataProvider!!.getItemAt(index)
            if (itemToDeleteIsChatRoom) {
                if (itemData.chatRoom == null) {
                    ok = false
                } else if (itemData.chatRoom!!.id != id) {
                    ok = false
                }
            } else {
                if (itemData.imConversationData == null) {
                    ok = false
                } else if (itemData.imConversationData!!.id == null
                        || itemData.imConversationData!!.id.toLong() != id) {
                    ok = false
                }
            }
        } else {
            ok = false
        }

        if (!ok) {
            firePresenterEvent(Events.SHOW_TOAST,
                    getString(R.string.tSomethingWrongTryAgain))
        } else {
            deleteSession(index)
        }
    }

    /**
     * Stores the chosen account as the SMS account, then opens the contact selector after 100 ms.
     * An unknown id is ignored.
     */
    fun finishAccountSelection(accountId: Int) {
        val acc = accounts.getAccount(accountId)
        if (acc != null) {
            mSMSAccount = acc
            firePresenterEventDelayed(Events.SHOW_CONTACT_SELECTOR, 100)
        }
    }

    val isSessionTypeIM: Boolean get() {
        return mDataProvider!!.filterType === FilterType.IM
    }

    val isSessionTypeSMS: Boolean get() {
        return mDataProvider!!.filterType === FilterType.SMS
    }

    val isSessionTypeChatRoom: Boolean get() {
        return mDataProvider!!.filterType === FilterType.CHAT_ROOM
    }

    /**
     * Runs on an io thread from the contacts stream, so the refresh is posted to the main looper.
     * Only the SMS list shows contact-matched numbers, so other filters skip it.
     */
    private fun onContactListChanged() {
        Handler(Looper.getMainLooper()).post {
            if (currentFilterType === FilterType.SMS) {
                //refresh the conversations when current filter is SMS and the contact list changed
                updateConversations()
            }
        }
    }

    /**
     * Converts the setting from seconds into milliseconds, minus 2 seconds, plus 10 ms, capped at
     * MAX_ERROR_DISPLAY_TIME. Example: 5 gives (5-2)*1000+10 = 3010, and 20 gives 18010, which is
     * capped to 10000.
     */
    val messageDelFailedErrorTime: Int get() {
        var time = (settings.getInt(ESetting.MsgDelErrorDisplayTime) - 2) * 1000 + 10
        if (time > MAX_ERROR_DISPLAY_TIME) {
            time = MAX_ERROR_DISPLAY_TIME
        }
        return time
    }

    /**
     * Keeps the larger of the stored and reported positions. Scrolling back up does not lower
     * mCurrentOffset.
     */
    fun updateLastVisibleItem(lastVisibleItem: Int) {
        if (lastVisibleItem >= mCurrentOffset) {
            mCurrentOffset = lastVisibleItem
            Log.d(TAG, "mCurrentOffset: $mCurrentOffset")
        }
    }

    /**
     * Returns false for a missing row, a chat room row, an SMS conversation, or an account that is
     * not found or not Registered. Otherwise it returns true only when the row has no buddy yet.
     * The account is looked up by the conversation's account id and the account type derived from
     * the conversation type.
     */
    fun canSaveBuddy(popupConversationListIndex: Int): Boolean {
        val itemData = dataProvider!!.getItemAt(popupConversationListIndex) ?: return false
        val conversation = itemData.imConversationData ?: return false
        if (conversation.isSMSType) {
            return false
        }
        val account = accounts.getAccount(
                AccountsFilter.USER_AT_DOMAIN(
                    accountName = conversation.accountId,
                    accountType = ImpsUtils.getAccountTypeFromConversationType(conversation.type)
                )
        )
        return if (account == null || account.state != ERegistrationState.Registered) {
            false
        } else !itemData.hasBuddy
    }

    /**
     * Allowed only for an SMS conversation that matches no contact and has exactly one distinct
     * participant. Group SMS and chat rooms return false.
     */
    fun canSaveContact(popupConversationListIndex: Int): Boolean {
        val itemData = dataProvider!!.getItemAt(popupConversationListIndex)

        val conversation = itemData.imConversationData ?: return false
        return if (conversation.isSMSType
                && !itemData.isContactMatched) {
            ParticipantsSet(conversation.participants).size == 1
        } else false

    }

    /**
     * Requires the first participant to be SIP or SmsApi, and additionally every condition of
     * canSaveBuddy.
     */
    fun canAddToExisting(popupConversationListIndex: Int): Boolean {
        val participant = getFirstParticipantBy(popupConversationListIndex)
        return (participant != null
                && (participant.type == EAccountType.Sip
                || participant.type == EAccountType.SmsApi)
                && canSaveBuddy(popupConversationListIndex))
    }

    /**
     * Builds the add-contact arguments on offloaded work, with the participant's number saved as a
     * mobile number. The participant is dereferenced with !!, so it relies on canSaveContact
     * having passed for this row.
     */
    fun handleSaveContact(popupConversationListIndex: Int) {
        offloadLightWork(Runnable {
            val bundle = Bundle(4)
            val participant = getFirstParticipantBy(popupConversationListIndex)
            bundle.putSerializable(
                ContactEditPresenter.KEY_SCREEN_ACTION,
                ContactEditPresenter.ACTION_ADD
            )
            bundle.putSerializable(
                "CONTACT_TYPE",
                EContactsFilterType.CONTACTS
            )
            bundle.putString(
                ContactEditPresenter.KEY_CONTACT_PHONE_NUMBER,
                participant!!.numberForContact
            )
            bundle.putInt(
                ContactEditPresenter.KEY_PHONE_TYPE,
                Phone.TYPE_MOBILE
            )
            firePresenterEvent(Events.GO_TO_CONTACT_EDIT_SCREEN, bundle)
        })
    }

    /**
     * Refuses XMPP buddies while the user's own presence is offline, because adding one then is
     * not allowed. A SIP participant opens the contact editor as a softphone number. An XMPP
     * participant opens the add XMPP buddy screen. Other participant types do nothing.
     */
    fun handleSaveBuddy(popupConversationListIndex: Int) {
        val participant = getFirstParticipantBy(popupConversationListIndex)
        if (ownPresenceManager.presence.isStatusOffline()
                && participant != null
                && participant.type == EAccountType.Xmpp
        ) {
            firePresenterEvent(
                Events.SHOW_TOAST,
                getString(R.string.tBuddyAddUnabledWhenOffline)
            )
            return
        }

        offloadLightWork(Runnable {
            if (participant != null) {
                val bundle = Bundle()
                // The account nickname and identifier are added only when the account lookup
                // succeeds. The target screens then receive partial arguments.
                val account = accounts.getAccount(
                        AccountsFilter.USER_AT_DOMAIN(
                            accountName = participant.account,
                            accountType = BuddyKeyUtils.getAccountTypeFromBuddyKey(participant.key)
                        )
                )
                if (account != null) {
                    bundle.putString(
                        ContactEditPresenter.KEY_ACCOUNT_NICKNAME,
                        account.nickname
                    )
                }
                if (participant.type == EAccountType.Sip) {
                    bundle.putSerializable(
                        ContactEditPresenter.KEY_SCREEN_ACTION,
                        ContactEditPresenter.ACTION_ADD
                    )
                    bundle.putSerializable(
                        "CONTACT_TYPE",
                        EContactsFilterType.BUDDIES
                    )
                    bundle.putString(
                        ContactEditPresenter.KEY_CONTACT_PHONE_NUMBER,
                        participant.remoteAddress
                    )
                    bundle.putInt(
                        ContactEditPresenter.KEY_PHONE_TYPE,
                        PhoneNumber.SOFTPHONE_CODE
                    )
                    firePresenterEvent(Events.GO_TO_CONTACT_EDIT_SCREEN, bundle)
                } else if (participant.type == EAccountType.Xmpp) {
                    bundle.putString("KEY_REMOTE_ADDRESS", participant.remoteAddress)
                    if (account != null) {
                        bundle.putString("KEY_ACCOUNT_IDENTIFIER", account.identifier)
                    }
                    firePresenterEvent(Events.GO_TO_ADD_XMPP_BUDDY_SCREEN, bundle)
                }

            }
        })
    }

    /**
     * Opens the contact editor in edit mode for contactId and adds the participant's address as a
     * softphone number. Only SIP and SmsApi participants are handled; a null item or participant
     * does nothing.
     */
    private fun handleAddToExisting(contactId: String, conversationItem: ConversationListItemData?) {
        val participant = getFirstParticipantBy(conversationItem)
        if (participant != null && (participant.type == EAccountType.Sip
                        || participant.type == EAccountType.SmsApi)) {
            val bundle = Bundle(7)
            val account = accounts
                    .getAccount(AccountsFilter.USER_AT_DOMAIN(
                        accountName = participant.account,
                        accountType = BuddyKeyUtils.getAccountTypeFromBuddyKey(participant.key)
                       ))
            if (account != null) {
                bundle.putString(
                    ContactEditPresenter.KEY_ACCOUNT_NICKNAME,
                    account.nickname
                )
            }
            bundle.putSerializable(
                ContactEditPresenter.KEY_SCREEN_ACTION,
                ContactEditPresenter.ACTION_EDIT
            )
            bundle.putString("CONTACT_ID", contactId)
            bundle.putSerializable(
                "CONTACT_TYPE",
                EContactsFilterType.BUDDIES
            )
            bundle.putString(
                ContactEditPresenter.KEY_CONTACT_PHONE_NUMBER,
                participant.remoteAddress
            )
            bundle.putInt(
                ContactEditPresenter.KEY_PHONE_TYPE,
                PhoneNumber.SOFTPHONE_CODE
            )
            firePresenterEvent(Events.GO_TO_CONTACT_EDIT_SCREEN, bundle)
        }
    }

    /**
     * Takes the first participant in the ParticipantsSet iteration order. Null results from a null
     * item, a chat room row or an empty participant set.
     */
    private fun getFirstParticipantBy(conversationItem: ConversationListItemData?): Participant? {
        val participant: Participant?
        if (conversationItem == null) {
            return null
        }
        val conversation = conversationItem.imConversationData ?: return null
        val participants = ParticipantsSet(conversation.participants)
        participant = if (participants.iterator().hasNext()) {
            participants.iterator().next()
        } else {
            null
        }
        return participant
    }

    private fun getFirstParticipantBy(index: Int): Participant? {
        return getFirstParticipantBy(mDataProvider!!.getItemAt(index))
    }

    val isImTabVisible: Boolean get() {
        return settings.getBool(ESetting.ImPresence)
    }

    /**
     * Needs both the feature flag and the user's SMS setting.
     */
    val isSMSTabVisible: Boolean get() {
        return settings.getBool(ESetting.FeatureSms) && settings.getBool(ESetting.Sms)
    }

    val isChatRoomTabVisible: Boolean get() {
        return chatApi.chatRoomsEnabled()
    }

    /**
     * The filter bar appears only when at least two tabs are visible. Example: IM and SMS on with
     * chat rooms off gives 1+1+0 = 2, so it is shown; IM alone gives 1, so it is hidden.
     */
    val isFilterBarVisible: Boolean get() {
        val tabsInt = (if (isImTabVisible) 1 else 0) +
                        (if (isSMSTabVisible) 1 else 0) +
                        (if (isChatRoomTabVisible) 1 else 0)
        return tabsInt > 1

    }

    /**
     * Shows a joining toast first, then joins every room through the first XMPP account only. Each
     * room the repository later reports as added is matched against the pending list by its chat
     * key.
     */
    fun joinSelectedRooms(infos: Collection<LocalRoomInfo>) {
        firePresenterEvent(Events.SHOW_TOAST,
                context.getString(R.string.tJoining))

        val xmppAccount = accounts.getAccounts(AccountsFilter.XMPP)
        if (xmppAccount.isEmpty()) {
            return // we can't join rooms without an account, so don't even try
        }
        val acc = xmppAccount[0].sdkXmppAccount
        if (acc == null) {
            firePresenterEvent(Events.SHOW_TOAST,
                    context.getString(R.string.tErrorJoiningChatRoom))
        } else {
            chatApi.chatRoomApi.joinRooms(infos, acc)
            val waitingToJoin = ArrayList(infos)
            // Each emission of added rooms maps to the first pending room found in the batch. If
            // none matches, a default ChatRoom() is emitted.
            disposables.add(imData.chatRepo.onRoomAddedObservable
                    .map { rooms ->
                        for ((_, _, jidString, _, _) in waitingToJoin) {
                            for (room in rooms) {
                                if (jidString == room.chatKey) {
                                    return@map room
                                }
                            }
                        }
                        ChatRoom()
                    }.subscribe({ room ->
                        val (roomId, _, jid, _, roomName) = room
                        // Emissions whose jid is an InvalidJid are skipped without a toast.
                        if (jid is InvalidJid) {
                            return@subscribe
                        }

                        firePresenterEvent(Events.SHOW_TOAST,
                                context.getString(R.string.tChatRoomJoinedInfo,
                                        roomName))
                        // if we're joining just one room, we then change our view to show that room
                        if (infos.size == 1) {
                            firePresenterEvent(Events.GO_TO_CHAT_ROOM_SCREEN, roomId)
                        }
                        //in case we're joining more rooms then we remove already dealt with rooms
                        //from the list of rooms we want to join
                        var localRoomInfo: LocalRoomInfo? = null
                        for (info in waitingToJoin) {
                            if (info.jid == jid) localRoomInfo = info
                        }
                        localRoomInfo?.let {
                            waitingToJoin.remove(it)
                        }
                    }) { error ->
                        CrashInDebug.with(TAG, error)
                    }
            )
        }
    }

    /**
     * Delete is offered only to the owner of a room that is not a group chat, when the room is
     * active or the account's service is available.
     */
    fun shouldShowDeleteChatRoom(index: Int): Boolean {
        val chatRoom = mDataProvider!!.getItemAt(index).chatRoom ?: return false
        val serviceAvailable = chatApi.isServiceAvailable(chatRoom.accountId)
        val roomActive = chatApi.chatRoomApi.isChatRoomActive(chatRoom.chatKey)
        return chatRoom.isUserOwner
                && !chatRoom.isGroupChat
                && (roomActive || serviceAvailable)
    }

    /**
     * Leave is offered only to a non-owner of a room that is not a group chat, when the room is
     * active or its state is OFFLINE.
     */
    fun shouldShowLeaveChatRoom(index: Int): Boolean {
        val chatRoom = mDataProvider!!.getItemAt(index).chatRoom ?: return false
        val roomActive = chatApi.chatRoomApi.isChatRoomActive(chatRoom.chatKey)
        val offline = chatRoom.state == ChatRoomState.OFFLINE
        return !chatRoom.isUserOwner
                && !chatRoom.isGroupChat
                && (roomActive || offline)
    }

    fun canCreateChatRoom(): Boolean {
        return chatApi.chatRoomApi.isServiceAvailableForAnyAccount()
    }

    /**
     * Stores the text before filtering, so activeSearchString always reflects the last filter
     * applied here.
     */
    fun searchForRooms(searchString: String) {
        activeSearchString = searchString
        mDataProvider!!.filterData(searchString)
    }

    /**
     * Only the chat room list is refreshed from the server. IM and SMS lists refresh through
     * imData changes.
     */
    fun refreshConversations() {
        if (isSessionTypeChatRoom) {
            chatApi.chatRoomApi.updateJoinedRooms()
        }
    }

    /**
     * Both the granted and the refused callbacks open the SMS picker, so it opens either way; only
     * access to contacts differs. 139 is the permission request code.
     */
    fun checkPermissionsAndShowSmsPicker() {
        mLazy.permissionHelper.executeDependingOnPermission(
                Manifest.permission.READ_CONTACTS,
                { firePresenterEvent(Events.SHOW_SMS_PICKER) },
                { firePresenterEvent(Events.SHOW_SMS_PICKER) },
                139,
                getString(R.string.tPermissionContacts))
    }

    private val mAddContactDataToExistingContactSaga = AddContactDataToExistingContactSaga()

    fun addContactDataToExistingContactSaga(): AddContactDataToExistingContactSaga {
        return mAddContactDataToExistingContactSaga
    }

    /**
     * A two-step flow. conversationSelectedAndPopupItemClicked remembers the row and, once contact
     * permissions are granted, opens the contact picker. contactSelected then adds the remembered
     * row's participant to the first picked contact. The row is held as a snapshot, so a refilter
     * in between does not change which conversation is used.
     */
    inner class AddContactDataToExistingContactSaga {
        private var mConversationListItem: ConversationListItemData? = null

        fun conversationSelectedAndPopupItemClicked(index: Int) {
            // An out-of-range index leaves the previously remembered row in place and requests
            // nothing.
            if (index >= 0 && index < mDataProvider!!.itemsCount) {
                //Select an existing contact - add phone number
                mConversationListItem = mDataProvider!!.getItemAt(index)
                val permissions = HashSet<String>()
                permissions.add(Manifest.permission.READ_CONTACTS)
                permissions.add(Manifest.permission.WRITE_CONTACTS)
                // Passing null as the refused callback means the picker opens only when both READ
                // and WRITE contacts permissions are granted. 133 is the request code.
                mLazy.permissionHelper.executeDependingOnMultiplePermissions(
                        permissions,
                        ::conversationSelectedAndPopupItemClickedCallback,
                        null,
                        133,
                        getString(R.string.tPermissionContacts)
                )
            }
        }

        fun contactSelected(contactIdList: ArrayList<String>?) {
            // Only the first picked id is used. If no row was remembered, handleAddToExisting
            // returns without an event.
            if (contactIdList != null && !contactIdList.isEmpty()) {
                handleAddToExisting(contactIdList[0], mConversationListItem)
            }
        }

        //region Permission
        private fun conversationSelectedAndPopupItemClickedCallback() {
            firePresenterEvent(Events.SHOW_CONTACT_PICKER)
        }
        //endregion
    }

    /**
     * Passes through to the chat room API. The caller subscribes to the Single and handles its
     * result.
     */
    fun createGroupChat(buddyList: List<String>): Single<ChatRoomApiImpl.StartNewGroupChatResult> {
        return chatApi.chatRoomApi.createGroupChat(buddyList)
    }

    // every change of the chat data and every added message triggers a debounced refresh
    // of the conversation list
    var chatRoomChanged: Disposable = imData.trackAll()
            .onBackpressureLatest()
            .toObservable()
            .map { true }
            .mergeWith(imData.messagesAdded.map {
                // Fires before the debounce, so every added message raises MESSAGE_RECEIVED, while
                // the list refresh itself still happens at most once per 150 ms of quiet.
                firePresenterEvent(Events.MESSAGE_RECEIVED)
                true
            })
            .debounce(150L, TimeUnit.MILLISECONDS, Schedulers.computation())
            .subscribe({ updateConversations() }, { e -> CrashInDebug.with(TAG, e) })

    /**
     * The new item menu entry and the search entry are always opposite: new for IM and SMS, search
     * only for chat rooms.
     */
    val menuItemNewVisible: Flowable<Boolean> get() =
            currentFilterTypeFlowable.map {
                it != ConversationListDataProvider.FilterType.CHAT_ROOM
            }

    val menuItemSearchVisible: Flowable<Boolean> get() =
            currentFilterTypeFlowable.map {
                it == ConversationListDataProvider.FilterType.CHAT_ROOM
            }

    /**
     * Rewrites each given PhoneNumber in place when it is the same SMS number as an existing
     * conversation's participant, so the number takes that conversation's raw form. The same list
     * is returned. The conversation type is SMS_API when the SMS account is an SmsApi account,
     * otherwise SMS. When several conversations match, the last one wins.
     */
    fun getSMSNumbers(smsNumbers: ArrayList<PhoneNumber>?): ArrayList<PhoneNumber>? {
        val conversations = imData.getAllConversationsByType(
                if (smsAccount?.type == EAccountType.SmsApi) ChatType.SMS_API else ChatType.SMS
        )
        if (smsNumbers != null) {
            for (number in smsNumbers) {
                val phoneNumber = number.number
                for (conversation in conversations) {
                    val participant = Participant(conversation.remoteKey)
                    val rawNumber = ImpsUtils.getUsernameFromAddress(participant.remoteAddress)
                    if (ImpsUtils.isSameSMSNumber(rawNumber, phoneNumber)) {
                        Log.d(TAG, "SMS number '$phoneNumber' matches with '$participant'")
                        number.number = rawNumber
                    }
                }
            }
        }
        return smsNumbers
    }

    private val mBuddyCtrlObserver = object : Buddies.IObserver {
        override fun onBuddyListUpdated() {
            updateConversations()
        }

        override fun onBuddyRemoved(buddy: Buddy) {
            updateConversations()
        }

        // Presence changes refresh only the IM list, and only when a conversation with that buddy
        // exists, so unrelated presence traffic does not refilter.
        override fun onBuddyPresenceChanged(buddy: Buddy) {
            if (imData.getConversationByParticipants(buddy.uniqueIdentifier) != null
                    && currentFilterType === ConversationListDataProvider.FilterType.IM) {
                updateConversations()
            }
        }
    }


    /**
     * Only notifies the view, which rereads title and presenceIcon.
     */
    private val mSelfPresenceUpdateObserver = object : OwnPresenceManager.IObserver {
        override fun onPresenceUpdate(presence: OwnPresence, previousPresence: OwnPresence) {
            firePresenterEvent(Events.PRESENCE_UPDATE)
        }
    }

    private val mSettingsObserver = object : ISettingsObserver {
        // Moves the filter off a tab whose setting was just disabled. Example: on the IM or chat
        // room list with ImPresence turned off, it switches to SMS; on SMS with Sms turned off, it
        // switches to IM. When both groups of settings change together, TAB_UPDATE fires once for
        // each group.
        override fun onSettingsChanged(changedSettings: Set<ESetting>) {
            // Handle some tab changes.
            if (changedSettings.contains(ESetting.ImPresence) || changedSettings.contains(ESetting.Sms)) {

                // We are on IM or ChatRooms list, but setting was changed to disabled of IM
                if ((isSessionTypeIM || isSessionTypeChatRoom)
                        && !settings.getBool(ESetting.ImPresence)) {
                    currentFilterType = ConversationListDataProvider.FilterType.SMS
                } else if (isSessionTypeSMS
                        && !settings.getBool(ESetting.Sms)) {
                    // We are on SMS list, but setting was disabled.
                    currentFilterType = ConversationListDataProvider.FilterType.IM
                }

                // Update tab visibility.
                firePresenterEvent(Events.TAB_UPDATE)
            }

            if (changedSettings.contains(ESetting.PersistentChatRoomsEnabled)) {

                // We are on ChatRooms, but setting was disabled.
                if (isSessionTypeChatRoom
                        && !settings.getBool(ESetting.PersistentChatRoomsEnabled)) {
                    currentFilterType = ConversationListDataProvider.FilterType.IM
                }

                // Update tab visibility.
                firePresenterEvent(Events.TAB_UPDATE)
            }

            // Toggling IM presence clears the search text and asks the view to hide search, so a
            // search is not carried over to the new tab.
            if (changedSettings.contains(ESetting.ImPresence)) {
                activeSearchString = ""
                firePresenterEvent(Events.HIDE_SEARCH_VIEW)
            }

        }
    }

    private val mSettingsOwnerObserver = object : ISettingsOwnerObserver {
        // The offset belongs to the previous owner's list, so it starts again from 0.
        override fun onOwnerChanged() {
            mCurrentOffset = 0
            Log.d(TAG, "mCurrentOffset: $mCurrentOffset")
        }
    }

    private val mFilterableDataProviderDataProviderListener =
            object : IFilterableDataProvider.DataProviderListener {
                override fun onDataLoading() {
                    firePresenterEvent(Events.SESSIONS_LOADING)
                }

                // isEmpty is not used. The view reloads on SESSIONS_UPDATED in every case.
                override fun onDataLoaded(isEmpty: Boolean) {
                    Log.d(TAG, "onDataLoaded: ")
                    firePresenterEvent(Events.SESSIONS_UPDATED)
                }
            }

    enum class Events : IPresenterEventTypeEnum {
        OPEN_PRESENCE_CHANGE_SCR,
        SHOW_BUDDY_SELECTOR,
        PRESENCE_UPDATE,
        TAB_UPDATE,
        REMOTE_PRESENCE_UPDATE,
        SHOW_ERROR,
        MESSAGE_RECEIVED,
        GO_TO_SESSION_DETAILS,
        FILTER_TYPE_CHANGED,
        SESSIONS_UPDATED,
        SESSIONS_LOADING,
        SHOW_CONTACT_SELECTOR,
        GO_TO_CONTACT_EDIT_SCREEN,
        GO_TO_CHAT_ROOM_SCREEN,
        GO_TO_ADD_XMPP_BUDDY_SCREEN,
        SHOW_TOAST,
        UPDATE_FAB,
        SHOW_SMS_PICKER,
        HIDE_SEARCH_VIEW, SHOW_CONTACT_PICKER
    }

    companion object {

        const val KEY_ACTION = "ACTION"
        const val KEY_SHOW_SESSION_TYPE = "SESSION_TYPE"
        const val KEY_SELECT_ACTIVE_CONVERSATION = "SELECT_ACTIVE_CONVERSATION"
        const val KEY_DESELECT_ALL_CONVERSATIONS = "DESELECT_ALL_CONVERSATIONS"
        /**
         * Milliseconds; the upper bound applied in messageDelFailedErrorTime.
         */
        private const val MAX_ERROR_DISPLAY_TIME = 10000
        private const val TAG = "ConversationListPresenter"
    }
}
