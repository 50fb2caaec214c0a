/*
 * Presents the call log list: it decides which context-menu actions apply to the group at a list
 * position, carries them out through the phone, account, collaboration and push-to-talk
 * controllers, and tells the view what to show by firing Events, mostly with Bundles. Consecutive
 * call log or PTT entities are folded into groups. In the inherited mGroupedList an expanded group
 * is followed by its child rows, so the positions below it shift whenever a group opens or closes.
 * On a tablet a click selects a group and opens its details, while elsewhere it toggles expansion,
 * and updateExpanedPosition reapplies either state after the list is rebuilt. Database and file
 * deletions run as Rx streams kept in mCompositeDisposable until onDestroy.
 */
package com.lanvino.voip.ui.main.calllog

import android.annotation.SuppressLint
import android.net.Uri
import android.os.Bundle
import com.lanvino.common.analytics.BIAnalytics
import com.lanvino.common.controller.ClientConfig
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.controller.accounts.core.filters.AndFilter
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.accounts.helpers.DialPlanHelper
import com.lanvino.common.controller.calllog.compareNumber
import com.lanvino.common.controller.calllog.db.calllogtable.CallLogEntity
import com.lanvino.common.controller.calllog.db.calllogtable.CallType
import com.lanvino.common.controller.calllog.db.pttcalllogtable.PttCallLogEntity
import com.lanvino.common.controller.calllog.db.pttcalllogtable.PttCallType
import com.lanvino.common.controller.collaboration.CollaborationController
import com.lanvino.common.controller.contacts.local.data.PhoneNumber
import com.lanvino.common.controller.im.BuddyKeyUtils
import com.lanvino.common.controller.im.ImpsUtils
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.controller.license.LicenseController
import com.lanvino.common.controller.license.features.EFeature
import com.lanvino.common.controller.phone.CallBlockingItem
import com.lanvino.common.controller.phone.IPhoneCtrlEvents
import com.lanvino.common.controller.phone.PhoneController
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.controller.settings.branding.EGuiVisibility
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.controller.settings.gui.EGuiElement
import com.lanvino.common.controller.video.VideoController
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.pushtotalk.PttConversations
import com.lanvino.common.pushtotalk.PttIdentity
import com.lanvino.common.pushtotalk.PushToTalk
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.GlobalConstants
import com.lanvino.common.util.Log
import com.lanvino.common.util.RecordingUtils
import com.lanvino.common.util.Result
import com.lanvino.common.util.SipAddressUtils
import com.lanvino.common.util.Validator
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.calllog.CallLogAbstractPresenter.Events.DATA_SET_UPDATED
import com.lanvino.voip.ui.main.calllog.CallLogAbstractPresenter.Events.SHOW_MESSAGE_LONG
import com.lanvino.voip.ui.main.calllog.CallLogListPresenter.Events.*
import com.lanvino.voip.ui.main.contacts.ContactEditPresenter
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Action
import io.reactivex.rxkotlin.plusAssign
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import java.util.ArrayList
import java.util.concurrent.TimeUnit

@Suppress("TooManyFunctions")
open class CallLogListPresenter : CallLogAbstractPresenter() {

    /**
     * Event types this presenter fires to the view. DATA_SET_COLLAPSED and DATA_SET_EXPANDED carry
     * a Pair of the first child row and the child count. The SHOW_* events fired here carry a
     * Bundle, a string or a position.
     */
    enum class Events : IPresenterEventTypeEnum {
        DATA_SET_COLLAPSED, DATA_SET_EXPANDED,
        SHOW_CALL_REMINDER,
        SHOW_CONFERENCE_CALL_CONFIRMATION,
        SHOW_HOSTED_CONFERENCE_CALL_CONFIRMATION,
        SHOW_WEB_VIEW,
        SHOW_PHONE_NUMBER_ACTION_PICKER,
        SHOW_CONTACT_PICKER, SHOW_CONTACT_EDIT, SHOW_CONTACT_DETAILS,
        SHOW_BUDDY_DETAILS,
        SHOW_CONVERSATION,
        SHOW_TOAST,
        SHOW_CALL_LOG_DETAILS
    }

    /**
     * Holds every subscription this presenter starts. Disposing it in onDestroy cancels any delete
     * still running and the pending focus timer, and RxJava disposes anything added after that at
     * once.
     */
    private val mCompositeDisposable = CompositeDisposable()

    /**
     * Each getter reads BriaGraph on every access instead of caching the controller in a field.
     */
    private val settings: Settings get() = BriaGraph.settings
    private val accounts: IAccounts get() = BriaGraph.accounts
    private val collaborationController: CollaborationController get() = BriaGraph.collaborationController
    private val videoController: VideoController get() = BriaGraph.videoController
    private val licenseController: LicenseController get() = BriaGraph.licenseController
    private val phoneCtrl: PhoneController get() = BriaGraph.phoneCtrl
    private val pttConversations: PttConversations get() = BriaGraph.pttConversations
    private val pushToTalk: PushToTalk get() = BriaGraph.pushToTalk

    override fun onDestroy() {
        super.onDestroy()
        mCompositeDisposable.dispose()
    }

