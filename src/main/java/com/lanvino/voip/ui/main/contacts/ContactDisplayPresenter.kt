/*
 * Backs a contact detail screen. It loads one contact named by a bundle, publishes it to
 * observers, and derives display values and menu flags from it. It also turns taps on numbers,
 * email, IM, favorites and push-to-talk into calls or presenter events. start (or newConfig) reads
 * CONTACT_TYPE and CONTACT_ID. prepareContact then either subscribes to a live local-contact
 * stream or does a one-shot LDAP lookup, and each result goes through handleContactChanged, which
 * stores mContact, feeds contactProcessor, and either refreshes the screen or fires GO_UP.
 * Collaborators are read from BriaGraph on every access, and the buddy and calls listeners added
 * in onCreate are removed in onDestroy.
 */
package com.lanvino.voip.ui.main.contacts

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import com.lanvino.common.controller.ClientConfig
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.controller.accounts.core.filters.AndFilter
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.accounts.helpers.ProvisioningDialPlan
import com.lanvino.common.controller.contacts.buddy.Buddies
import com.lanvino.common.controller.contacts.buddy.Buddy
import com.lanvino.common.controller.contacts.buddy.SipBuddies
import com.lanvino.common.controller.contacts.ldap.LdapContactDataConversion
import com.lanvino.common.controller.contacts.ldap.LdapModule
import com.lanvino.common.controller.contacts.local.Contact
import com.lanvino.common.controller.contacts.local.data.ContactEmailAddressData
import com.lanvino.common.controller.contacts.local.data.PhoneNumber
import com.lanvino.common.controller.contacts.local.favorites.FavoriteDataItem
import com.lanvino.common.controller.contacts.local.favorites.FavoritesApiImpl
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.controller.phone.IPhoneCtrlEvents
import com.lanvino.common.controller.phone.PhoneController
import com.lanvino.common.controller.phone.callsapi.CallInfo
import com.lanvino.common.controller.phone.callsapi.CallsApiAdapter
import com.lanvino.common.controller.presence.BuddyPresence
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
import com.lanvino.common.pushtotalk.getSipUri
import com.lanvino.common.sdkwrapper.CallData
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.GlobalConstants.EContactsFilterType
import com.lanvino.common.util.Log
import com.lanvino.common.util.Optional
import com.lanvino.common.util.SipAddressUtils
import com.lanvino.common.util.Validator
import com.lanvino.common.util.kotlin.ListUtils
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.dialer.DialerScreen
import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.Maybe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.processors.BehaviorProcessor
import io.reactivex.processors.FlowableProcessor
import io.reactivex.rxkotlin.Flowables
import io.reactivex.schedulers.Schedulers

/**
 * Open, with protected state and open hooks such as updatePresence, the menu checks, sendIm and
 * showImScreenWithData, so subclasses can extend this screen logic.
 */
open class ContactDisplayPresenter : AbstractPresenter() {

    companion object {
        private const val TAG = "ContactDisplayPresenter"
    }

    /**
     * Each collaborator is a getter that reads BriaGraph on every access instead of caching a
     * reference.
     */
    private val settings: Settings get() = BriaGraph.settings
    private val accounts: IAccounts get() = BriaGraph.accounts
    private val videoController: VideoController get() = BriaGraph.videoController
    private val phoneCtrl: PhoneController get() = BriaGraph.phoneCtrl
    private val buddies: Buddies get() = BriaGraph.buddies
    private val sipBuddies: SipBuddies get() = BriaGraph.sipBuddies
    private val pushToTalk: PushToTalk get() = BriaGraph.pushToTalk
    private val pttConversations: PttConversations get() = BriaGraph.pttConversations
    private val favoritesApi: FavoritesApiImpl get() = BriaGraph.favoritesApi
    private val ldapModule: LdapModule? get() = BriaGraph.ldapModule

    /**
     * Set true when a valid bundle starts a load and reset by handleContactChanged, whether or not
     * a contact was found.
     */
    var isLoading = false
        private set

    /**
     * Holds the latest contact as an Optional that starts as missing, so presenceFlowable always
     * has a value to combine with; toSerialized lets onNext be called from any thread.
     */
    private val contactProcessor: FlowableProcessor<Optional<Contact>> =
        BehaviorProcessor.createDefault<Optional<Contact>>(Optional.missing()).toSerialized()
    /**
     * Holds the phone-number rebuilds and deletes. It is cleared on unsubscribe and disposed on
     * destroy, while the contact stream lives in mContactDisposable so prepareContact can replace
     * just that one.
     */
    private val mCompositeDisposable = CompositeDisposable()
    protected var mContactDisposable: Disposable? = null

