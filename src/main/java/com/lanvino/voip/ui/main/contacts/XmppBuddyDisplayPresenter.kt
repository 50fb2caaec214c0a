/*
 * Drives a details screen for one XMPP buddy. prepareBuddyData looks the buddy up by a key from a
 * Bundle. updateData then fills the shared ScreenData on a background task and fires presenter
 * events that the view reacts to. The current buddy lives in mXmppBuddy, whose setter also pushes
 * into a BehaviorProcessor, so the Flowables below re-evaluate whenever the buddy changes or is
 * cleared. While subscribed, an observer on the XMPP buddy list handles removal, presence and list
 * refreshes. Phone and softphone clicks first pick an account, then either dial at once or ask the
 * view for an action dialog.
 */
package com.lanvino.voip.ui.main.contacts

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils

import com.lanvino.common.analytics.BIAnalytics
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.controller.accounts.core.filters.IAccountsFilter
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.contacts.ContactNamesArrangement
import com.lanvino.common.controller.contacts.buddy.Buddies
import com.lanvino.common.controller.contacts.buddy.VCardPhoneNumber
import com.lanvino.common.controller.contacts.buddy.XmppBuddies
import com.lanvino.common.controller.contacts.buddy.XmppBuddy
import com.lanvino.common.controller.contacts.buddy.XmppBuddyNameFormatter
import com.lanvino.common.controller.contacts.local.data.PhoneNumber
import com.lanvino.common.controller.im.BuddyKeyUtils
import com.lanvino.common.controller.im.ImpsUtils
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.controller.phone.PhoneController
import com.lanvino.common.controller.presence.EPresenceStatus
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.controller.video.VideoController
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.modules.android.Toaster
import com.lanvino.common.pushtotalk.PttConversations
import com.lanvino.common.pushtotalk.PttIdentity
import com.lanvino.common.pushtotalk.PushToTalk
import com.lanvino.common.teams.TeamsModule
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.Log
import com.lanvino.common.util.Optional
import com.lanvino.common.util.SipAddressUtils
import com.lanvino.common.util.Validator
import com.lanvino.common.util.phone.SingleTouchToCallHelper
import com.lanvino.common.util.rx.AccountRegistrationStateTracker
import com.lanvino.voip.R

import io.reactivex.Flowable
import io.reactivex.processors.BehaviorProcessor
import io.reactivex.processors.FlowableProcessor
import io.reactivex.rxkotlin.Flowables
import io.reactivex.schedulers.Schedulers

/**
 * firePresenterEvent, offloadLightWork, getString and context are used unqualified here and come
 * from AbstractPresenter.
 */
class XmppBuddyDisplayPresenter : AbstractPresenter() {

    //region enums
    enum class Events : IPresenterEventTypeEnum {
        /**
         * The view receives these events. Some carry a payload: START_ACTIVITY an Intent, the
         * SHOW_MESSAGE events a string, SHOW_PHONE_ITEM_ACTIONS_DIALOG the phoneNumberActionData
         * bundle, and GO_TO_IM_CONVERSATION a bundle of buddy ids and conversation type.
         */
        DATA_UPDATED,
        /**
         * Fired only by the presence observer, after it has changed just the presence icon and
         * note in screenData.
         */
        PRESENCE_UPDATED,
        START_ACTIVITY,
        SHOW_MESSAGE_SHORT,
        SHOW_MESSAGE_LONG,
        SHOW_PHONE_ITEM_ACTIONS_DIALOG,
        GO_TO_IM_CONVERSATION,
        /**
         * Fired after a delete request and when the shown buddy is removed from the list.
         */
        GO_UP
    }

    /**
     * callNumber uses this to pick which PhoneController method places the call.
     */
    private enum class CallType {
        AudioCall, PrefixCall, VideoCall
    }
    //endregion