    @SuppressLint("CheckResult")
    override fun onSubscribe() {
        super.onSubscribe()
        // Waits 100 ms on the computation scheduler, then restores the selected or expanded group
        // on the main thread through handleFocusGroup. A timer error is only reported through
        // CrashInDebug.
        mCompositeDisposable += Single
            .timer(100L, TimeUnit.MILLISECONDS, Schedulers.computation())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ handleFocusGroup() }, { CrashInDebug.with(TAG, it) })
    }

    override val title: String
        get() = getString(R.string.tCallLog)

    /**
     * A new screen config only matters here when it carries a call reminder.
     */
    override fun onScreenNewConfig(bundle: Bundle?) {
        handleCallReminder(bundle)
    }

    /**
     * Delete-all and delete-missed are offered whenever the list has any row, even if it holds no
     * missed call.
     */
    val isMenuDeleteAllEnabled: Boolean
        get() = mGroupedList.isNotEmpty()

    val isMenuDeleteMissedEnabled: Boolean
        get() = mGroupedList.isNotEmpty()

    /**
     * Deleting conference entries also needs collaboration to be available.
     */
    val isMenuDeleteConferenceEnabled: Boolean
        get() = mGroupedList.isNotEmpty() && collaborationController.isCollabAvailable()

    /**
     * Each isMenu*Enabled(position) check answers false when no group item is at position. Calling
     * also needs a remote party that is not anonymous.
     */
    fun isMenuCallEnabled(position: Int): Boolean =
        getGroupItemAt(position)?.let { !it.isAnonymous() } ?: false

    /**
     * Adding a contact needs a plain remote party, meaning not anonymous, conference or voicemail.
     * That party must have a number usable for contacts and no linked contact yet, and
     * isMenuUpdateContactEnabled uses the same test.
     */
    open fun isMenuAddContactEnabled(position: Int): Boolean =
        getGroupItemAt(position)?.let {
            !it.isAnonymous() && !it.isConference() && !it.isVoiceMail() &&
                it.getNumberForContacts().isNotEmpty() && it.contactId.isEmpty()
        } ?: false

    /**
     * Viewing needs a linked contact id. Since adding needs an empty one, view and add are never
     * both offered for the same item.
     */
    fun isMenuViewContactEnabled(position: Int): Boolean =
        getGroupItemAt(position)?.let { !it.contactId.isNullOrEmpty() } ?: false

    open fun isMenuUpdateContactEnabled(position: Int): Boolean =
        isMenuAddContactEnabled(position)

    /**
     * SMS needs the group's own account to exist and the IMPS license. It also needs either SMS
     * turned on both globally and on that account, or the SMS API feature with at least one
     * account passing SmsApiAccountFilter.
     */
    fun isMenuSendSmsEnabled(position: Int): Boolean {
        val callLogGroupItem = getGroupItemAt(position) ?: return false

        if (callLogGroupItem.isAnonymous()) return false

        val account = accounts.getAccount(callLogGroupItem.accountId) ?: return false
            val imsLicenseOn = licenseController.checkFeature(EFeature.IMPS)
            val smsOn = settings.getBool(ESetting.Sms) && account.getBool(EAccountSetting.IsSMS)
            val smsApiOn = settings.getBool(ESetting.FeatureSMSApi) &&
                accounts.getAccounts(SmsApiAccountFilter).isNotEmpty()
        return imsLicenseOn && (smsOn || smsApiOn)

    }

    /**
     * IM needs a linked contact, the group's account, the IMPS license and IM/presence, and an
     * XMPP account counts as having IM/presence. It is refused when the entry is that account's
     * voicemail number.
     */
    open fun isMenuSendImEnabled(position: Int): Boolean {
        val callLogGroupItem = getGroupItemAt(position) ?: return false

        if (callLogGroupItem.isAnonymous()) return false
        if (callLogGroupItem.contactId.isEmpty()) return false

        val account = accounts.getAccount(callLogGroupItem.accountId) ?: return false

            val imsLicenseOn = licenseController.checkFeature(EFeature.IMPS)
            val imsOn = settings.getBool(ESetting.ImPresence) &&
                (account.type == EAccountType.Xmpp || account.getBool(EAccountSetting.IsIMPresence))

            // Compares the entry number with the account's VMNumber after removeDomain has
            // stripped the domain from it.
            val isVoiceMail = callLogGroupItem.isVoiceMail() &&
                callLogGroupItem.number == SipAddressUtils.removeDomain(account.getStr(EAccountSetting.VMNumber))

        return imsLicenseOn && imsOn && !isVoiceMail
    }

    /**
     * Video calling starts from the audio-call rule and checks video on the group's account, or on
     * the primary one when that account is gone. It is refused when AlwaysOfferVideo is set on
     * that account or the entry is its voicemail number.
     */
    open fun isMenuVideoCallEnabled(position: Int): Boolean {
        if (!isMenuCallEnabled(position)) return false

        return getGroupItemAt(position)?.let { contentItem ->
            val account = accounts.getAccount(contentItem.accountId) ?: accounts.primaryAccount

            account?.let {
                val isVoiceMail = contentItem.isVoiceMail() &&
                    contentItem.number == SipAddressUtils.removeDomain(account.getStr(EAccountSetting.VMNumber))

                videoController.isVideoEnabled(account) &&
                    !account.getBool(EAccountSetting.AlwaysOfferVideo) && !isVoiceMail
            } ?: false
        } ?: false
    }

    /**
     * Transfer is offered only when the GUI does not hide it, no conference is running, and the
     * entry is neither a conference nor anonymous. There must also be exactly one call, the phone
     * must be in a call, and DisableCallTransfer must be off.
     */
    open fun isMenuTransferCallEnabled(position: Int): Boolean {
        if (ClientConfig.get().getGuiVisibility(EGuiElement.CallControlTransfer) == EGuiVisibility.Hidden) return false

        val callLogGroupItem = getGroupItemAt(position) ?: return false

        if (collaborationController.hasConferenceCall()) return false
        if (callLogGroupItem.isConference()) return false
        if (callLogGroupItem.isAnonymous()) return false
        if (phoneCtrl.callCount != 1) return false
        if (phoneCtrl.phoneState != IPhoneCtrlEvents.EPhoneState.eInCall) return false

        return !settings.getBool(ESetting.DisableCallTransfer)
    }

    /**
     * Prefix calling needs the phone controller's prefix feature on top of the audio-call rule.
     */
    fun isMenuPrefixCallEnabled(position: Int): Boolean =
        phoneCtrl.isPrefixCallingEnabled() && isMenuCallEnabled(position)

    /**
     * When collaboration is available, the conference and hosted-conference actions exclude each
     * other: a group marked hostedCollab gets only the hosted one.
     */
    fun isMenuConferenceCallEnabled(position: Int): Boolean =
        collaborationController.isCollabAvailable() && !isMenuHostedConferenceCallEnabled(position)

    fun isMenuHostedConferenceCallEnabled(position: Int): Boolean =
        collaborationController.isCollabAvailable() &&
            getGroupItemAt(position)?.hostedCollab == true

    fun isMenuOnlyConferenceRelatedActionsAllowed(position: Int): Boolean =
        getGroupItemAt(position)?.let { it.isConference() } ?: false

    /**
     * Any group type other than DEFAULT counts as PTT. A position with no group item also counts,
     * because a null type differs from DEFAULT.
     */
    fun isPttGroup(position: Int): Boolean =
        getGroupItemAt(position)?.type != GroupType.DEFAULT

    /**
     * Block and unblock both need the two call-blocking settings and an entry that is neither
     * anonymous nor voicemail. shouldAddCallBlockingItem on the number with domain decides which
     * of the two is offered, so at most one of them is.
     */
    fun isMenuBlockOperationAllow(position: Int): Boolean {
        val callLogGroupItem = getGroupItemAt(position) ?: return false
        return settings.getBool(ESetting.CallBlockingFeature) &&
            settings.getBool(ESetting.SupportsCallBlockUserEntries) &&
            BriaGraph.callBlockerHelper.shouldAddCallBlockingItem(callLogGroupItem.getNumberWithDomain()) &&
            !callLogGroupItem.isAnonymous() && !callLogGroupItem.isVoiceMail()
    }

    fun isMenuUnBlockOperationAllow(position: Int): Boolean {
        val callLogGroupItem = getGroupItemAt(position) ?: return false
        return settings.getBool(ESetting.CallBlockingFeature) &&
            settings.getBool(ESetting.SupportsCallBlockUserEntries) &&
            !BriaGraph.callBlockerHelper.shouldAddCallBlockingItem(callLogGroupItem.getNumberWithDomain()) &&
            !callLogGroupItem.isAnonymous() && !callLogGroupItem.isVoiceMail()
    }

    @SuppressLint("CheckResult")
    fun onMenuDeleteAll() {

        // ignoreElement drops the delete result so the call log delete can merge with the PTT
        // delete as a Completable.
        val callLogOp = mCallLogRepo.deleteAll().ignoreElement()
        // With push-to-talk enabled the PTT log is cleared too. The merged Completable completes
        // after both deletes complete and errors if either one fails.
        val op = if (pushToTalk.isEnabled) {
            val pttOp = pttCallLog.deleteAll()
            Completable.merge(listOf(callLogOp, pttOp))
        } else {
            callLogOp
        }

        mCompositeDisposable += op.subscribe(
            Action { Log.w(TAG, "DELETE ALL entities from DB finished successfully") }, DeleteAllError)
    }

    @SuppressLint("CheckResult")
    fun onMenuDeleteMissed() {
        // In the regular log both missed and blocked calls are deleted, while in the PTT log only
        // the MISSED type is deleted.
        val callLogOp = mCallLogRepo.delete(CallType.MISSED, CallType.BLOCKED).ignoreElement()
        val op = if (pushToTalk.isEnabled) {
            val pttOp = pttCallLog.deleteAllByType(PttCallType.MISSED)
            Completable.merge(listOf(callLogOp, pttOp))
        } else {
            callLogOp
        }
        mCompositeDisposable += op.subscribe(
            Action { Log.w(TAG, "DELETE MISSED entities from DB finished successfully") }, DeleteMissedError)
    }

    @SuppressLint("CheckResult")
    fun onMenuDeleteConference() {

        // Removes both ad-hoc and hosted conference entries and leaves PTT entries untouched.
        mCompositeDisposable += mCallLogRepo.delete(CallType.CONFERENCE, CallType.CONFERENCE_HOSTED)
            .subscribeBy(
                onError = DeleteConferenceError,
                onSuccess = DeleteConferenceSuccess
            )
    }

    /**
     * Returns an empty string when no group item is at position.
     */
    fun getContextMenuTitle(position: Int): String =
        getGroupItemAt(position)?.displayName ?: ""

    @SuppressLint("CheckResult")
    fun onMenuDelete(position: Int) {

        // Deletes every child entry of the group, not only the row shown. Each entity is rebuilt
        // carrying only the id, call type and external id.
        getGroupItemAt(position)?.let { groups ->
            val entities = groups.items.map { contentItem ->
                CallLogEntity(
                    id = contentItem.id.toLong(),
                    callType = contentItem.callType,
                    externalId = contentItem.externalId
                )
            }

            // Recording names are taken from the in-memory items. The file deletion below runs on
            // the io scheduler independently of the database delete, so either one can fail alone.
            val recordsFiles = groups.items
                .asSequence()
                .filter(HasRecordFile)
                .map(RecordFileNameOf)
                .toList()

            mCompositeDisposable += mCallLogRepo.delete(entities)
                .subscribeBy(
                    onError = DeleteEntitiesError,
                    onSuccess = DeleteEntitiesSuccess
                )

            mCompositeDisposable += Completable
                .fromAction {
                    recordsFiles.forEach { RecordingUtils.deleteFile(context, it) }
                }
                .subscribeOn(Schedulers.io())
                .subscribeBy(
                    onError = DeleteRecordingsError,
                    onComplete = { Log.w(TAG, "DELETE recording files from storage finished successfully") }
                )
        }
    }

    @SuppressLint("CheckResult")
    fun deletePttCall(position: Int) {
        getPttGroupItemAt(position)?.let {

            // Deletes each PTT item by id. The stream completes after every per-item delete
            // completes, and the first error ends it and goes to DeletePttCallErrorHandler.
            mCompositeDisposable += Observable.fromIterable(it.items)
                .doOnNext { contentItem -> Log.d(TAG, "DELETE ptt call log item ${contentItem.id}") }
                .flatMapCompletable { contentItem -> pttCallLog.deleteById(contentItem.id.toLong()) }
                .subscribe(Action { Log.d(TAG, "DELETED ptt group") }, DeletePttCallErrorHandler)
        }
    }

    /**
     * The click is reported to analytics after the call attempt, whether or not callNumber placed
     * the call.
     */
    fun onMenuCall(position: Int) {
        callNumber(getGroupItemAt(position), CallAction.AudioCall)
        BIAnalytics.get().reportUIClick("dial-from-CallLog-listing")
    }

    fun onMenuAddContact(position: Int) {

        getGroupItemAt(position)?.let {

            val number = it.number
            val name = it.remoteName

            // Pre-fills the contact editor in add mode with the entry's number and remote name,
            // using an empty name when there is none.
            val bundle = Bundle(5).apply {
                putSerializable(ContactEditPresenter.KEY_SCREEN_ACTION, ContactEditPresenter.ACTION_ADD)
                putSerializable("CONTACT_TYPE", GlobalConstants.EContactsFilterType.CONTACTS)
                putString(ContactEditPresenter.KEY_CONTACT_PHONE_NUMBER, number)
                putInt(ContactEditPresenter.KEY_PHONE_TYPE, 12)
                putString(ContactEditPresenter.KEY_DISPLAY_NAME, name ?: "")
            }

            firePresenterEvent(SHOW_CONTACT_EDIT, bundle)
        }
    }

    open fun onMenuViewContact(position: Int) {

        getGroupItemAt(position)?.let {

            val bundle = Bundle(2).apply {
                putSerializable("CONTACT_TYPE", GlobalConstants.EContactsFilterType.CONTACTS)
                putString("CONTACT_ID", it.contactId)
            }

            firePresenterEvent(SHOW_CONTACT_DETAILS, bundle)
        }
    }

    fun onMenuUpdateContact(position: Int) {
        firePresenterEvent(SHOW_CONTACT_PICKER, position)
    }

    /**
     * Transfers the first call in the copied call list to the entry's number with domain, passing
     * the group account's nickname. It rechecks that exactly one call exists, and shows a message
     * when that call cannot be transferred. It crashes in debug when the group's account id is
     * unknown.
     */
    fun onMenuTransferCall(position: Int) {
        val item = getGroupItemAt(position) ?: return
        if (phoneCtrl.callCount != 1) return

        val callData = phoneCtrl.callListCopy.first()

        if (!callData.isTransferPossible()) {
            firePresenterEvent(SHOW_MESSAGE_LONG, getString(R.string.tPhoneTabTransferNotPossible))
            return
        }

        val account = accounts.getAccount(item.accountId) ?: run {
            CrashInDebug.with(TAG, "Invalid account id")
            return
        }

        phoneCtrl.transfer(callData.callId, item.getNumberWithDomain(), account.nickname, false)
    }

    fun onMenuVideoCall(position: Int) = callNumber(getGroupItemAt(position), CallAction.VideoCall)

    /**
     * The account starts as the primary one. If the entry has a linked contact and its own account
     * has SMS on, that account is used instead. An account from SendSmsAccountFilter overrides
     * both when the SMS API feature is on.
     */
    fun onMenuSendSms(position: Int) {

        getGroupItemAt(position)?.let {

            var account = accounts.primaryAccount
            if (it.contactId.isNotEmpty()) {
                account = accounts.getAccount(it.accountId)
                if (account == null || !account.getBool(EAccountSetting.IsSMS)) {
                    account = accounts.primaryAccount
                }
            }
            val smsApiAccounts = accounts.getAccounts(SendSmsAccountFilter)
            if (settings.getBool(ESetting.FeatureSMSApi) && smsApiAccounts.isNotEmpty()) {
                account = smsApiAccounts.first()
            }

            // Whichever account was chosen must be registered and have SMS on; otherwise a long
            // message says no account can send SMS.
            if (account == null || account.state != ERegistrationState.Registered ||
                account.getBool(EAccountSetting.IsSMS).not()) {
                firePresenterEvent(SHOW_MESSAGE_LONG, getString(R.string.tNoBuddiesToastAccountsSMS))
                return
            }

            val accountName = account.nickname
            var phoneNumber = it.getNumberForContacts()
            var chatType = ChatType.SMS
            // SMS API accounts get the dial plan applied to the number and use the SMS_API
            // conversation type.
            if (account.type == EAccountType.SmsApi) {
                phoneNumber = DialPlanHelper.applyDialPlan(phoneNumber, account)
                chatType = ChatType.SMS_API
            }
            val contactNumber = PhoneNumber(PhoneNumber.MainType.PHONE_NUMBER,
                it.getPhoneTypeForContacts(), phoneNumber)
            // The number is sanitized for the chosen account, then passed to the conversation
            // screen as a one-element list.
            val number = ImpsUtils.getSanitizedSMSNumber(contactNumber, account)

            val numberList = ArrayList(listOf(number))

            val bundle = Bundle(3).apply {
                putString("KEY_ACCOUNT", accountName)
                putInt("CONVERSATION_TYPE", chatType.typeId)
                putStringArrayList("SMS_NUMBERS", numberList)
            }

            firePresenterEvent(SHOW_CONVERSATION, bundle)
        }
    }

    fun onMenuSendIm(position: Int) {

        // IM is only offered for linked contacts. The group's account is used if it is registered;
        // otherwise the first active IM account in the entry's domain is used.
        getGroupItemAt(position)?.let {

            if (it.contactId.isEmpty()) return

            var account = accounts.getAccount(it.accountId)
            if (account == null || account.state != ERegistrationState.Registered) {
                account = accounts
                    .getAccounts(AndFilter.get(
                        AccountsFilter.ACTIVE_IM,
                        AccountsFilter.DOMAIN(it.accountDomain)
                    ))
                    .firstOrNull()
            }

            if (account == null || account.state != ERegistrationState.Registered ||
                !account.getBool(EAccountSetting.IsIMPresence)) {
                firePresenterEvent(SHOW_MESSAGE_LONG, this.getString(R.string.tNoBuddiesToastAccountsIM))
                return
            }

            var destination = it.getNumberForContacts()
            // A bare number gets the account's Domain appended, so 1001 becomes 1001@ followed by
            // that domain. Addresses that already contain '@' are kept as they are.
            if (!destination.contains("@")) {
                destination = "$destination@${account.getStr(EAccountSetting.Domain)}"
            }

            // The buddy key pairs the local account address with the destination. The conversation
            // type follows the account type, XMPP for XMPP accounts and SIP for all others.
            val budyKey = BuddyKeyUtils.getNewBuddyKey(account.type, SipAddressUtils.getAddress(account), destination)

            val budyKeiList = ArrayList(listOf(budyKey))
            val chatType = if (account.type == EAccountType.Xmpp) ChatType.XMPP else ChatType.SIP

            val bundle = Bundle(2).apply {
                putStringArrayList("BUDDY_IDS", budyKeiList)
                putSerializable("CONVERSATION_TYPE", chatType.typeId)
            }

            firePresenterEvent(SHOW_CONVERSATION, bundle)
        }
    }

    fun onMenuPrefixCall(position: Int) = callNumber(getGroupItemAt(position), CallAction.PrefixCall)

    fun onMenuConferenceCall(position: Int) {
        getGroupItemAt(position)?.let {
            // Joins the ad-hoc conference whose address is stored as the entry number.
            collaborationController.tryToJoinCollabConference(Uri.parse(it.number))
        }
    }

    fun onMenuHostedConferenceCall() {
        // A hosted conference is joined with no address.
        collaborationController.tryToJoinCollabConference(null)
    }

    fun onMenuBlockAction(position: Int) {

        getGroupItemAt(position)?.let {

            val numberWithDomain = it.getNumberWithDomain()
            // Blocks the number with domain. When addCallBlockingItem returns false, the shown
            // message is tReachedBlockedNumbers.
            val callBlockingItem = CallBlockingItem(numberWithDomain, false)

            val isAdded = BriaGraph.callBlockerHelper.addCallBlockingItem(callBlockingItem)
            if (isAdded) {
                firePresenterEvent(SHOW_TOAST, getString(R.string.tSuccessfullyBlockNumber))
            } else {
                firePresenterEvent(SHOW_TOAST, getString(R.string.tReachedBlockedNumbers))
            }
        }
    }

    fun onMenuUnblockAction(position: Int) {
        getGroupItemAt(position)?.let {
            // Unblocks only when the entry yields a number with domain.
            it.getNumberWithDomain()?.let { number ->
                BriaGraph.callBlockerHelper.removeCallBlockingItem(number)
            }
        }
    }

    fun onHostedConferenceCallConfirmed()  = collaborationController.startCollaboration(null)

    /**
     * Starts collaboration on the entry number, and the Boolean comes straight from
     * startCollaboration.
     */
    fun onConferenceCallConfirmed(position: Int): Boolean =
        collaborationController.startCollaboration(Uri.parse(getGroupItemAt(position)?.number))

    /**
     * Opens the contact editor in edit mode for the given contact id and adds the entry's number.
     */
    fun onContactForUpdateSelected(contactId: String, position: Int) {

        getGroupItemAt(position)?.let {

            val number = it.number

            val bundle = Bundle(4).apply {
                putSerializable(ContactEditPresenter.KEY_SCREEN_ACTION, ContactEditPresenter.ACTION_EDIT)
                putString("CONTACT_ID", contactId)
                putString(ContactEditPresenter.KEY_CONTACT_PHONE_NUMBER, number)
                putInt(ContactEditPresenter.KEY_PHONE_TYPE, 12)
            }

            firePresenterEvent(SHOW_CONTACT_EDIT, bundle)
        }
    }

    fun onItemClicked(position: Int) {
        // Ignores -1 and child rows, so only group rows react to a click.
        if (position == -1) return
        if (!isGroup(position)) return

        // On a tablet groups stay collapsed and a click selects one and shows its details;
        // otherwise the group expands inline.
        if (isInTabletMode()) {
            toggleSelectedGroup(position)
        } else {
            toggleExpandedGroup(position)
        }
    }

    fun onItemCallButtonClicked(position: Int) {

        getGroupItemAt(position)?.let {

            // PTT groups open a push-to-talk dialog instead of calling. A one-to-one entry becomes
            // a Sip identity when its number starts with sip: and an Xmpp identity otherwise,
            // keyed by the text after the first colon. For example, sip:alice@host gives
            // alice@host, and a number without a colon is kept whole. Other PTT groups open by
            // channel id.
            if (it.type != GroupType.DEFAULT) {
                if (it.type == GroupType.PTT_ONE_TO_ONE) {

                    val type = if (it.number.startsWith("sip:")) {
                        PttIdentity.Type.Sip
                    } else {
                        PttIdentity.Type.Xmpp
                    }

                    pttConversations.openDialogForOneToOne(
                        PttIdentity(type, it.number.substringAfter(':'), it.displayName))
                } else {
                    pttConversations.openDialogForChannelId(it.number)
                }

                return
            }

            when {
                // Conference entries rejoin the conference, and hosted ones do so without an
                // address.
                it.isConference() -> {
                    if (it.hostedCollab) {
                        collaborationController.tryToJoinCollabConference(null)
                    } else {
                        collaborationController.tryToJoinCollabConference(Uri.parse(it.number))
                    }
                }
                it.number.isEmpty() -> {
                    //ignore
                }
                // Single touch calls straight away only when the setting is on, callback is off,
                // and none of the video, prefix or transfer menu checks passes. A voicemail entry
                // dials voicemail instead.
                settings.getBool(ESetting.SingleTouchtoCall) &&
                !phoneCtrl.isCallbackEnabled() &&
                !isMenuVideoCallEnabled(position) &&
                !isMenuPrefixCallEnabled(position) &&
                !isMenuTransferCallEnabled(position) -> {
                    callNumber(it, if (it.isVoiceMail()) CallAction.VoiceMail else CallAction.AudioCall)
                }
                else -> {
                    // Otherwise the view is asked for a picker of phone-number actions, which
                    // first needs a usable account; a failed account lookup shows its message.
                    when (val callAccount = getCallAccount(it)) {
                        is Result.Failure -> {
                            firePresenterEvent(SHOW_MESSAGE_LONG, callAccount.value)
                        }
                        is Result.Success -> {
                            // Waits for the linked-contact lookup on the io scheduler, blocking
                            // the caller. The contact may be null.
                            val contact = it.getAssociatedContact().subscribeOn(Schedulers.io()).blockingGet()
                            // Prefers the contact's stored number that compareNumber matches to
                            // the entry, which keeps its saved type. Otherwise a number is built
                            // from the entry's number with domain.
                            val persistedNumber = contact?.allPhoneNumbers
                                .orEmpty()
                                .firstOrNull { phoneNumber -> it.compareNumber(phoneNumber.number) }

                            val phoneNumber = persistedNumber ?: PhoneNumber(
                                PhoneNumber.MainType.PHONE_NUMBER,
                                it.getPhoneTypeForContacts(),
                                it.getNumberWithDomain())

                            val bundle = Bundle(4).apply {
                                putInt("KEY_SELECTED_ACCOUNT", callAccount.value.id)
                                putSerializable("KEY_CONTACT_TYPE", contact?.type)
                                putString("KEY_CONTACT_NAME", contact?.displayName ?: "")
                                putParcelable("KEY_PHONE_NUMBER", phoneNumber)
                            }

                            firePresenterEvent(SHOW_PHONE_NUMBER_ACTION_PICKER, bundle)
                        }
                    }
                }
            }
        }
    }

    fun onItemContactButtonClicked(position: Int) {
        // Opens the linked contact when there is one and the add-contact editor otherwise, but
        // only when one of those two actions is allowed.
        if (isMenuViewContactEnabled(position) || isMenuAddContactEnabled(position)) {
            getGroupItemAt(position)?.let {
                if (it.contactId.isNotEmpty()) onMenuViewContact(position)
                else onMenuAddContact(position)
            }
        }
    }

    /**
     * A reminder is shown only when the bundle carries both the name key and the date key, which
     * are formatted into tCallReminderDisplayText.
     */
    private fun handleCallReminder(reminderBundle: Bundle?) {
        if (reminderBundle == null) return
        if (reminderBundle.containsKey("KEY_CALL_REMINDER_NAME") &&
            reminderBundle.containsKey("KEY_CALL_REMINDER_DATE")) {

            val text = getString(
                R.string.tCallReminderDisplayText,
                reminderBundle.getString("KEY_CALL_REMINDER_NAME"),
                reminderBundle.getString("KEY_CALL_REMINDER_DATE"))

            firePresenterEvent(SHOW_CALL_REMINDER, text)
        }
    }

    /**
     * Folds consecutive entities into groups, so the input order decides grouping. An entity joins
     * the open group when it matches that group's first entity, and otherwise starts a new group.
     * Example: on one account with non-IP domains, numbers 100, 100, 200, 100 give three groups:
     * 100 with two entries, then 200, then 100 again.
     */
    override fun buildGroupedListFromCallLogEntities(newEntityList: List<CallLogEntity>): List<CallLogItemModel> {
        val itemList: MutableList<CallLogItemModel> = ArrayList()
        var previousItem: CallLogEntity? = null
        var currentItem: CallLogGroupItem? = null

        for (it in newEntityList) {
            if (currentItem != null && previousItem != null) {
                // Matching rules: two hosted conferences always merge, and two ad-hoc conferences
                // merge when their numbers are equal. For other entries, an IP-address domain on
                // either side requires exact number equality. Anything else requires compareNumber
                // plus the same account username.
                val isEliminationBasedOnSameNumber = when {
                    previousItem!!.callType == CallType.CONFERENCE_HOSTED &&
                    it.callType == CallType.CONFERENCE_HOSTED -> {
                        true
                    }
                    previousItem!!.callType == CallType.CONFERENCE &&
                    it.callType == CallType.CONFERENCE -> {
                        previousItem!!.number == it.number
                    }
                    else -> {
                        when {
                            Validator.isValidIpAddress(it.remoteDomain) ||
                            Validator.isValidIpAddress(previousItem!!.remoteDomain) -> {
                                previousItem!!.number == it.number
                            }
                            else -> {
                                previousItem!!.compareNumber(it) &&
                                previousItem!!.accountUsername == it.accountUsername
                            }
                        }
                    }
                }
                if (isEliminationBasedOnSameNumber) {
                    currentItem.items.add(buildContent(it))
                    // This loop stops adding call types once the group already lists
                    // MAX_CALL_TYPE_ICONS (4) of them, however many entries join.
                    if (currentItem.callTypes.size < MAX_CALL_TYPE_ICONS) {
                        currentItem.callTypes.add(it.callType)
                    }
                    // The group keeps comparing against its first entity
                    continue
                } else {
                    currentItem = buildGroup(it)
                    itemList.add(currentItem)
                }
            } else {
                currentItem = buildGroup(it)
                itemList.add(currentItem)
            }
            previousItem = it
        }

        return itemList
    }

    /**
     * Does the same folding for PTT entities, matching only on remoteId against the group's first
     * entity. PTT call types are mapped to call log types before they are recorded.
     */
    override fun buildGroupedListFromPttCallLogEntities(newEntityList: List<PttCallLogEntity>): List<CallLogItemModel> {
        val itemList: MutableList<CallLogItemModel> = ArrayList()
        var previousItem: PttCallLogEntity? = null
        var currentItem: CallLogGroupItem? = null

        for (it in newEntityList) {
            if (currentItem != null && previousItem != null) {
                val isEliminationBasedOnSameNumber = previousItem!!.remoteId == it.remoteId

                if (isEliminationBasedOnSameNumber) {
                    currentItem.items.add(buildContentFromPttCallLogEntity(it))
                    if (currentItem.callTypes.size < MAX_CALL_TYPE_ICONS) {
                        currentItem.callTypes.add(it.callType.mapToCallLogType())
                    }
                    // The group keeps comparing against its first entity
                    continue
                } else {
                    currentItem = buildGroupFromPttCallLogEntity(it)
                    itemList.add(currentItem)
                }
            } else {
                currentItem = buildGroupFromPttCallLogEntity(it)
                itemList.add(currentItem)
            }

            previousItem = it
        }

        return itemList
    }

    /**
     * Reapplies expand and select state to a freshly built list. The group now at expandedPosition
     * is found in the new list by getEntityId, marked expanded, and its items are inserted right
     * after it. The group at selectedPosition is found the same way and marked selected, and a
     * group no longer present is skipped.
     */
    override fun updateExpanedPosition(items: List<CallLogItemModel>): List<CallLogItemModel> {
        val mutableList = items.toMutableList()
        getGroupItemAt(expandedPosition)?.let { el ->
            if (mutableList.isEmpty()) return@let

            val position = mutableList.indexOfFirst {
                it.isGroup() &&
                (it as CallLogGroupItem).getEntityId() ==
                el.getEntityId()

            }

            if (position == -1) return@let

            val group = mutableList[position] as CallLogGroupItem
            group.isExpanded = true
            // Inserting the children right after the group gives the same row layout that
            // expandGroup produces.
            mutableList.addAll(position + 1, group.items)
        }

        getGroupItemAt(selectedPosition)?.let { el ->
            if (mutableList.isEmpty()) return@let

            val position = mutableList.find {
                it.isGroup() && (it as CallLogGroupItem).getEntityId() == el.getEntityId()

            }

            (position as? CallLogGroupItem)?.let {
                it.isSelected = true
            }
        }

        return mutableList
    }

    /**
     * Clicking the expanded group collapses it. Clicking another group collapses the old one
     * first, and moves the target up by the removed child count when it lies below. Example: group
     * 2 is expanded with 3 children in rows 3 to 5; clicking row 7 removes those rows and expands
     * the group now at row 4, while clicking row 1 needs no shift.
     */
    private fun toggleExpandedGroup(position: Int) {

        val prevPosition = expandedPosition

        // Same group clicked
        if (position == prevPosition) {
            collapseGroup(position)
            return
        }

        var newPosition = position

        // If there was another item expanded, collapse it
        getGroupItemAt(prevPosition)?.let {

            // If the item being clicked is after the previously expanded item, subtract the expanded list length from the new index
            newPosition = if (position > prevPosition) {
                position - it.items.size
            } else {
                position
            }
            collapseGroup(prevPosition)
        }

        expandGroup(newPosition)
    }

    private fun collapseGroup(position: Int) {
        // Holds the mGroupedList lock while removing the children. The view gets an update for the
        // group row first, then the removed range, given as position + 1 and the child count.
        synchronized(mGroupedList) {
            val item = getGroupItemAt(position) ?: return
            firePresenterEvent(DATA_SET_UPDATED, position)
            mGroupedList.removeAll(item.items)
            item.isExpanded = false
            firePresenterEvent(DATA_SET_COLLAPSED, Pair(position + 1, item.items.size))
        }
    }

    /**
     * Returns early for an already expanded group so its children are never inserted twice.
     * Otherwise it marks the group, updates its row, inserts the children right after it and
     * reports the inserted range.
     */
    private fun expandGroup(position: Int) {
        synchronized(mGroupedList) {
            val item = getGroupItemAt(position) ?: return
            if (item.isExpanded) return
            item.isExpanded = true
            firePresenterEvent(DATA_SET_UPDATED, position)
            mGroupedList.addAll(position + 1, item.items)
            firePresenterEvent(DATA_SET_EXPANDED, Pair(position + 1, item.items.size))
        }
    }

    /**
     * Clicking the selected group again does nothing. Otherwise the old selection is cleared
     * before the new group is selected and its details are opened.
     */
    private fun toggleSelectedGroup(position: Int) {

        // If grouped item is the already selected, don't do anything
        if (selectedPosition == position) return

        deselectGroup()
        selectGroup(position)
        goToDetails(position)
    }

    /**
     * Marks the group selected and refreshes its row, and does nothing when no group item is at
     * position.
     */
    private fun selectGroup(position: Int) {
        val item = getGroupItemAt(position) ?: return
        item.isSelected = true
        firePresenterEvent(DATA_SET_UPDATED, position)
    }

    /**
     * Clears the flag on the group at selectedPosition only if it is set, so no row update fires
     * for an unselected group.
     */
    private fun deselectGroup() {
        synchronized(mGroupedList) {
            val position = selectedPosition
            val item = getGroupItemAt(position) ?: return
            if (!item.isSelected) return
            item.isSelected = false
            firePresenterEvent(DATA_SET_UPDATED, position)
        }
    }

    /**
     * Restores focus after subscription to match the layout. On a tablet it keeps a selection, or
     * turns an expanded group into a selected one and shows its details. Otherwise it re-expands
     * the expanded group and turns a selection into an expansion.
     */
    private fun handleFocusGroup() {
        if (isInTabletMode()) {
            val selectPos = selectedPosition
            val expanPos = expandedPosition

            if (selectPos != -1) {
                selectGroup(selectPos)
                goToDetails(selectPos)
            } else if (expanPos != -1) {
                collapseGroup(expanPos)
                selectGroup(expanPos)
                goToDetails(expanPos)
            }
        } else {
            val expanPos = expandedPosition

            if (expanPos != -1) {
                expandGroup(expanPos)
            }

            val selectPos = selectedPosition
            if (selectPos != -1) {
                deselectGroup()
                expandGroup(selectPos)
            }
        }
    }

    /**
     * Passes the group's entity id, its type name and the current filter type to the details
     * screen.
     */
    private fun goToDetails(position: Int) {
        getGroupItemAt(position)?.let {

            val id = it.getEntityId()
            val bundle = Bundle(1).apply {
                putLong("KEY_CALL_LOG_DETAILS_GROUP_ID", id)
                putString("KEY_CALL_LOG_DETAILS_GROUP_TYPE", it.type.name)
                putSerializable("FILTER_CALL_TYPE", filter.type)
            }

            firePresenterEvent(SHOW_CALL_LOG_DETAILS, bundle)
        }
    }

    /**
     * Dials the entry's number with the given action, and the number must be a valid user name or
     * phone number. Video calls always use the primary account and stop with a message if there is
     * none. Other actions take the account from getCallAccount and stop with its message on
     * failure.
     */
    private fun callNumber(group: CallLogGroupItem?, callAction: CallAction) {
        group ?: return

        val number = group.getNumberForContacts()
        if (!Validator.isValidUserName(number) && !Validator.isValidPhoneNumber(number)) {
            firePresenterEvent(SHOW_MESSAGE_LONG, getString(R.string.tDialNumberIncorrect1))
        } else {

            // Check call action
            if (callAction == CallAction.VideoCall) {
                if (accounts.primaryAccount == null) {
                    firePresenterEvent(SHOW_MESSAGE_LONG, getString(R.string.tPrimaryAccountDisabled))
                    return
                }
            }

            var account: Account? = if (callAction == CallAction.VideoCall) accounts.primaryAccount else null

            if (account == null) {
                when (val callAccount = getCallAccount(group)) {
                    is Result.Success -> account = callAccount.value
                    is Result.Failure -> {
                        firePresenterEvent(SHOW_MESSAGE_LONG, callAccount.value)
                        return
                    }
                }
            }

            var res = true
            when (callAction) {
                CallAction.AudioCall -> res = phoneCtrl.call(number, account, group.displayName)
                CallAction.VideoCall -> res = phoneCtrl.callVideo(number, account, group.displayName)
                // A voicemail call ignores the entry number and counts as placed when
                // callVoiceMail returns non-null.
                CallAction.VoiceMail -> res = phoneCtrl.callVoiceMail(account) != null
                CallAction.PrefixCall -> res = phoneCtrl.prefixCall(number, account, group.displayName)
            }

            // Check result
            if (!res) {
                phoneCtrl.lastError?.let {
                    firePresenterEvent(SHOW_MESSAGE_LONG, it.description)
                }
            }
        }
    }

    @SuppressLint("CheckResult")
    private fun getCallAccount(group: CallLogGroupItem): Result<Account, String> {
        val getPrimaryAccount: () -> Result<Account, String> = {
            val primaryAccount = accounts.primaryAccount

            when {
                primaryAccount == null -> {
                    Result.Failure(context.getString(R.string.tPrimaryAccountDisabled))
                }
                primaryAccount.state != ERegistrationState.Registered -> {
                    Result.Failure(context.getString(R.string.tPrimaryAccountDisabled))
                }
                else -> {
                    Result.Success(primaryAccount)
                }
            }
        }

        return when {
            settings.getBool(ESetting.DefaultAccountForHistory) -> getPrimaryAccount()
            else -> {
                val account = accounts.getAccount(group.accountId)
                when {
                    account == null -> {
                        getPrimaryAccount()
                    }
                    account.state != ERegistrationState.Registered -> {
                        Result.Failure(context.getString(R.string.tPrimaryAccountDisabled))
                    }
                    else -> {
                        Result.Success(account)
                    }
                }
            }
        }
    }

    /**
     * Selects which phone controller call method callNumber uses.
     */
    private enum class CallAction {
        AudioCall,
        PrefixCall,
        VideoCall,
        VoiceMail
    }

    companion object {
        private const val TAG = "CallLogListPresenter"
        /**
         * The most call types this presenter adds to a group while folding entities.
         */
        private const val MAX_CALL_TYPE_ICONS = 4
    }
}