    protected var mContact: Contact? = null
    /**
     * Rebuilt by updatePhoneNumberHolders with one holder per entry of allPhoneNumbers, in the
     * same order, so a row index here is the index phoneSelected expects.
     */
    protected var mPhoneNumberHolders: MutableList<PhoneNumberHolder> = ArrayList()
    val phoneNumberHolders: List<PhoneNumberHolder> get() = mPhoneNumberHolders

    /**
     * Read from the bundle in prepareContact; it picks the loader, gates mShownAsBuddy and decides
     * whether CONTACT_SUB_TYPE is written back.
     */
    protected var mContactFilterType: EContactsFilterType = EContactsFilterType.UNKNOWN
    // Set once a contact opened as a buddy is seen as a SIP buddy; losing that buddy then closes the
    // screen. A contact that never was one (an SMS contact opened as BUDDIES) is left open.
    private var mShownAsBuddy = false

    /**
     * Both callbacks close the screen only when the contact was once seen as a buddy and the live
     * buddy lookup now fails; presence changes need no action here.
     */
    private val buddyObserver = object : Buddies.IObserver {
        override fun onBuddyListUpdated() {
            if (mShownAsBuddy && mContact != null && !isBuddy) {
                firePresenterEvent(Events.GO_UP)
            }
        }

        override fun onBuddyPresenceChanged(buddy: Buddy) {
        }

        override fun onBuddyRemoved(buddy: Buddy) {
            if (mShownAsBuddy && mContact != null && !isBuddy) {
                firePresenterEvent(Events.GO_UP)
            }
        }
    }

    /**
     * Fires CALL_ENDED only when the ended call is reported as the last one, not for every call
     * that ends.
     */
    private val mCallsApiListener = object : CallsApiAdapter() {
        override fun onCallEnded(endedCall: CallInfo, last: Boolean) {
            if (last) {
                firePresenterEvent(Events.CALL_ENDED)
            }
        }
    }

    /**
     * These registrations are paired with the removals in onDestroy.
     */
    override fun onCreate() {
        super.onCreate()
        buddies.observable.attachWeakObserver(buddyObserver)
        phoneCtrl.callsApi.addListener(mCallsApiListener)
    }

    /**
     * Undoes onCreate's registrations and disposes both the contact stream and the other
     * subscriptions; once disposed, the composite disposes anything later added to it.
     */
    override fun onDestroy() {
        buddies.observable.detachObserver(buddyObserver)
        phoneCtrl.callsApi.removeListener(mCallsApiListener)
        dispose(mContactDisposable)
        dispose(mCompositeDisposable)
        super.onDestroy()
    }

    /**
     * clear() instead of dispose keeps the composite usable for later rebuilds and deletes; the
     * contact stream in mContactDisposable keeps running.
     */
    override fun onUnsubscribe() {
        super.onUnsubscribe()
        mCompositeDisposable.clear()
    }

    // -------------------------------------------------------------------------------------------------------------
    // public interface

    open fun start(bundle: Bundle?) {
        // A valid bundle reloads from scratch. Without one, an already loaded contact is only
        // redrawn, and with neither the screen closes. Example: a null bundle while mContact is
        // set takes the middle branch.
        if (bundle != null && validBundle(bundle)) {
            isLoading = true
            prepareContact(bundle)
        } else if (mContact != null) {
            Log.i(TAG, "Bundle is null or invalid, try to update with exist data")
            updateContactData()
        } else {
            Log.e(TAG, "No data at all!")
            firePresenterEvent(Events.GO_UP)
        }
    }

    /**
     * Same path as start: a valid bundle replaces the contact, and a missing or invalid one
     * redraws the current one.
     */
    fun newConfig(bundle: Bundle?) {
        start(bundle)
    }

    /**
     * Needs the CONTACT_TYPE key and a non-empty CONTACT_ID. The type value is not checked here,
     * so an unsupported type passes and reaches prepareContact's else branch.
     */
    protected open fun validBundle(bundle: Bundle): Boolean {
        return bundle.containsKey("CONTACT_TYPE")
                && bundle.getString("CONTACT_ID", "").isNotEmpty()
    }