    //region private fields
    private var mAccountForSipCall: Account? = null
    /**
     * Set by phoneItemClicked or callSoftphone just before call(). call() reads it, and so does
     * the dialog bundle.
     */
    private var mLastClickedPhoneNumber: PhoneNumber? = null
    /**
     * The key as read from the bundle. It is kept so that each list refresh can resolve a fresh
     * buddy object for the same key.
     */
    private var mBuddyKey: String? = null
    //endregion

    //region properties
    private val xmppBuddyNameFormatter: XmppBuddyNameFormatter by lazy {
        // blockingFirst blocks the first caller until the graph emits a formatter. That first
        // access happens in getStringForDisplayAsField, either on updateData's background task or
        // in saveChanges.
        BriaGraph.xmppBuddyNameFormatter.blockingFirst()
    }
    /**
     * It is seeded with a missing value, so each new subscriber at once gets the current buddy or
     * "none". toSerialized orders onNext calls that come from different threads.
     */
    private val xmppBuddyProcessor: FlowableProcessor<Optional<XmppBuddy>> = BehaviorProcessor.createDefault(Optional.missing<XmppBuddy>()).toSerialized()
    /**
     * Every assignment, null included, is mirrored into xmppBuddyProcessor. A removed buddy
     * therefore reaches the Flowables as a missing Optional.
     */
    private var mXmppBuddy: XmppBuddy? = null
        set(v) {
            field = v
            xmppBuddyProcessor.onNext(Optional.fromNullable(v))
        }
    //endregion

    //region BriaGraph
    private val xmppBuddies : XmppBuddies
        get() = BriaGraph.xmppBuddies
    /**
     * These getters, and the one just above, read BriaGraph on every access and hold no reference
     * of their own.
     */
    private val buddies : Buddies
        get() = BriaGraph.buddies
    private val settings : Settings
        get() = BriaGraph.settings
    private val accounts : IAccounts
        get() = BriaGraph.accounts
    private val accountRegistrationStateTracker : AccountRegistrationStateTracker
        get() = BriaGraph.accountRegistrationStateTracker
    private val singleTouchToCallHelper : SingleTouchToCallHelper
        get() = BriaGraph.singleTouchToCallHelper
    private val videoController : VideoController
        get() = BriaGraph.videoController
    private val phoneCtrl : PhoneController
        get() = BriaGraph.phoneCtrl
    private val pushToTalk : PushToTalk
        get() = BriaGraph.pushToTalk
    private val pttConversations : PttConversations
        get() = BriaGraph.pttConversations
    private val teams: TeamsModule
        get() = BriaGraph.teams
    private val toaster: Toaster
        get() = BriaGraph.toaster
    //endregion

    //region properties
    private val isHardwired : Boolean
        get() = when (mXmppBuddy) {
            // With no buddy the answer is false. Otherwise it is true only when teams counts the
            // buddy as part of a team.
            null -> false
            else -> teams.isBuddyFromTeam(mXmppBuddy!!)
        }

    /**
     * Each buddy emission is mapped again, so a cleared buddy yields false.
     */
    private val isHardwiredFlowable : Flowable<Boolean>
        get() = xmppBuddyProcessor
                .map{ it.hasValue && teams.isBuddyFromTeam(it.value) }
                .doOnNext{ Log.d(TAG, it.toString()) }

    val buddyObjectExists : Boolean
        get() = mXmppBuddy != null

    /**
     * This is a one-time snapshot. For example, a non-team buddy whose account is Unregistered
     * gives false || true, which is read-only.
     */
    val isReadOnly: Boolean
        get() = isHardwired || !accountIsRegistered

    /**
     * combineLatest emits only after both sources have produced a value, then again on each change
     * of either. The result is mapped on the computation scheduler.
     */
    private val isReadOnlyFlowable: Flowable<Boolean>
        get() = Flowables.combineLatest(isHardwiredFlowable, accountIsRegisteredFlowable)
                .observeOn(Schedulers.computation())
                .map { (isHardwired, accountRegistered) -> isHardwired || !accountRegistered }