    /**
     * State from the previous contact is reset first, so old numbers or buddy status are not shown
     * while the new contact loads.
     */
    protected open fun prepareContact(bundle: Bundle) {
        mContact = null
        mShownAsBuddy = false
        mPhoneNumberHolders.clear()
        // The cast requires CONTACT_TYPE to hold an EContactsFilterType; any other value throws
        // here.
        mContactFilterType = bundle.getSerializable("CONTACT_TYPE") as EContactsFilterType
        val contactId = bundle.getString("CONTACT_ID", "")

        when (mContactFilterType) {
            // Local contacts and buddies are tracked live: each emitted change is handled on the
            // main thread, and an error yields null, which closes the screen.
            EContactsFilterType.CONTACTS, EContactsFilterType.BUDDIES -> {
                // The previous stream is disposed before the new one is stored, so at most one
                // contact stream is live.
                dispose(mContactDisposable)
                mContactDisposable = BriaGraph.trackContactChanges(contactId)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ contact ->
                        Log.d(TAG, "onNext: contact name: ${contact.displayName}")
                        handleContactChanged(contact)
                    }, { e ->
                        CrashInDebug.with(TAG, "onError: An error has occurred or contact removed", e)
                        handleContactChanged(null)
                    }, {
                    })
            }
            // LDAP contacts are looked up once on the io scheduler. A found contact is shown,
            // while an error or an empty result (getLdapContact returned null, so the Maybe
            // completes without a value) both become null and close the screen.
            EContactsFilterType.LDAP -> {
                dispose(mContactDisposable)
                mContactDisposable = Maybe.fromCallable { getLdapContact(contactId) }
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ contact ->
                        handleContactChanged(contact)
                    }, {
                        handleContactChanged(null)
                    }, {
                        handleContactChanged(null)
                    })
            }
            else -> {
                handleContactChanged(null)
            }
        }
    }

    private fun getLdapContact(contactId: String): Contact? {
        // If ldapModule is null, the !! throws inside the Maybe callable, which reaches the error
        // branch and closes the screen. Otherwise the directory entry is converted to a Contact,
        // or null is returned when the module has no entry for the id.
        val ldapContact = ldapModule!!.getContact(contactId)
        return if (ldapContact != null) LdapContactDataConversion.getDirectoryContact(ldapContact) else null
    }

    /**
     * Single sink for every load result, from the live stream, the LDAP lookup and unsupported
     * types alike.
     */
    protected fun handleContactChanged(contact: Contact?) {
        isLoading = false
        mContact = contact
        // Once set, the flag stays true across updates, but only while the contact is non-null and
        // opened as BUDDIES. Example: opened as BUDDIES while isBuddy is true sets it; a later
        // update after the buddy is gone keeps it true, so the observer can close the screen. A
        // null contact resets it to false.
        mShownAsBuddy = mContact != null && mContactFilterType == EContactsFilterType.BUDDIES && (mShownAsBuddy || isBuddy)
        // Published before the refresh so presenceFlowable matches buddies against the new contact
        // id, or against none.
        contactProcessor.onNext(Optional.fromNullable(mContact))
        if (mContact != null) {
            updateContactData()
        } else {
            Log.e(TAG, "contact is null, go up")
            firePresenterEvent(Events.GO_UP)
        }
    }

    /**
     * Contact and photo events fire at once, the presence hook runs next, and the phone numbers
     * arrive later with their own events.
     */
    protected fun updateContactData() {
        firePresenterEvent(Events.CONTACT_UPDATED)
        firePresenterEvent(Events.PHOTO_UPDATED)
        updatePresence()
        updatePhoneNumberHolders()
    }

    /**
     * Empty hook that runs on every refresh; subclasses can override it.
     */
    protected open fun updatePresence() {
    }

    protected fun updatePhoneNumberHolders() {
        // The list is cleared at once; new holders are built on the computation thread and put
        // into it on the main thread.
        // PHONE_NUMBERS_UPDATED fires on the main thread afterwards, even on failure, so the UI
        // still refreshes. INVALIDATE_MENU fires only on success, because the menu depends on the
        // holder list.
        mPhoneNumberHolders.clear()
        // Filled on the computation thread and copied into mPhoneNumberHolders only in the
        // main-thread callback.
        val holders = ArrayList<PhoneNumberHolder>()

        mCompositeDisposable.add(Completable.fromAction {
            // mContact is read when the action runs, not when it is scheduled; a null contact
            // leaves holders empty and the action still completes.
            mContact?.let {
                // ShowUriDomain picks the format of the shown number; fullNumber keeps the raw
                // number either way.
                val fullFormat = settings.getBool(ESetting.ShowUriDomain)
                for (phoneNumber in it.allPhoneNumbers) {
                    val phoneNumberHolder = PhoneNumberHolder()

                    val number: String? = phoneNumber.getNumber(fullFormat)
                    // A number that formats to null or empty still gets a holder with empty
                    // fields, which keeps holder positions equal to allPhoneNumbers indices.
                    if (!number.isNullOrEmpty()) {
                        phoneNumberHolder.type = phoneNumber.getSubTypeString(context)
                        phoneNumberHolder.number = number
                        phoneNumberHolder.fullNumber = phoneNumber.number
                    }
                    holders.add(phoneNumberHolder)
                }
            }
        }.subscribeOn(Schedulers.computation())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // Cleared again because another rebuild may have filled the list meanwhile; the
                // last completion to arrive decides the contents.
                mPhoneNumberHolders.clear()
                mPhoneNumberHolders.addAll(holders)
                firePresenterEvent(Events.PHONE_NUMBERS_UPDATED)
                firePresenterEvent(Events.INVALIDATE_MENU)
            }, { e ->
                CrashInDebug.with(TAG, "updatePhoneNumberHolders failed", e)
                firePresenterEvent(Events.PHONE_NUMBERS_UPDATED)
            })
        )
    }

    /**
     * Builds a new stream on each read. Whenever the SIP buddy list or the contact changes, it
     * emits the presence of the first buddy whose contactId equals the contact's id, or missing
     * when none matches; backpressure keeps only the newest pair.
     */
    val presenceFlowable: Flowable<Optional<BuddyPresence>>
        get() = Flowables.combineLatest(sipBuddies.buddiesFlowable, contactProcessor)
            .onBackpressureLatest()
            .map { (buddies, contactOpt) ->
                val contact = contactOpt.asNullable()
                val buddy = buddies.firstOrNull { buddy -> buddy.contactId == contact?.id }
                Optional.fromNullable(buddy?.presence)
            }

    val contactObj: Contact? get() = mContact

    val nickname: String? get() = mContact?.nickname

    val company: String? get() = mContact?.company

    val displayName: String? get() = mContact?.displayName

    val email: String? get() = homeEmailAddress.email

    /**
     * Returns the contact's first HOME email. If there is none, it adds an empty HOME entry to the
     * contact's own list and reads again, so the second pass returns that entry. Without a
     * contact, a new empty entry is returned and nothing is stored.
     */
    private val homeEmailAddress: ContactEmailAddressData
        get() {
            val contact = mContact ?: return ContactEmailAddressData("")

            val emails = contact.emails
            for (data in emails) {
                if (data.type == ContactEmailAddressData.Type.HOME) {
                    return data
                }
            }
            contact.emails.add(ContactEmailAddressData("", ContactEmailAddressData.Type.HOME))
            return homeEmailAddress
        }

    /**
     * Shows the IM button only for SIP buddies; subclasses can override this.
     */
    open fun isSendImButtonVisible(): Boolean {
        return isBuddy
    }

    fun isSendMailButtonVisible(): Boolean {
        // Goes through homeEmailAddress, so checking visibility can add an empty HOME email to the
        // contact.
        return !TextUtils.isEmpty(homeEmailAddress.email)
    }

    /**
     * Visible when the contact has a SIP address or at least one phone holder; the holder list may
     * still be empty while a rebuild runs.
     */
    fun isDividerVisible(): Boolean {
        mContact ?: return false
        return !TextUtils.isEmpty(mContact?.sipAddress) || mPhoneNumberHolders.isNotEmpty()
    }

    /**
     * Only LDAP directory contacts count as remote.
     */
    open val isRemoteContact: Boolean get() = mContact?.type == Contact.Type.LDAP

    fun isFavorite(): Boolean {
        mContact ?: return false
        // Favorite state is looked up by the contact's intId for the current owner.
        return favoritesApi.isContactFavoriteByCurrentOwner(mContact!!.intId)
    }

    /**
     * True when the SIP buddy list has an entry for the contact id; it is read live, so it changes
     * as buddies are added or removed.
     */
    protected val isBuddy: Boolean
        get() {
            mContact ?: return false
            return sipBuddies.getSipBuddyByContactId(mContact!!.id).hasValue
        }

    /**
     * Builds a fresh bundle from getCurrentContactInfo, then marks the action as edit for
     * ContactEditPresenter.
     */
    fun getEditContactBundle(): Bundle {
        val bundle = getCurrentContactInfo(null)
        bundle.putString(ContactEditPresenter.KEY_SCREEN_ACTION, ContactEditPresenter.ACTION_EDIT)
        return bundle
    }

    /**
     * Only the first enabled SmsApi account's IsSMS flag is checked, together with the global Sms
     * setting.
     */
    private fun isSmsApiAccountPresent(): Boolean {
        val smsApiAccounts = accounts.getAccounts { account ->
            account.type == EAccountType.SmsApi && account.isEnabled
        }
        return smsApiAccounts.isNotEmpty()
                && smsApiAccounts[0].getBool(EAccountSetting.IsSMS)
                && settings.getBool(ESetting.Sms)
    }

    /**
     * Hidden when no contact is loaded or the contact comes from LDAP, which has no editable local
     * record here.
     */
    open fun shouldDisplayEditContactMenu(): Boolean {
        mContact ?: return false
        val type = mContact!!.type
        return type != Contact.Type.LDAP
    }

    /**
     * Uses the same rule as the edit menu.
     */
    open fun shouldDisplayDeleteContactMenu(): Boolean {
        mContact ?: return false
        val type = mContact!!.type
        return type != Contact.Type.LDAP
    }

    /**
     * Needs at least one phone holder, so the toggle stays hidden until the asynchronous rebuild
     * has produced rows.
     */
    open fun canDisplayFavoriteToggle(): Boolean {
        mContact ?: return false
        return mContact!!.type != Contact.Type.LDAP && mPhoneNumberHolders.isNotEmpty()
    }

    fun toggleFavorite() {
        mContact ?: return

        // Adds when the current owner has no favorite for the contact's intId and removes
        // otherwise. Add success and failure are both reported, but only a failed removal shows a
        // notice.
        val currentFavorite: FavoriteDataItem? = favoritesApi.getFavoriteItemByCurrentOwner(mContact!!.intId)
        // decide if should be added or removed from favorite list
        if (currentFavorite == null) {
            val name: String? = mContact!!.displayName
            // A null or empty display name is stored as an empty string.
            val displayName: String = if (TextUtils.isEmpty(name)) "" else name!!
            val item = FavoriteDataItem.builder(mContact!!.intId, settings.owner, displayName)
                .setImageUri(mContact!!.photoUri)
                .build()
            // try to add
            if (!favoritesApi.addFavorite(item!!)) {
                firePresenterEvent(Events.SHOW_INFO_SHORT, getString(R.string.tFavoriteAddFailed))
            } else {
                firePresenterEvent(Events.SHOW_INFO_LONG, getString(R.string.tFavoriteAddSuccess))
            }
        } else {
            // try to remove
            if (!favoritesApi.removeFavorite(currentFavorite)) {
                firePresenterEvent(Events.SHOW_INFO_SHORT, getString(R.string.tFavoriteRemoveFailed))
            }
        }
    }

    fun sendEmail() {
        // A null email becomes an empty string, giving a mailto URI with no address; the address
        // is set both in the URI and in EXTRA_EMAIL.
        val email: String = this.email ?: ""
        val emailIntent = Intent(Intent.ACTION_SENDTO).apply {
            val uri = Uri.fromParts("mailto", email, null)
            data = uri
            putExtra(Intent.EXTRA_EMAIL, arrayOf(email))
        }
        firePresenterEvent(Events.START_EMAIL_ACTIVITY, emailIntent)
    }

    open fun sendIm() {
        mContact ?: return

        // Checks the buddy again, then needs an account active for both SIP and IM whose
        // identifier equals the buddy's accountId; otherwise it shows a notice and the chat does
        // not open.
        val sipBuddyByContactId = sipBuddies.getSipBuddyByContactId(mContact!!.id)
        if (!sipBuddyByContactId.hasValue) {
            CrashInDebug.with(TAG, "Not a buddy: ${mContact!!.id}")
            return
        }
        val imAccount = accounts.getAccounts(AndFilter.get(AccountsFilter.ACTIVE_SIP, AccountsFilter.ACTIVE_IM))

        val activeAccount = ListUtils.firstOrNull(imAccount) { account ->
            account.identifier == sipBuddyByContactId.value.accountId
        }
        if (activeAccount != null) {
            showImScreenWithData()
        } else {
            firePresenterEvent(Events.SHOW_INFO_LONG, getString(R.string.tNoAccountActive))
            Log.d(TAG, "unable to send message, account is not registered")
        }
    }

    protected open fun showImScreenWithData() {
        // Validates on its own, so a call without a loaded contact or buddy only logs and returns.
        // It then passes the buddy's unique identifier as a one-item BUDDY_IDS list with the SIP
        // chat type.
        val contact = mContact ?: run {
            CrashInDebug.with(TAG, "No contact.")
            return
        }
        val sipBuddyByContactId = sipBuddies.getSipBuddyByContactId(contact.id)
        if (!sipBuddyByContactId.hasValue) {
            CrashInDebug.with(TAG, "Not a buddy: ${contact.id}")
            return
        }

        val buddyIds = ArrayList<String>()
        buddyIds.add(sipBuddyByContactId.value.uniqueIdentifier)
        val bundle = Bundle(2)
        bundle.putInt("CONVERSATION_TYPE", ChatType.SIP.typeId)
        bundle.putStringArrayList("BUDDY_IDS", buddyIds)
        firePresenterEvent(Events.SHOW_IM_CONVERSATION, bundle)
    }

    open fun getCurrentContactInfo(destination: Bundle?): Bundle {
        // Writes into the given bundle or a new one, and with no contact returns it untouched.
        // CONTACT_TYPE and CONTACT_ID match what validBundle needs, so the result can be passed
        // back to start.
        val outBundle = destination ?: Bundle()

        if (mContact != null) {
            outBundle.putSerializable("CONTACT_TYPE", mContactFilterType)
            outBundle.putString("CONTACT_ID", mContact!!.id)
            if (mContactFilterType == EContactsFilterType.BUDDIES) {
                outBundle.putString("CONTACT_SUB_TYPE", "SIP")
            }
        }
        return outBundle
    }

    open fun handleDeleteContact() {
        // Deletes on the io scheduler and shows the outcome as a notice; a successful delete does
        // not fire GO_UP itself. Without a contact it goes up at once.
        if (mContact != null) {
            val contactsApi = BriaGraph.contactsApi
            mCompositeDisposable.add(contactsApi.removeContact(mContact!!.id)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    firePresenterEvent(Events.SHOW_INFO_LONG, getString(R.string.tContactDeleted))
                }, {
                    firePresenterEvent(Events.SHOW_INFO_LONG, getString(R.string.tCannotDeleteContact))
                }))
        } else {
            firePresenterEvent(Events.GO_UP)
        }
    }

    fun phoneSelected(index: Int) {
        // index is a position in allPhoneNumbers and matches phoneNumberHolders; out-of-range
        // indices and Jabber entries are ignored.
        if (mContact == null) return

        val phoneNumbers = mContact!!.allPhoneNumbers
        if (index < 0 || index >= phoneNumbers.size) return

        val phoneNumber = phoneNumbers[index]!!
        // numbers of this sub type are not dialed
        if (phoneNumber.subType == PhoneNumber.SIP_ADDRESS_TYPE_JABBER) return

        // Starts from the primary account, then prefers the first active SIP account on the
        // number's domain. Example: a number whose domain matches a non-primary active account is
        // dialed from that account.
        var account: Account? = accounts.primaryAccount

        val domain: String? = SipAddressUtils.getDomain(phoneNumber.number)
        if (!domain.isNullOrEmpty()) {
            val activeFilteredAccounts = accounts.getAccounts(AndFilter.get(AccountsFilter.ACTIVE_SIP, AccountsFilter.DOMAIN(domain)))
            if (activeFilteredAccounts.isNotEmpty()) {
                account = activeFilteredAccounts.first()
            }
        }

        // A custom number labelled with the SMS string needs SMS enabled on the chosen account.
        if (phoneNumber.mainType == PhoneNumber.MainType.PHONE_NUMBER
            && phoneNumber.isCustom
            && phoneNumber.subtypeLabel == getString(R.string.tSMS)
        ) {
            if (!isSendSMSEnabled(account)) {
                firePresenterEvent(Events.SHOW_INFO_SHORT, getString(R.string.tNoActiveSmsAccount))
                return
            }
        }

        // Proceeds when native dialer fallback is on, the chosen account is registered, or an SMS
        // API account is usable; otherwise it shows the no-active-account notice.
        if (settings.getBool(ESetting.FeatureNativeDialerFallback)
            || (account != null && account.state == ERegistrationState.Registered)
            || isSmsApiAccountPresent()
        ) {
            when (callDecisionHandler(account, phoneNumber, mContact!!)) {
                // The call was already placed inside callDecisionHandler.
                AutoCallOrPrompt.CALL_RESULT_AUTO_CALL -> {
                    // do nothing
                }
                AutoCallOrPrompt.CALL_RESULT_CONFIRM -> {
                    val bundle = Bundle(1)
                    // The dialer gets the raw number, not the sanitized or dial-plan result.
                    bundle.putString(DialerScreen.KEY_DIAL_NUMBER, phoneNumber.number ?: "")
                    firePresenterEvent(Events.SHOW_DIALER, bundle)
                }
                AutoCallOrPrompt.CALL_RESULT_ERROR -> {
                    // The controller's last error describes the failed call or callVideo attempt.
                    val lastError = phoneCtrl.lastError
                    firePresenterEvent(Events.SHOW_INFO_LONG, lastError.description)
                }
                AutoCallOrPrompt.CALL_RESULT_PROMPT -> {
                    val bundle = Bundle(4)
                    // -1 marks that no account was chosen; the PhoneNumber is passed whole as a
                    // Parcelable.
                    bundle.putInt("KEY_SELECTED_ACCOUNT", account?.id ?: -1)
                    bundle.putSerializable("KEY_CONTACT_TYPE", mContact!!.type)
                    bundle.putString("KEY_CONTACT_NAME", mContact!!.displayName)
                    bundle.putParcelable("KEY_PHONE_NUMBER", phoneNumber)
                    firePresenterEvent(Events.PHONE_SELECT, bundle)
                }
            }
        } else {
            firePresenterEvent(Events.SHOW_INFO_LONG, getString(R.string.tNoActiveAccount))
        }
    }

    /**
     * Applies the provisioning dial plan of every enabled SIP account that has one to the number.
     * @param numberToTransform - number to transform
     * @return the transformed number
     */
    private fun getNumberTransformByProvisioningDialPlan(numberToTransform: String?): String? {
        Log.d(TAG, "Number before prov dial plan transform $numberToTransform")
        var tempResultNumber: String? = numberToTransform
        val sipAccounts = accounts.getAccounts { account -> account.type == EAccountType.Sip && !TextUtils.isEmpty(account.getStr(EAccountSetting.ProvisioningDialPlan)) && account.isEnabled }
        // Plans are applied in the order the accounts are returned, and each match replaces the
        // number, so a later plan sees the earlier result. Example: if two plans both match, the
        // second transforms the first's output; with no match the number is returned unchanged.
        for (account in sipAccounts) {
            val aDialPlan = ProvisioningDialPlan(account.getStr(EAccountSetting.ProvisioningDialPlan))
            val dialPatternId = aDialPlan.apply(tempResultNumber)
            if (dialPatternId.hasValue) {
                tempResultNumber = dialPatternId.value.number
                Log.d(TAG, "dialPlan: number to dial: $tempResultNumber with dial patern from sip acc ${account.identifier}")
            }
        }
        Log.d(TAG, "Number after prov dial plan transform $tempResultNumber")
        return tempResultNumber
    }

    /**
     * Decides whether the number is called right away or the user is prompted.
     */
    private fun callDecisionHandler(account: Account?, phoneNumber: PhoneNumber?, contact: Contact): AutoCallOrPrompt {
        // A null number is reported as an error with no call attempt.
        if (phoneNumber == null) return AutoCallOrPrompt.CALL_RESULT_ERROR

        var tempNumberWithoutProvisioningTransform: String? = phoneNumber.number
        val tempNumberAll: String?

        val isNotDialNumber = phoneNumber.subType == PhoneNumber.SOFTPHONE_CODE
                || phoneNumber.mainType == PhoneNumber.MainType.SIP_ADDRESS
                || phoneNumber.mainType == PhoneNumber.MainType.IM_CUSTOM
        // Ordinary phone numbers are sanitized before the dial plans run; softphone codes, SIP
        // addresses and custom IM entries keep their text.
        if (!isNotDialNumber) {
            tempNumberWithoutProvisioningTransform = Validator.getSanitizedPhoneNumber(tempNumberWithoutProvisioningTransform)
        }

        tempNumberAll = getNumberTransformByProvisioningDialPlan(tempNumberWithoutProvisioningTransform)

        val singleTouchCall = settings.getBool(ESetting.SingleTouchtoCall)
        val customPrefixCalling = settings.getBool(ESetting.FeatureCustomPrefixCalling)
                && settings.getBool(ESetting.CustomPrefixCallingEnabled)
        // A single in-progress call with a visible transfer control makes this tap a possible
        // transfer target.
        val isCallParticipant = phoneCtrl.callCount == 1
                && phoneCtrl.phoneState == IPhoneCtrlEvents.EPhoneState.eInCall
                && ClientConfig.get().getGuiVisibility(EGuiElement.CallControlTransfer) != EGuiVisibility.Hidden
        val isSameAccount = isCallParticipant
                && phoneCtrl.callListCopy[0].accountNickname == account?.nickname
        // A transfer needs that call to be on the same account nickname and transfer not disabled;
        // when it applies, the decision becomes a prompt.
        val callTransfer = isSameAccount && !settings.getBool(ESetting.DisableCallTransfer)
        val isSMS = account != null
                && account.getBool(EAccountSetting.IsSMS)
                && settings.getBool(ESetting.Sms)
        // SMS capability comes from the chosen account, or from any SmsApi account with IsSMS when
        // the SMS API feature is on; either one forces the prompt.
        val isSMSApi = accounts.getAccounts { it.type == EAccountType.SmsApi && it.getBool(EAccountSetting.IsSMS) }
        val smsApiEnabled = settings.getBool(ESetting.FeatureSMSApi) && isSMSApi.isNotEmpty()
        val sms = isSMS || smsApiEnabled
        // A null account counts as the single-account case.
        val singleSipAccount = account == null
                || accounts.getAccounts(AccountsFilter.ACTIVE_SIP).size == 1
        // Video splits two ways: with always-offer on, the call starts with video at once; with
        // video enabled but always-offer off, the user is prompted.
        val alwaysOfferVideo = account != null
                && videoController.isVideoEnabled(account)
                && account.getBool(EAccountSetting.AlwaysOfferVideo)
        val offerPrompt = account != null
                && videoController.isVideoEnabled(account)
                && !account.getBool(EAccountSetting.AlwaysOfferVideo)
        val confirmDial = settings.getBool(ESetting.FeatureConfirmDialing)
        // Auto dialing needs single touch on and none of custom prefix, transfer or SMS. Example:
        // single touch on, one active SIP account, video off and confirm off leads to
        // phoneCtrl.call and AUTO_CALL. Several accounts without video fall through to the prompt.
        if (singleTouchCall && !customPrefixCalling && !callTransfer && !sms) {
            // fast dialing without remote number UI
            val nickName: String = if (account != null) account.nickname else ""
            if (alwaysOfferVideo) {
                return if (phoneCtrl.callVideo(tempNumberAll, nickName, contact.displayName)) {
                    AutoCallOrPrompt.CALL_RESULT_AUTO_CALL
                } else {
                    AutoCallOrPrompt.CALL_RESULT_ERROR
                }
            } else if (offerPrompt) {
                return AutoCallOrPrompt.CALL_RESULT_PROMPT
            } else if (singleSipAccount) {
                if (confirmDial) {
                    return AutoCallOrPrompt.CALL_RESULT_CONFIRM
                } else if (phoneCtrl.call(tempNumberAll, nickName, contact.displayName, CallData.ECallType.Generic)) {
                    return AutoCallOrPrompt.CALL_RESULT_AUTO_CALL
                } else {
                    return AutoCallOrPrompt.CALL_RESULT_ERROR
                }
            }
        }
        // Every case not decided above, such as single touch being off, ends in a prompt.
        return AutoCallOrPrompt.CALL_RESULT_PROMPT
    }

    /**
     * Same test phoneSelected uses for custom SMS numbers.
     */
    fun isSendSMSEnabled(account: Account?): Boolean {
        return (account != null && account.getBool(EAccountSetting.IsSMS) && settings.getBool(ESetting.Sms))
    }

    /**
     * Null without a contact; otherwise getSipUri derives the URI from the contact.
     */
    private fun getSipUriForPttCall(): String? {
        val contact = mContact ?: return null

        return getSipUri(contact)
    }

    val pttVisible: Boolean
        get() {
            // Visible only when one-to-one push-to-talk is enabled and the contact yields a
            // non-empty SIP URI.
            val isMessagingEnabled = pushToTalk.isOneToOneEnabled
            if (isMessagingEnabled) {
                val sipUri: String? = getSipUriForPttCall()
                return sipUri != null && !sipUri.isEmpty()
            }
            return false
        }

    fun startPttCall(number: String) {
        // Uses the given number as the SIP identity, labelled with the display name or an empty
        // string; pttVisible is not checked here.
        val identity = PttIdentity(PttIdentity.Type.Sip, number, displayName ?: "")
        pttConversations.openDialogForOneToOne(identity)
    }

    /**
     * Events the screen reacts to. SHOW_INFO_SHORT and SHOW_INFO_LONG carry a string,
     * START_EMAIL_ACTIVITY an Intent, and SHOW_IM_CONVERSATION, SHOW_DIALER and PHONE_SELECT a
     * Bundle.
     */
    enum class Events : IPresenterEventTypeEnum {
        SHOW_INFO_SHORT,
        SHOW_INFO_LONG,
        START_EMAIL_ACTIVITY,
        CONTACT_UPDATED,
        PHOTO_UPDATED,
        PHONE_NUMBERS_UPDATED,
        INVALIDATE_MENU,
        PHONE_SELECT,
        SHOW_IM_CONVERSATION, SHOW_DIALER, GO_UP, CALL_ENDED
    }

    /**
     * One display row per phone number entry; number is the shown form, fullNumber the raw one,
     * and all fields stay empty when the number formats to nothing.
     */
    class PhoneNumberHolder {
        var number: String = ""
        var type: String = ""
        var fullNumber: String = ""
    }

    /**
     * Outcome of callDecisionHandler, which phoneSelected maps to a follow-up action.
     */
    private enum class AutoCallOrPrompt {
        CALL_RESULT_AUTO_CALL,
        CALL_RESULT_ERROR,
        CALL_RESULT_PROMPT,
        CALL_RESULT_CONFIRM,
    }
}