    /**
     * Resolves the buddy's account through its key's accountIdentifier. A missing buddy and an
     * unknown account both give a missing Optional.
     */
    private val accountFlowable : Flowable<Optional<Account>>
        get() = xmppBuddyProcessor.map { Optional.fromNullable(if (it.hasValue) accounts.getAccount(it.value.key.accountIdentifier) else null) }

    /**
     * switchMap drops tracking of the previous account when the buddy changes. A missing account
     * emits a single Unregistered, which maps to false.
     */
    private val accountIsRegisteredFlowable : Flowable<Boolean>
        get() = accountFlowable
                .switchMap { if (it.hasValue) accountRegistrationStateTracker.trackAccountState(it.value) else Flowable.just(ERegistrationState.Unregistered) }
                .map { it == ERegistrationState.Registered }
                .doOnNext{ Log.d(TAG, it.toString()) }

    /**
     * The return inside the elvis leaves the getter with false when there is no buddy. An unknown
     * account makes the comparison false too.
     */
    private val accountIsRegistered : Boolean
        get() { return accounts.getAccount(mXmppBuddy?.key?.accountIdentifier ?: return false)?.state == ERegistrationState.Registered }

    val screenTitle : String
        get() = getString(R.string.tBuddyDetails)

    /**
     * Builds the payload for the phone action dialog. It needs a buddy to be set, because the
     * display name is read with !!. The account falls back to the primary account when none has
     * been chosen for the call.
     */
    private val phoneNumberActionData : Bundle
        get() {
            val outState: Bundle = Bundle()
            val account: Account? = when(mAccountForSipCall) {
                null -> accounts.getPrimaryAccount()
                else -> mAccountForSipCall
            }

            // -1 stands in when there is neither a chosen account nor a primary one.
            outState.putInt("KEY_SELECTED_ACCOUNT", account?.id ?: -1)
            outState.putSerializable("KEY_CONTACT_TYPE", null)
            outState.putString("KEY_CONTACT_NAME", mXmppBuddy!!.displayName)
            outState.putParcelable("KEY_PHONE_NUMBER", mLastClickedPhoneNumber)
            return outState
        }
    //endregion

    //region presenter event item & state
    val screenData  : ScreenData = ScreenData()
    /**
     * Mutable screen state that the view reads after DATA_UPDATED or PRESENCE_UPDATED.
     * updateData's offloaded task writes it, and so do the observer callbacks.
     */
    class ScreenData {
        var usernameText : String? = null
        var displayNameText : String? = null
        var displayNameEditable : Boolean = false
        var contactNameInfoText : String? = null
        var presenceIconResId : Int = 0
        var presenceNoteText : String? = null
        var companyVisible : Boolean = false
        var companyText : String? = null

        var sendEmailFieldVisible : Boolean = false
        var sendEmailButtonText : String? = null

        var pttButtonVisible: Boolean = false
        var softphoneFieldVisible: Boolean = false
        var softphoneButtonText: String? = null

        var vccsFieldVisible: Boolean = false
        var vccsButtonText: String? = null

        var urlFieldVisible: Boolean = false
        var urlButtonText: String? = null

        var phonesVisible : Boolean = false
        // Stays null until updateData first runs. After that it is a list, possibly empty, because
        // getPhoneItems never returns null.
        var phoneItems : ArrayList<PhoneItem>? = null

        // type is the localized label. number wraps the raw vCard number with
        // PhoneNumber.SOFTPHONE_CODE.
        class PhoneItem {
            var type : String? = null
            var number : PhoneNumber? = null
        }
    }
    //endregion

    //region observer for xmppBuddies
    private val mXmppBuddiesObserver : XmppBuddies.IObserver = object : XmppBuddies.IObserver {
        // Removals of other buddies are ignored. The view gets the message and GO_UP first; only
        // then is the buddy cleared, which makes the processor emit "missing".
        override fun onBuddyRemoved(xmppBuddy: XmppBuddy) {
            if (mXmppBuddy?.key != xmppBuddy.key)
                return
            firePresenterEvent(Events.SHOW_MESSAGE_LONG, getString(R.string.tBuddyDeleted))
            firePresenterEvent(Events.GO_UP)
            setXmppBuddy(null)
        }

        // Only the icon and note change here. An empty new note leaves the previous note in place,
        // whereas updateData always overwrites it.
        override fun onBuddyPresenceChanged(changedBuddy: XmppBuddy) {
            if (mXmppBuddy != null && mXmppBuddy!!.key == changedBuddy.key) {
                screenData.presenceIconResId = changedBuddy.presence.status.iconResourceId
                val presenceNote = changedBuddy.presence.getPresenceNote(context)
                if (!TextUtils.isEmpty(presenceNote)) {
                    screenData.presenceNoteText = presenceNote
                }
                firePresenterEvent(Events.PRESENCE_UPDATED)
            }
        }

        // If the stored key no longer resolves to an XmppBuddy, the current buddy is kept and no
        // update is fired.
        override fun onBuddyListUpdated() {
            if (mBuddyKey != null) {
                val buddy = buddies.getBuddyByNewKey(mBuddyKey ?: "")
                if (buddy is XmppBuddy) {
                    setXmppBuddy(buddy)
                    updateData()
                }
            }
        }

    }

    //endregion

    //region subscription to external events
    protected override fun onSubscribe() {
        // The observer object sits in a field, so the presenter's own reference keeps it reachable
        // while it is attached.
        super.onSubscribe()

        xmppBuddies.observable.attachWeakObserver(mXmppBuddiesObserver)
    }

    protected override fun onUnsubscribe() {
        // The observer is detached before the base class tears down, so no callback arrives after
        // unsubscribe.
        xmppBuddies.observable.detachObserver(mXmppBuddiesObserver)
        super.onUnsubscribe()
    }
    //endregion

    fun validBundle(b: Bundle): Boolean {
        // Checks only that the key is present; an empty value still passes.
        return b.containsKey(KEY_BUDDY_ID)
    }

    /**
     * The delete request goes out only when the buddy's account is Registered. GO_UP fires in
     * every case, including when no buddy is set.
     */
    fun handleDeleteBuddy() {
        if (mXmppBuddy != null) {
            val account : Account? = accounts.getAccount(mXmppBuddy!!.key.accountIdentifier)
            if (account != null && account.state == ERegistrationState.Registered)
                xmppBuddies.removeBuddy(mXmppBuddy!!)
            else
                firePresenterEvent(Events.SHOW_MESSAGE_LONG, getString(R.string.tNoAccountActive))
        }
        firePresenterEvent(Events.GO_UP)
    }

    fun prepareBuddyData(bundle: Bundle) {
        // A missing key gives "", which then fails the XmppBuddy check below.
        mBuddyKey = bundle.getString(XmppBuddyDisplayPresenter.KEY_BUDDY_ID, "")

        val buddy = buddies.getBuddyByNewKey(mBuddyKey ?: "")
        // The !is check also rejects null, so an unknown key only logs and leaves the screen
        // without a buddy.
        if (buddy !is XmppBuddy) {
            Log.e(TAG, "specified mXmppBuddy == " + buddy)
            return
        }
        setXmppBuddy(buddy)
        updateData()
        // The vCard request is sent after the screen has been filled from whatever the buddy holds
        // now.
        xmppBuddies.fetchVCard(buddy.key)
    }

    private fun getStringForDisplayAsField(xmppBuddy: XmppBuddy): String {
        return xmppBuddyNameFormatter.formatNameForDisplay(xmppBuddy).toString()
    }

    private fun updateData() {
        // The runnable reads mXmppBuddy when it runs, not when updateData is called. DATA_UPDATED
        // is fired only after every field has been written.
        offloadLightWork(Runnable {
            // this.let serves only as a block in which the code logs and exits the runnable when
            // no buddy is set.
            val buddy = mXmppBuddy ?: this.let {
                Log.e(TAG, "mXmppBuddy is null!")
                return@Runnable
            }
            val vCard = buddy.vCard

            screenData.contactNameInfoText = getContactNameInfo(buddy)
            screenData.usernameText = getUsername(buddy)
            screenData.displayNameText = getStringForDisplayAsField(buddy)
            // The name is editable only while the buddy's account is Registered at the moment this
            // runs.
            screenData.displayNameEditable = accountIsRegistered
            screenData.companyText = vCard?.organization ?: ""
            screenData.companyVisible = !TextUtils.isEmpty(screenData.companyText)

            val mainEmail: String = vCard?.emails?.firstOrNull()?.emailAddress ?: ""
            screenData.sendEmailButtonText = mainEmail
            screenData.sendEmailFieldVisible = !TextUtils.isEmpty(screenData.sendEmailButtonText)

            screenData.vccsButtonText = vCard?.collab ?: ""

            screenData.urlButtonText = vCard?.url ?: ""

            screenData.softphoneButtonText = vCard?.softphone ?: ""
            screenData.softphoneFieldVisible = !TextUtils.isEmpty(screenData.softphoneButtonText)

            // Both conditions must hold. For example, one-to-one PTT enabled with an empty
            // softphone value still hides the button.
            screenData.pttButtonVisible = pttVisible() && !TextUtils.isEmpty(screenData.softphoneButtonText)

            // The collaboration field needs both settings switched on and a non-empty collab value
            // from the vCard.
            screenData.vccsFieldVisible = settings.getBool(ESetting.CollaborationEnabled)
                    && settings.getBool(ESetting.FeatureCollaboration)
                    && !TextUtils.isEmpty(screenData.vccsButtonText)

            screenData.urlFieldVisible = !TextUtils.isEmpty(screenData.urlButtonText)

            val presence = buddy.presence
            // With no presence object, the Unknown status supplies both the icon and the text.
            if (presence != null) {
                screenData.presenceIconResId = presence.status.iconResourceId
                screenData.presenceNoteText = presence.getPresenceNote(context)
            } else {
                screenData.presenceIconResId = EPresenceStatus.Unknown.getIconResourceId()
                screenData.presenceNoteText = EPresenceStatus.Unknown.getString(context)
            }

            val phones = vCard?.let { it.phoneList }
            // A null vCard, a null list and an empty list all hide the phone section.
            screenData.phonesVisible = phones != null && phones.isNotEmpty()
            screenData.phoneItems = getPhoneItems(phones)

            firePresenterEvent(Events.DATA_UPDATED)
        })
    }

    fun pttVisible() : Boolean = pushToTalk.isOneToOneEnabled()


    /**
     * Each vCard number becomes one item. The label comes from the number's first type, or Cell
     * when it has none. Preferred numbers get a suffix made from the tPreferred string.
     */
    private fun getPhoneItems(phoneList: List<VCardPhoneNumber>?): ArrayList<ScreenData.PhoneItem> {
        val phoneItems: ArrayList<ScreenData.PhoneItem> = ArrayList<ScreenData.PhoneItem>()
        phoneList?.forEach { (phoneNumber, types, isPreferred) ->
            var type: String = (types.firstOrNull() ?: VCardPhoneNumber.Type.Cell).getName(context)

            if (isPreferred) {
                val prefStr = context.getString(R.string.tPreferred)
                // trim with it <= ' ' strips spaces and control characters. So a string like
                // "Preferred:" becomes "preferred", and the label reads "Cell (preferred)".
                val cleaned: String = prefStr.replace(":", "").trim { it <= ' ' }.toLowerCase()
                if (!TextUtils.isEmpty(cleaned))
                    type += " ($cleaned)"
            }

            phoneItems.add(ScreenData.PhoneItem().also {
                it.type = type
                it.number = PhoneNumber(PhoneNumber.MainType.PHONE_NUMBER, PhoneNumber.SOFTPHONE_CODE, phoneNumber)
            })
        }
        return phoneItems
    }

    /**
     * With a vCard, the name is formatted in the order set by ContactDisplayOrder. When there is
     * no vCard, or the result is empty, the formatter's display name is used instead.
     */
    private fun getContactNameInfo(xmppBuddy: XmppBuddy): String {
        var info: String = if (xmppBuddy.vCard != null) {
            val contactNamesArrangement: ContactNamesArrangement = ContactNamesArrangement.fromRawIntValue(settings.getInt(ESetting.ContactDisplayOrder))
            XmppBuddyNameFormatter.formatNameFromVCard(xmppBuddy.vCard, contactNamesArrangement, null).toString()
        } else {
            ""
        }

        if (TextUtils.isEmpty(info))
            info = getStringForDisplayAsField(xmppBuddy)

        return info
    }

    /**
     * The result is the buddy's imAddress. For team buddies it is passed through
     * ImpsUtils.removeDomainFromAddress.
     */
    private fun getUsername(xmppBuddy: XmppBuddy): String {
        var username: String = ""

        if (TextUtils.isEmpty(username))
            username = xmppBuddy.imAddress

        // Team buddies are shown without their domain
        if (teams.isBuddyFromTeam(xmppBuddy)) {
            username = ImpsUtils.removeDomainFromAddress(username)
        }

        return username
    }

    /**
     * The payload comes from the fields that phoneItemClicked or callSoftphone set before call().
     */
    private fun showPhoneItemActionsDialog(phoneNum: PhoneNumber?, account: Account) {
        firePresenterEvent(Events.SHOW_PHONE_ITEM_ACTIONS_DIALOG, phoneNumberActionData)
    }

    /**
     * Needs both the chosen account and a buddy. The number is sanitized first, and on failure
     * PhoneController's last error is shown.
     */
    private fun callNumber(number: String, callType: CallType) {
        if (mAccountForSipCall == null) {
            Log.e(TAG, "mAccount is null!")
            return
        }
        if (mXmppBuddy == null) {
            Log.e(TAG, "mXmppBuddy is null!")
            return
        }

        // A null or empty sanitized number stops the call and shows a short invalid-number
        // message.
        val sanitizedNum: String? = Validator.getSanitizedPhoneNumber(number)
        if (TextUtils.isEmpty(sanitizedNum)) {
            Log.e(TAG, "Invalid number dialed")
            firePresenterEvent(Events.SHOW_MESSAGE_SHORT, getString(R.string.tInvalidNumberDialed))
            return
        }

        val buddyName: String = mXmppBuddy!!.displayName

        val success: Boolean = when (callType) {
            CallType.AudioCall -> {
                // Only audio calls report the analytics click.
                BIAnalytics.get().reportUIClick("dial-from-Buddy-details")
                phoneCtrl.call(sanitizedNum, mAccountForSipCall, buddyName)
            }
            CallType.PrefixCall -> phoneCtrl.prefixCall(sanitizedNum, mAccountForSipCall, buddyName)
            CallType.VideoCall -> phoneCtrl.callVideo(sanitizedNum, mAccountForSipCall, buddyName)
        }

        if (!success)
            firePresenterEvent(Events.SHOW_MESSAGE_LONG, phoneCtrl.getLastError().getDescription())
    }

    /**
     * IM needs the buddy's account to exist, be Registered and be of type Xmpp. The bundle carries
     * a one-element BUDDY_IDS list and the XMPP chat type id.
     */
    fun sendImButtonClicked() {
        if (mXmppBuddy == null) {
            Log.e(TAG, "mXmppBuddy is null!")
            return
        }

        val account : Account? = accounts.getAccount(mXmppBuddy!!.key.accountIdentifier)
        if (account == null ||
                account.state != ERegistrationState.Registered ||
                account.type != EAccountType.Xmpp
        ) {
            firePresenterEvent(Events.SHOW_MESSAGE_LONG, getString(R.string.tNoAccountActive))
            return
        }

        val outState = Bundle()
        val ids: ArrayList<String> = ArrayList<String>()
        ids.add(BuddyKeyUtils.getNewBuddyKey(mXmppBuddy))
        outState.putStringArrayList("BUDDY_IDS", ids)
        outState.putInt("CONVERSATION_TYPE", ChatType.XMPP.typeId)
        firePresenterEvent(Events.GO_TO_IM_CONVERSATION, outState)
    }

    /**
     * Only the vCard's first email address is used. A missing vCard, no addresses or an empty
     * address all just log and return.
     */
    fun sendEmailButtonClicked() {
        if (mXmppBuddy == null) {
            Log.e(TAG, "mXmppBuddy is null!")
            return
        }

        val vCard = mXmppBuddy!!.vCard
        if (vCard == null) {
            Log.w(TAG, "Can't send email - vCard is null!")
            return
        }


        val email = vCard.emails.firstOrNull() ?: let {
            Log.w(TAG, "Can't send email - no email addresses!")
            return
        }
        val emailAddress = email.emailAddress
        if (TextUtils.isEmpty(emailAddress)) {
            Log.w(TAG, "Can't send email - emailAddress is empty!")
            return
        }

        val intent: Intent = Intent(Intent.ACTION_SENDTO)
        // ACTION_SENDTO with a mailto URI. The view starts the activity from the START_ACTIVITY
        // event.
        intent.setData(Uri.fromParts("mailto", emailAddress, null))
        firePresenterEvent(Events.START_ACTIVITY, intent)
    }

    /**
     * Picks the account for the call, then hands over to call(). If the number's domain matches
     * account A and the primary account B is not hardwired, B is used. If B is hardwired, A is
     * used. If nothing matches the domain and B is hardwired, the no-active-account message is
     * shown.
     */
    fun phoneItemClicked(phoneNumber: PhoneNumber) {
        mLastClickedPhoneNumber = phoneNumber
        // The account is looked up by the domain part of the clicked number.
        var account : Account? = accounts.getAccount(AccountsFilter.DOMAIN(SipAddressUtils.getDomain(phoneNumber.number)))

        // With neither a domain match nor a primary account, no call can be placed.
        if (account == null && accounts.getPrimaryAccount() == null) {
            firePresenterEvent(Events.SHOW_MESSAGE_SHORT, getString(R.string.tNoActiveAccount))
            return
        }

        // getPrimaryAccount is called twice; the !! relies on the second call matching the first.
        val isPrimaryAccountHardwired: Boolean = accounts.getPrimaryAccount() != null && accounts.getPrimaryAccount()!!.getBool(EAccountSetting.Hardwired)

        // No domain match: the primary account is used unless it is hardwired.
        if (account == null) {
            if (isPrimaryAccountHardwired) {
                firePresenterEvent(Events.SHOW_MESSAGE_SHORT, getString(R.string.tNoActiveAccount))
                return
            } else if (accounts.getPrimaryAccount() == null) {
                firePresenterEvent(Events.SHOW_MESSAGE_SHORT, getString(R.string.tNoActiveAccount))
                return
            } else {
                mAccountForSipCall = accounts.getPrimaryAccount()
            }
        } else {
            // Domain match: the matched account is used only when the primary is hardwired or the
            // match is the primary itself; otherwise the primary is used.
            if (isPrimaryAccountHardwired) {
                mAccountForSipCall = account
            } else if (account == accounts.getPrimaryAccount()) {
                mAccountForSipCall = account
            } else if (accounts.getPrimaryAccount() == null) {
                firePresenterEvent(Events.SHOW_MESSAGE_SHORT, getString(R.string.tNoActiveAccount))
                return
            } else {
                mAccountForSipCall = accounts.getPrimaryAccount()
            }
        }

        call()
    }

    /**
     * Needs updateData to have run, because softphoneButtonText is read with !!. The account is
     * the first one found with the Hardwired setting.
     */
    fun callSoftphone() {
        mLastClickedPhoneNumber = PhoneNumber(PhoneNumber.MainType.PHONE_NUMBER, PhoneNumber.SOFTPHONE_CODE, screenData.softphoneButtonText!!)

        val account: Account = accounts.getAccount(IAccountsFilter { it.getBool(EAccountSetting.Hardwired) }) ?: let {
            firePresenterEvent(Events.SHOW_MESSAGE_SHORT, getString(R.string.tNoActiveAccount))
            return
        }

        mAccountForSipCall = account
        call()
    }

    /**
     * Needs both mAccountForSipCall and mLastClickedPhoneNumber to be set. A single-touch account
     * dials at once, as a video call when video is enabled for it; otherwise the view is asked for
     * the action dialog.
     */
    private fun call() {
        if (singleTouchToCallHelper.shouldCallOnSingleTouch(mAccountForSipCall!!)) {
            val callType = if (videoController.isVideoEnabled(mAccountForSipCall))
                CallType.VideoCall
            else
                CallType.AudioCall
            callNumber(mLastClickedPhoneNumber!!.number, callType)
        } else {
            showPhoneItemActionsDialog(mLastClickedPhoneNumber, mAccountForSipCall!!)
        }
    }

    /**
     * Empty names and names equal to the current formatted display name are skipped, so only a
     * real change reaches editBuddyName.
     */
    fun saveChanges(displayName: String) {
        if (mXmppBuddy == null) {
            Log.e(TAG, "mXmppBuddy is null!")
            return
        }

        if (TextUtils.isEmpty(displayName)) {
            Log.d(TAG, "displayName is empty")
            return
        }

        val originalFields: String = getStringForDisplayAsField(mXmppBuddy!!)
        if (originalFields == displayName) {
            return
        }

        xmppBuddies.editBuddyName(mXmppBuddy!!, displayName)
    }

    /**
     * With no buddy, the identity is built from empty strings rather than skipped.
     */
    fun startPttCall() {
        val identity = PttIdentity(
                PttIdentity.Type.Xmpp,
                mXmppBuddy?.key?.jid?.rawValue ?: "",
                mXmppBuddy?.displayName ?: "")
        pttConversations.openDialogForOneToOne(identity)
    }

    /**
     * A true result toasts tRequestSent and false toasts tNoAccountActive. With no buddy,
     * CrashInDebug is reported instead.
     */
    fun reRequestPresenceAuthorization() {
        mXmppBuddy?.also {
            val requested = xmppBuddies.requestPresenceAuthorization(it)
            toaster.toastLongWhenInForeground(
                    getString(
                        when(requested){
                            true -> R.string.tRequestSent
                            false -> R.string.tNoAccountActive
                        }))
        } ?: CrashInDebug.with(TAG, "No buddy.")
    }

    /**
     * Missing buddies are filtered out, so clearing the buddy emits nothing here. The value is
     * true when the user is not subscribed to the buddy.
     */
    val reRequestPresenceAuthorizationVisible: Flowable<Boolean>
        get() = xmppBuddyProcessor
                .filter { it.hasValue }
                .map { it.value }
                .map { buddy -> !buddy.userIsSubscribedToThisBuddy() }

    /**
     * Both branches assign through the property setter, so xmppBuddyProcessor is notified every
     * time, including for null.
     */
    private fun setXmppBuddy(xmppBuddy: XmppBuddy?): Unit {
        xmppBuddy?.also{
            mXmppBuddy = it
        } ?: let {
            mXmppBuddy = null
        }
    }

    val xmppBuddy: XmppBuddy?
        get() = mXmppBuddy

    companion object {
        private const val TAG = "BuddyDisplayScreenPresenter"
        /**
         * The bundle key that validBundle checks and prepareBuddyData reads.
         */
        const val KEY_BUDDY_ID = "KEY_BUDDY_ID"
    }

}
