/*
 * Presenter behind a contact add/edit screen. It reads the screen's Bundle to pick add or edit
 * mode, then builds or loads a Contact and fires events that the view reacts to. Phone rows are
 * edited in a separate working list (mCurrentPhoneNumbers); setCurrentPhonesToContact folds that
 * list back into the contact before change checks, validation, extension listing and saving. A
 * save runs in a fixed order: validate, compare with the snapshot in mOriginalContact, check for a
 * buddy clash, then update or create through contactsApi. Photo selection checks runtime
 * permissions here and hands activity results to ContactEditAvatarHelper, which returns the chosen
 * bitmap through onContactImageSelected.
 */
package com.lanvino.voip.ui.main.contacts

import android.Manifest.permission.CAMERA
import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.text.TextUtils

import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.controller.contacts.buddy.SipBuddies
import com.lanvino.common.controller.contacts.buddy.SipBuddy
import com.lanvino.common.controller.contacts.ldap.LdapContactDataConversion
import com.lanvino.common.controller.contacts.local.Contact
import com.lanvino.common.controller.contacts.local.data.ContactEmailAddressData
import com.lanvino.common.controller.contacts.local.data.PhoneNumber
import com.lanvino.common.controller.contacts.local.data.PhoneNumber.MainType
import com.lanvino.common.controller.im.ImpsUtils
import com.lanvino.common.controller.license.LicenseController
import com.lanvino.common.controller.license.features.EFeature
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader
import com.lanvino.common.mdm.MdmUtils
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.permission.PermissionHandler
import com.lanvino.common.permission.PermissionRequestCode.GET_CONTACT_PHOTO_CAMERA
import com.lanvino.common.permission.PermissionRequestCode.GET_CONTACT_PHOTO_GALLERY
import com.lanvino.common.uiframework.activities.StartActivityForResultRequestCode
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.GlobalConstants.EContactsFilterType
import com.lanvino.common.util.Log
import com.lanvino.common.util.SipAddressUtils
import com.lanvino.common.util.Utils
import com.lanvino.common.util.Validator
import com.lanvino.common.util.contacts.EValidationResult
import com.lanvino.voip.R

import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import kotlin.reflect.KFunction

/**
 * Implements IContactEditAvatarHelperObserver so the avatar helper can hand back a selected
 * bitmap. The presenter is attached to the helper in onCreate and detached in onDestroy.
 */
open class ContactEditPresenter : AbstractPresenter(), IContactEditAvatarHelperObserver {
    companion object {
        private const val TAG = "ContactEditPresenter"

        /**
         * Bundle keys read by actionAdd and prepareContact. The "CONTACT_TYPE" and "CONTACT_ID"
         * keys are written as literals elsewhere in this class.
         */
        val KEY_SCREEN_ACTION = "SCREEN_ACTION"
        val KEY_ACCOUNT_NICKNAME = "ACCOUNT_NICKNAME"
        val KEY_CONTACT_PHONE_NUMBER = "CONTACT_PHONE_NUMBER"
        val KEY_PHONE_TYPE = "PHONE_TYPE"
        val KEY_DISPLAY_NAME = "KEY_DISPLAY_NAME"

        /*
         * Actions
         */
        val ACTION_EDIT = "ACTION_EDIT"
        /**
         * ACTION_EDIT and ACTION_ADD are the values expected under KEY_SCREEN_ACTION. Any other
         * non-blank value passes validateBundle, but start then runs neither setup branch.
         */
        val ACTION_ADD = "ACTION_ADD"

        /**
         * Exact string match between each buddy key's email-style form and the given extension. A
         * null or blank extension is treated as no clash.
         */
        private fun sipBuddyExistsFor(sipBuddies: Iterable<SipBuddy>, extensionWithDomain: String?): Boolean {
            if (extensionWithDomain.isNullOrBlank())
                return false

            for (sipBuddy in sipBuddies) {
                if (sipBuddy.getKey().formattedAsEmailAddress == extensionWithDomain)
                    return true
            }

            return false
        }
    }

    /**
     * Records which dismiss path opened the discard dialog, so that forceDismissContact fires the
     * matching event.
     */
    private enum class EStates {
        INITIAL_STATE, DISMISS_DIALOG_UP_KEY, DISMISS_DIALOG_BACK_KEY
    }

    var mapOfUIState = hashMapOf<String, Any>()

    /**
     * Set from "CONTACT_TYPE" in validateBundle. When a bundle lacks that key, the previous value
     * stays. It selects the branch in actionAdd and enables the buddy handling in prepareContact.
     */
    var filterType: EContactsFilterType? = null
        private set

    /**
     * Starts as the add-contact string. actionAdd sets it per contact type, and start sets the
     * edit title in edit mode.
     */
    var title: String
        protected set
    /**
     * Working copy that every update method changes in place.
     */
    protected var mContact: Contact? = null

    protected var mContactDisposable: Disposable? = null
    /**
     * Snapshot copy taken in prepareContact (edit mode only). It stays null in add mode, so
     * isContactChanged reports any existing contact as changed, and saveContactChanges creates
     * rather than updates.
     */
    protected var mOriginalContact: Contact? = null

    private var mScreenAction: String? = null
    /**
     * Account chosen by nickname from the bundle, or by domain through getBestAccount4Buddy. When
     * set, getExtensionList pairs bare extensions only with its domain, and validateData requires
     * a buddy extension.
     */
    private var mSelectedAccount: Account? = null

    /**
     * Rows the view addresses by index. Edits stay here until setCurrentPhonesToContact copies the
     * non-empty rows into mContact.
     */
    protected var mCurrentPhoneNumbers = ArrayList<PhoneNumber>()

    /**
     * Holds the save subscriptions so that onDestroy can dispose any that are still pending.
     */
    private val mCompositeDisposable = CompositeDisposable()

    private var mCurrentState = EStates.INITIAL_STATE

    private val mContactEditAvatarHelper: ContactEditAvatarHelper

    /**
     * These getters read BriaGraph on every access instead of caching the values.
     */
    private val settings: ISettingsReader<ESetting> get() = BriaGraph.settings
    private val accounts: IAccounts get() = BriaGraph.accounts
    private val licenseController: LicenseController get() = BriaGraph.licenseController
    private val sipBuddies: SipBuddies get() = BriaGraph.sipBuddies
    /**
     * Function reference; prepareContact casts it to a one-String-argument function before calling
     * it with the id.
     */
    private val getContactById: KFunction<Contact?> get() = BriaGraph::getContactById

    /**
     * SOFTPHONE's value, SOFTPHONE_CODE, is the subType that marks softphone rows throughout this class.
     */
    enum class EPhoneTypes(val value: Int) {
        SOFTPHONE(PhoneNumber.SOFTPHONE_CODE),
        HOME(Phone.TYPE_HOME),
        WORK(Phone.TYPE_WORK),
        MOBILE(Phone.TYPE_MOBILE),
        FAX_HOME(Phone.TYPE_FAX_HOME),
        FAX_WORK(Phone.TYPE_FAX_WORK),
        PAGER(Phone.TYPE_PAGER),
        MAIN(Phone.TYPE_MAIN),
        OTHER(Phone.TYPE_OTHER),
        CUSTOM(Phone.TYPE_CUSTOM),
        SMS(0),
        ;
    }

    /**
     * Fired through firePresenterEvent. Some carry a payload: SHOW_ERROR/SHOW_INFO a string,
     * PHONE_ADDED the new PhoneNumber, PHONE_REMOVED the index, UPDATE_EXTENSION_BUTTON the
     * extension with domain, and CONTACT_SAVED/CONTACT_DISMISSED_* a Bundle or null.
     */
    enum class Events : IPresenterEventTypeEnum {
        SHOW_ERROR,
        SHOW_INFO,
        CONTACT_SAVED,
        UPDATE_SCREEN,
        PHONE_ADDED,
        PHONE_REMOVED,
        UPDATE_PHONES,
        UPDATE_EXTENSION_BUTTON,
        UPDATE_PHOTO,
        CONTACT_DISMISSED_UP,
        CONTACT_DISMISSED_BACK,
        ABORT_SCREEN_CREATION,
        SHOW_BUDDY_ALREADY_EXISTS_DIALOG,
        SHOW_DISCARD_CHANGES_DIALOG,
        SHOW_GALLERY_OPTIONS,
        SHOW_CAMERA_OPTIONS,
    }

    /**
     * Argument to requestPhotoPermission; it decides which permissions are checked.
     */
    enum class PhotoOption {
        Gallery,
        Camera,
    }

    /*
     * Constructor
     */
    init {
        // The title defaults to add-contact until start picks a mode. The avatar helper is created
        // here, which lets it be a non-null val.
        title = getString(R.string.tAddContact)
        val context = getContext()
        mContactEditAvatarHelper = ContactEditAvatarHelper(context)
    }

    /*
     * Accessors
     */

    // return true if this controller is in Edit mode, false otherwise
    fun isEditMode(): Boolean {
        // mScreenAction is null until validateBundle accepts a bundle, so before that both
        // isEditMode and isAddMode return false.
        return ACTION_EDIT == mScreenAction
    }

    // return true if this controller is in Add mode, false otherwise
    fun isAddMode(): Boolean {
        return ACTION_ADD == mScreenAction
    }

    // return true is current mContact object is changes comparing to the previous edited mOriginalContact object
    private fun isContactChanged(): Boolean {
        // The working phone rows are folded in first so that phone edits count as changes. Note
        // that this rewrites the contact's phones, softphones and sipAddress as a side effect. The
        // comparison relies on Contact's equality.
        setCurrentPhonesToContact()
        val contact = mContact
        return contact != null && contact != mOriginalContact
    }

    /**
     * For a contact without an id and without first and last names, the first word of displayName
     * is used. Example: "Ann Marie Lee" gives "Ann". A contact with an id returns firstName and
     * expects it to be non-null.
     */
    fun getGivenName(): String {
        val contact = mContact ?: return ""

        return if (contact.id.isEmpty()) {
            if (contact.firstName.isNullOrEmpty()) {
                if (contact.lastName.isNullOrEmpty() && !contact.displayName.isNullOrEmpty()) {
                    // firstname can be parsed from displayname
                    val ss = (contact.displayName ?: "").split(' ', limit = 2)
                    if (ss.isNotEmpty()) {
                        ss[0]
                    } else ""
                } else ""
            } else contact.firstName!!
        } else contact.firstName!!
    }

    /**
     * Mirrors getGivenName: with no names set on an unsaved contact, everything after the first
     * space of displayName is the family name. "Ann Marie Lee" gives "Marie Lee", and a single
     * word such as "Cher" gives "".
     */
    fun getFamilyName(): String {
        val contact = mContact ?: return ""

        return if (contact.id.isEmpty()) {
            if (contact.lastName.isNullOrEmpty()) {
                if (contact.firstName.isNullOrEmpty() && !contact.displayName.isNullOrEmpty()) {
                    // last name can be parsed from displayname
                    val ss = (contact.displayName ?: "").split(' ', limit = 2)
                    if (ss.size > 1) {
                        ss[1]
                    } else ""
                } else ""
            } else contact.lastName!!
        } else contact.lastName!!
    }

    /**
     * Open for subclasses. A null or empty company becomes "", which also holds for the prefix and
     * suffix getters below.
     */
    open fun getCompany(): String {
        val contact = mContact ?: return ""
        val company = contact.company
        return if (!company.isNullOrEmpty()) company else ""
    }

    open fun getPrefix(): String {
        val contact = mContact ?: return ""
        val prefixName = contact.prefixName
        return if (!prefixName.isNullOrEmpty()) prefixName else ""
    }

    open fun getSuffix(): String {
        val contact = mContact ?: return ""
        val suffixName = contact.suffixName
        return if (!suffixName.isNullOrEmpty()) suffixName else ""
    }

    /**
     * Returns the first HOME email found by getHomeEmailAddress and expects its email to be
     * non-null. It returns "" when there is none.
     */
    fun getEmail(): String {
        val homeEmailAddress = getHomeEmailAddress()
        return if (homeEmailAddress != null) homeEmailAddress.email!! else ""
    }

    fun getPhoneNumbersCount(): Int {
        return mCurrentPhoneNumbers.size
    }

    fun getPresenceExtension(): String {
        val contact = mContact ?: return ""
        return contact.extensionWithDomain
    }

    /**
     * Visible only when all of these hold: the license has the IMPS feature, the global ImPresence
     * setting is on, and at least one returned account has IsIMPresence set.
     */
    fun isExtensionVisible(): Boolean {
        if (licenseController.checkFeature(EFeature.IMPS)
                && settings.getBool(ESetting.ImPresence)) {
            val sipAccounts = getImSipAccounts()
            for (account in sipAccounts) {
                if (account.getBool(EAccountSetting.IsIMPresence)) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * Returns the accounts that have IM presence turned on.
     */
    fun getImSipAccounts(): List<Account> {
        return accounts.getAccounts { account -> account.getBool(EAccountSetting.IsIMPresence) }
    }

    /**
     * Builds the extension list from the contact's softphones. Extensions that already carry a
     * domain are kept when valid; the others are paired with the domain of each enabled
     * IM&Presence account.
     */
    fun getExtensionList(): ArrayList<String> {
        val extensionList = ArrayList<String>()

        if (mContact == null)
            return extensionList

        // Folded first so the list reflects unsaved row edits.
        setCurrentPhonesToContact()
        val contact = mContact!!

        val softphones = contact.softphones
        if (!TextUtils.isEmpty(contact.sipAddress)) {
            // the contact's SIP address is treated as a softphone too
            var softPhone = PhoneNumber(PhoneNumber.MainType.PHONE_NUMBER, PhoneNumber.SOFTPHONE_CODE, contact.sipAddress!!)
            softPhone.sipNumberStoredInAndroid = true
            softphones.add(softPhone)
        }

        for (pn in softphones) {
            // Numbers that start or end with '@' (for example "@example.org" or "101@") are
            // reduced to "" and skipped.
            val number = fixExtension(pn.number)
            if (TextUtils.isEmpty(number)) {
                continue
            }

            // already has a domain
            if (number.contains("@")) {
                if (isExtensionValid(number)) {
                    extensionList.add(number)
                }
            } else {
                // no domain: pair it with the domain of each suitable account
                val list = if (mSelectedAccount != null) {
                    arrayListOf(mSelectedAccount!!)
                } else {
                    accounts.getAccounts(AccountsFilter.ENABLED_SIP)
                }

                if (list != null && list.isNotEmpty()) {
                    val domains = HashSet<String>()
                    for (account in list) {
                        // Disabled accounts, accounts with presence off and accounts without a
                        // domain contribute nothing.
                        if (!account.isEnabled()
                                || !account.getBool(EAccountSetting.IsIMPresence)
                                || TextUtils.isEmpty(account.getStr(EAccountSetting.Domain))) {
                            continue
                        }
                        if (!domains.contains(account.getStr(EAccountSetting.Domain))) {
                            domains.add(account.getStr(EAccountSetting.Domain))
                            val email = String.format("%s@%s", number, account.getStr(EAccountSetting.Domain))
                            extensionList.add(email)
                        }
                    }
                }
            }
        }

        return extensionList
    }

    /**
     * Returns false when the extension is unchanged from the snapshot. Otherwise it returns true
     * when an existing buddy's key already equals the new extension with domain. In add mode there
     * is no snapshot, so the buddy lookup always runs.
     */
    private fun isOverridingBuddy(): Boolean {
        val contact = mContact
        if (contact != null) {
            val originalContact = mOriginalContact
            if (originalContact != null && TextUtils.equals(originalContact.extension, contact.extension)) {
                return false
            }

            val allBuddies = sipBuddies.allBuddies
            if (sipBuddyExistsFor(allBuddies, contact.extensionWithDomain)) {
                return true
            }
        }

        return false
    }

    fun isRemovePhotoVisible(): Boolean {
        val contact = mContact
        if (contact != null)
            if (contact.hasPhoto())
                return true

        return false
    }

    /**
     * Gallery and camera are offered only when the build check and the MDM data-leakage policy
     * both report false.
     */
    fun isGalleryCameraEnabled(): Boolean {
        return !Utils.Build.isGoodDynamicsBuild(getContext()) && !MdmUtils.isDataLeakagePolicyEnforced()
    }

    /**
     * The URI is owned by the avatar helper; this only exposes it to the view.
     */
    fun getImageCaptureUri(): Uri? {
        return mContactEditAvatarHelper.imageCaptureUri
    }

    /*
     * Helper methods
     */
    override fun onCreate() {
        super.onCreate()
        // Registers for onContactImageSelected callbacks; onDestroy detaches it again.
        mContactEditAvatarHelper.getObservable().attachWeakObserver(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        mContactEditAvatarHelper.getObservable().detachObserver(this)
        // Disposes pending loads and saves so their callbacks no longer fire events after
        // destruction.
        dispose(mContactDisposable)
        dispose(mCompositeDisposable)
    }

    /**
     * Rejects null or empty bundles, bundles marked with "KEY_SAVED_STATE", and bundles without an
     * action. On success it resets the working rows, the selected account and the snapshot.
     * mContact is not reset here; actionAdd or prepareContact replaces it.
     */
    protected open fun validateBundle(bundle: Bundle?): Boolean {
        if (bundle == null
            || bundle.isEmpty
            || bundle.getBoolean("KEY_SAVED_STATE", false)) {
            return false
        }

        val finalAction = bundle.getString(KEY_SCREEN_ACTION)
        Log.d(TAG, "validateBundle: action: $finalAction")
        if (TextUtils.isEmpty(finalAction)) {
            return false
        }

        mScreenAction = finalAction
        if (bundle.containsKey("CONTACT_TYPE"))
            // The stored value must be an EContactsFilterType, or the cast throws
            // ClassCastException.
            filterType = bundle.getSerializable("CONTACT_TYPE") as EContactsFilterType
        mCurrentPhoneNumbers.clear()
        mSelectedAccount = null
        mOriginalContact = null
        return true
    }

    /**
     * A rejected bundle keeps the existing state when a contact is already set up for the current
     * mode. Otherwise the screen is dismissed. If no action was ever accepted, neither mode
     * matches, so nothing is dismissed and UPDATE_SCREEN still fires.
     */
    fun start(bundle: Bundle?) {
        if(validateBundle(bundle)) {
            if (isAddMode()) {
                actionAdd(bundle!!)
            } else if (isEditMode()) {
                title = getString(R.string.tContactEditTitle)
                prepareContact(bundle!!)
            }
        } else if (isAddMode() && mContact == null || isEditMode() && mOriginalContact == null) {
            firePresenterEvent(Events.CONTACT_DISMISSED_UP)
            return
        }
        firePresenterEvent(Events.UPDATE_SCREEN)
    }

    /**
     * Reruns start. A bundle flagged with "KEY_SAVED_STATE" is rejected, so the current edits
     * survive.
     */
    fun newConfig(bundle: Bundle?) {
        start(bundle)
    }

    /*
     * Actions
     */
    fun updateGivenName(givenName: String?) {
        // displayName is rebuilt as "given family" and trimmed. Example: given "Ann" with lastName
        // "" gives "Ann ", which is stored as "Ann". updateFamilyName does the same from the other
        // side.
        val contact = mContact ?: return
        contact.firstName = givenName
        val finalName = String.format("%s %s", givenName, contact.lastName)
        contact.displayName = finalName.trim { it <= ' ' }
    }

    fun updateFamilyName(familyName: String?) {
        val contact = mContact ?: return
        contact.lastName = familyName
        val displayName = String.format("%s %s", contact.firstName, familyName)
        contact.displayName = displayName.trim { it <= ' ' }
    }

    fun updateCompany(company: String?) {
        mContact?.company = company
    }

    fun updatePrefixName(prefix: String?) {
        mContact?.prefixName = prefix
    }

    fun updateSuffixName(suffix: String) {
        mContact?.suffixName = suffix
    }

    /**
     * Adds a HOME entry when none exists. Otherwise the list is rebuilt in its original order,
     * with every HOME entry replaced by the new address and all other entries kept.
     */
    fun updateEmail(email: String?) {
        val contact = mContact ?: return
        if (getHomeEmailAddress() == null) {
            contact.emails.add(ContactEmailAddressData(email, ContactEmailAddressData.Type.HOME))
        } else {
            val list: List<ContactEmailAddressData> = ArrayList<ContactEmailAddressData>(contact.emails)
            contact.emails.clear()
            for (email2 in list) {
                if (email2.type == ContactEmailAddressData.Type.HOME) {
                    contact.emails.add(ContactEmailAddressData(email, ContactEmailAddressData.Type.HOME))
                } else {
                    contact.emails.add(email2)
                }
            }
        }
    }

    /**
     * For a softphone row, the extension is synced before the number is overwritten, because
     * changeSoftphone must compare against the old number. newNumber must be non-null.
     */
    fun updatePhoneNumber(index: Int, newNumber: String?) {
        if (mContact == null) return
        val phoneNumber = getPhone(index)
        if (phoneNumber == null) {
            Log.e(TAG, "UpdatePhoneNumber, no number found with index $index")
            return
        }

        if (phoneNumber.subType == PhoneNumber.SOFTPHONE_CODE) {
            changeSoftphone(phoneNumber.number, newNumber)
        }

        phoneNumber.number = newNumber!!
    }

    fun updatePhoneType(index: Int, phoneType: EPhoneTypes) {
        if (mContact == null) return
        val phoneNumber = getPhone(index)
        if (phoneNumber == null) {
            Log.e(TAG, "updatePhoneType, no phoneNumber found with index $index")
            return
        }
        val numberBeforeChange = phoneNumber.number

        if (phoneType != EPhoneTypes.SOFTPHONE && !TextUtils.isEmpty(numberBeforeChange) && !Validator.isNumeric(
                numberBeforeChange
            )
        ) {
            firePresenterEvent(Events.SHOW_INFO, getString(R.string.tMessageErrorUpdatePhoneType))
            return
        }

        if (phoneNumber.subType == PhoneNumber.SOFTPHONE_CODE && phoneType != EPhoneTypes.SOFTPHONE) {
            // whipe the number out, if present, and change extension
            changeSoftphone(phoneNumber.number, null)
        }

        phoneNumber.subType = phoneType.value
    }

    // adds an empty mobile number
    fun addPhone() {
        // "" is non-null, so a row is always created and sent with PHONE_ADDED.
        val number = addPhone("", Phone.TYPE_MOBILE)
        if (number != null) {
            firePresenterEvent(Events.PHONE_ADDED, number)
        }
    }

    /**
     * A null number, such as a missing bundle value, adds nothing and returns null.
     */
    private fun addPhone(number: String?, phoneSubType: Int): PhoneNumber? {
        if (number != null) {
            val phoneNumber = PhoneNumber(MainType.PHONE_NUMBER, phoneSubType, number)
            mCurrentPhoneNumbers.add(phoneNumber)
            return phoneNumber
        }

        return null
    }

    /**
     * A softphone row clears the presence extension it backed before it is removed. PHONE_REMOVED
     * carries the removed index.
     */
    fun removePhone(index: Int) {
        val phoneNumber = getPhone(index)
        if (phoneNumber != null && phoneNumber.subType == PhoneNumber.SOFTPHONE_CODE)
            changeSoftphone(phoneNumber.number, null)

        mCurrentPhoneNumbers.removeAt(index)
        firePresenterEvent(Events.PHONE_REMOVED, index)
    }

    /**
     * An index outside 0 until size fires SHOW_ERROR and returns null. Every index-based accessor
     * below therefore shows an error for a bad index.
     */
    fun getPhone(index: Int): PhoneNumber? {
        if (index >= 0 && mCurrentPhoneNumbers.size > index) {
            return mCurrentPhoneNumbers[index]
        }

        firePresenterEvent(Events.SHOW_ERROR, getString(R.string.tUnknownError))
        return null
    }

    private fun changeSoftphone(oldNumber: String?, newNumber: String?) {
        val contact = mContact ?: return
        var extensionWithDomain = contact.extensionWithDomain
        if (TextUtils.isEmpty(extensionWithDomain))
            return

        // "101@" splits into just ["101"], so reading ss[1] below would fail. Trimming the
        // trailing '@' first leaves "101", which has no '@' and skips the split.
        if (extensionWithDomain.lastIndexOf("@") == extensionWithDomain.length - 1)
            extensionWithDomain = trimEnd(extensionWithDomain, '@')

        var extension  = extensionWithDomain
        var domain = ""

        if (extensionWithDomain.contains("@")) {
            val ss = extensionWithDomain.split("@").dropLastWhile { it.isEmpty() }.toTypedArray()
            extension = ss[0]
            domain = ss[1]
        }

        // A new number with a domain replaces the domain. "102@" splits to ["102"], so the old
        // domain is kept.
        if (newNumber != null && newNumber.contains("@")) {
            val ss = newNumber.split("@").dropLastWhile { it.isEmpty() }.toTypedArray()
            if (ss.size > 1)
                domain = ss[1]
        }

        val oldNum = if (oldNumber != null) SipAddressUtils.removeDomain(oldNumber.trim { it <= ' ' }) else ""

        if (extension == oldNum) {
            if (newNumber != null && !newNumber.endsWith("@")) {
                contact.domain = domain
                contact.extension = SipAddressUtils.removeDomain(newNumber.trim { it <= ' ' })
            } else {
                contact.domain = ""
                contact.extension = ""
            }

            updatePresenceExtension(contact.extensionWithDomain)
        }
    }

    /**
     * Trims whitespace (characters up to ' '), then trailing copies of character, then whitespace
     * again. Example: " 101@@ " becomes "101".
     */
    private fun trimEnd(text: String, character: Char): String {
        return text.trim { it <= ' ' }.trimEnd(character).trim { it <= ' ' }
    }

    /**
     * Rebuilds the contact's phones, softphones and sipAddress from the working list. Rows with
     * empty numbers are dropped. A softphone (subType SOFTPHONE_CODE, EPhoneTypes.SOFTPHONE) flagged
     * sipNumberStoredInAndroid goes to sipAddress, and the last such row wins. Other softphones go
     * to softphones, and other PHONE_NUMBER rows go to phones. IM_CUSTOM rows are kept only as
     * softphones, and any other main type is dropped.
     */
    protected fun setCurrentPhonesToContact() {
        val contact = mContact ?: return
        // Cleared before rebuilding because this runs many times (change check, extension list,
        // validation). Appending without clearing would duplicate rows.
        contact.phones.clear()
        contact.softphones.clear()

        // Reset so that deleting the SIP-address row also clears sipAddress.
        contact.sipAddress = ""

        for (pn in mCurrentPhoneNumbers) {
            if (TextUtils.isEmpty(pn.number)) {
                continue
            }
            if (pn.mainType == MainType.PHONE_NUMBER) {
                if (pn.subType == PhoneNumber.SOFTPHONE_CODE) {
                    // a softphone flagged as stored in Android goes back to the SIP address
                    if (pn.sipNumberStoredInAndroid) {
                        contact.sipAddress = pn.number
                    } else {
                        contact.softphones.add(pn)
                    }
                } else {
                    contact.phones.add(pn)
                }
            } else if (pn.mainType == MainType.IM_CUSTOM) {
                if (pn.subType == PhoneNumber.SOFTPHONE_CODE) {
                    contact.softphones.add(pn)
                }
            }
        }
    }

    /**
     * The working list is ordered phones, then softphones, then the SIP address as a softphone
     * row. The view's indexes follow this order. Each row is a new PhoneNumber built from the
     * contact's entry.
     */
    protected open fun clonePhonesFromContact() {
        val contact = mContact ?: return
        // re-make phones array from contact
        mCurrentPhoneNumbers.clear()
        for (pn in contact.phones) {
            mCurrentPhoneNumbers.add(PhoneNumber(pn))
        }
        for (pn in contact.softphones) {
            mCurrentPhoneNumbers.add(PhoneNumber(pn))
        }
        if (!TextUtils.isEmpty(contact.sipAddress)) {
            // the contact's SIP address is edited as a softphone
            val softPhone = PhoneNumber(MainType.PHONE_NUMBER, PhoneNumber.SOFTPHONE_CODE, contact.sipAddress!!)
            softPhone.sipNumberStoredInAndroid = true
            mCurrentPhoneNumbers.add(softPhone)
        }
    }

    /**
     * Parses "ext@domain" into extension and domain and, when no account is selected, picks one
     * for that domain. An input without '@' changes only the extension and keeps the domain. Empty
     * input clears the extension; a buddy with an account then falls back to the first
     * softphone-typed row in contact.phones. UPDATE_EXTENSION_BUTTON always fires at the end.
     */
    fun updatePresenceExtension(extension: String?) {
        val account = mSelectedAccount
        val contact = mContact ?: return

        if (!extension.isNullOrEmpty()) {
            if (extension.contains("@")) {
                // "101@" gives ["101"], which sets only the extension. "@example.org" gives ["",
                // "example.org"], which sets an empty extension and the domain.
                val splitted = extension.split("@").dropLastWhile { it.isEmpty() }.toTypedArray()
                if (splitted.size >= 1) {
                    contact.extension = splitted[0]
                    if (splitted.size > 1) {
                        val domain = splitted[1]
                        if (!TextUtils.isEmpty(domain)) {
                            contact.domain = domain
                            // An account that is already selected is kept, even when its domain
                            // differs.
                            if (account == null) {
                                // We have domain, but no account yet. Let's find one with this domain.
                                mSelectedAccount = getBestAccount4Buddy(domain)
                            }
                        }
                    }
                }
            } else {
                contact.extension = extension
            }
        } else {
            contact.extension = ""

            if (contact.isBuddy && account != null) {
                // extension cleared: fall back to the first softphone number with the account's domain
                var softPhone: PhoneNumber? = null
                for (pn in contact.phones) {
                    if (pn.mainType == MainType.PHONE_NUMBER) {
                        if (pn.subType == PhoneNumber.SOFTPHONE_CODE) {
                            softPhone = pn
                            break
                        }
                    }
                }

                if (softPhone != null) {
                    contact.domain = account.getStr(EAccountSetting.Domain)
                    contact.extension = softPhone.number
                }
            }
        }

        firePresenterEvent(Events.UPDATE_EXTENSION_BUTTON, contact.extensionWithDomain)
    }

    /**
     * Checks run in a fixed order: validation errors are shown first, an unchanged contact is
     * simply dismissed, a buddy clash asks for confirmation, and only then is the contact saved.
     * Passing true for overrideBuddy skips the clash check.
     */
    open fun handleSaveContact(overrideBuddy: Boolean) {
        if (mContact == null) return

        val validationResult = validateData()
        if (validationResult != EValidationResult.OK) {
            firePresenterEvent(Events.SHOW_ERROR, getString(getValidationErrorMessage(validationResult)))
            return
        }

        if (!isContactChanged()) {
            firePresenterEvent(Events.CONTACT_DISMISSED_UP, getContactsData())
            return
        }

        if (!overrideBuddy && isOverridingBuddy()) {
            firePresenterEvent(Events.SHOW_BUDDY_ALREADY_EXISTS_DIALOG)
            return
        }

        saveContactChanges()
    }

    /**
     * With unsaved changes, the dismiss path is recorded and a confirmation is requested.
     * Otherwise the screen closes at once with the contact's data bundle.
     */
    fun handleDismissContactUpKey() {
        if (isContactChanged()) {
            mCurrentState = EStates.DISMISS_DIALOG_UP_KEY
            firePresenterEvent(Events.SHOW_DISCARD_CHANGES_DIALOG)
        } else {
            firePresenterEvent(Events.CONTACT_DISMISSED_UP, getContactsData())
        }
    }

    fun handleDismissContactBackKey() {
        if (isContactChanged()) {
            mCurrentState = EStates.DISMISS_DIALOG_BACK_KEY
            firePresenterEvent(Events.SHOW_DISCARD_CHANGES_DIALOG)
        } else {
            firePresenterEvent(Events.CONTACT_DISMISSED_BACK, getContactsData())
        }
    }

    /**
     * Fires the dismiss event that matches the recorded path and resets the state. In
     * INITIAL_STATE it does nothing.
     */
    fun forceDismissContact() {
        if (mCurrentState == EStates.DISMISS_DIALOG_UP_KEY) {
            mCurrentState = EStates.INITIAL_STATE
            firePresenterEvent(Events.CONTACT_DISMISSED_UP, getContactsData())
        } else if (mCurrentState == EStates.DISMISS_DIALOG_BACK_KEY) {
            mCurrentState = EStates.INITIAL_STATE
            firePresenterEvent(Events.CONTACT_DISMISSED_BACK, getContactsData())
        }
    }

    fun getPhoneNumber(index: Int): String {
        return getPhoneNumber(getPhone(index))
    }

    fun getPhoneNumber(phone: PhoneNumber?): String {
        return phone?.number ?: ""
    }

    fun getPhoneType(index: Int): String {
        return getPhoneType(getPhone(index))
    }

    fun getPhoneType(phone: PhoneNumber?): String {
        return phone?.getSubTypeString(getContext()) ?: ""
    }

    /**
     * A softphone row first releases the presence extension it backed. An empty label falls back
     * to the default custom-type string.
     */
    fun setCustomSubTypeLabel(index: Int, customLabel: String?) {
        val phoneNumber = getPhone(index)
        if (phoneNumber == null) {
            Log.e(TAG, "setCustomSubTypeLabel: no phoneNumber found with index $index")
            return
        }

        if (phoneNumber.subType == PhoneNumber.SOFTPHONE_CODE)
            changeSoftphone(phoneNumber.number, null)

        val finalLabel = if (customLabel.isNullOrEmpty()) getString(R.string.tPhoneTypeCustom) else customLabel
        phoneNumber.subType = EPhoneTypes.CUSTOM.value // this is just a constant; custom label is not stored in this field
        phoneNumber.setSubTypeLabel(finalLabel) // this is why subType has a value of CUSTOM in the first place
    }

    /**
     * A contact without an id (not yet saved) yields null instead of a bundle.
     */
    open fun getContactsData(): Bundle? {
        val contact = mContact
        return getContactsData(if (contact != null) contact.id else "")
    }

    /**
     * The bundle carries CONTACTS as "CONTACT_TYPE" and the id as "CONTACT_ID".
     */
    fun getContactsData(contactId: String): Bundle? {
        return if (!contactId.isNullOrEmpty()) {
            Bundle().apply {
                putSerializable("CONTACT_TYPE", EContactsFilterType.CONTACTS)
                putString("CONTACT_ID", contactId)
            }
        } else {
            null
        }
    }

    /**
     * A null bitmap, or no contact being edited, is ignored. Otherwise the bitmap replaces the
     * photo and the view is told to redraw it.
     */
    override fun onContactImageSelected(photo: Bitmap?) {
        val contact = mContact
        if (photo != null && contact != null) {
            Log.i(TAG, "Contact photo updated: size = " + photo.width + "x" + photo.height + "px, " + photo.allocationByteCount + " bytes")
            contact.bitmapPhoto = photo
            updateContactPhoto()
        }
    }

    /**
     * Turns a granted request code into the event that opens the picker. Any other code is
     * ignored.
     */
    private fun onPhotoPermissionGranted(photoOption: Int) {
        // The same codes serve as permission request codes and are forwarded from onActivityResult.
        if (photoOption == GET_CONTACT_PHOTO_GALLERY) {
            firePresenterEvent(Events.SHOW_GALLERY_OPTIONS)
        } else if (photoOption == GET_CONTACT_PHOTO_CAMERA) {
            firePresenterEvent(Events.SHOW_CAMERA_OPTIONS)
        }
    }

    /**
     * The contact is built according to filterType: a local contact or a buddy, each seeded from
     * the bundle, or an LDAP directory entry. Any other filterType creates no contact.
     * KEY_PHONE_TYPE is read with getInt, which returns 0 when the key is absent.
     */
    protected open fun actionAdd(bundle: Bundle) {
        if (filterType == EContactsFilterType.CONTACTS) {
            title = getString(R.string.tAddContact)
            mContact = Contact(Contact.Type.LOCAL, "")
            mContact?.displayName = bundle.getString(KEY_DISPLAY_NAME)
            // When the bundle has no number, addPhone receives null and adds no row.
            addPhone(bundle.getString(KEY_CONTACT_PHONE_NUMBER), bundle.getInt(KEY_PHONE_TYPE))
        } else if (filterType == EContactsFilterType.BUDDIES) {
            title = getString(R.string.tAddBuddy)
            mContact = Contact(Contact.Type.BUDDY, "")
            mContact?.displayName = bundle.getString(KEY_DISPLAY_NAME)
            val accountName = bundle.getString(KEY_ACCOUNT_NICKNAME)
            if (!TextUtils.isEmpty(accountName)) {
                // Selecting the account here means updatePresenceExtension below keeps it instead
                // of looking one up by domain.
                mSelectedAccount = accounts.getAccountByNickname(accountName)
            }
            addPhone(bundle.getString(KEY_CONTACT_PHONE_NUMBER), bundle.getInt(KEY_PHONE_TYPE))
            // For a buddy, a number passed with the softphone subtype SOFTPHONE_CODE also becomes its
            // presence extension.
            if (bundle.getInt(KEY_PHONE_TYPE) == PhoneNumber.SOFTPHONE_CODE) {
                updatePresenceExtension(bundle.getString(KEY_CONTACT_PHONE_NUMBER))
            }
        } else if (filterType == EContactsFilterType.LDAP) {
            title = getString(R.string.tAddContact)

            val directoryContactId = bundle.getString("CONTACT_ID")
            // Requires the LDAP module to be present. An unknown id falls back to an empty LDAP
            // contact.
            val ldapData = BriaGraph.ldapModule!!.getContact(directoryContactId)

            mContact = if (ldapData != null) LdapContactDataConversion.getDirectoryContact(ldapData) else Contact(Contact.Type.LDAP, "")

            // The directory entry's phones become the working rows. The snapshot stays null, so
            // saving creates a new contact.
            clonePhonesFromContact()
        }
        updateContactPhoto()
    }

    /**
     * Loads the contact by id; an unknown id shows an error and aborts screen creation. The phones
     * are cloned before the snapshot is taken so that both start from the same rows. A phone
     * supplied in the bundle is added after the snapshot, so it counts as a change.
     */
    protected open fun prepareContact(bundle: Bundle) {
        val contactId = bundle.getString("CONTACT_ID", "")

        // make contact object - EDIT mode
        mContact = (getContactById as (String) -> Contact?).invoke(contactId)

        val contact = mContact
        if (contact == null) {
            CrashInDebug.with(TAG, "Can't get contact by id = $contactId. How did you get an invalid contact?")
            firePresenterEvent(Events.SHOW_ERROR, getString(R.string.tSomethingWrongTryAgain))
            firePresenterEvent(Events.ABORT_SCREEN_CREATION)
            return
        }

        clonePhonesFromContact()
        mOriginalContact = Contact(contact)
        updateContactPhoto()

        if (bundle.containsKey(KEY_CONTACT_PHONE_NUMBER)) {
            addPhone(bundle.getString(KEY_CONTACT_PHONE_NUMBER), bundle.getInt(KEY_PHONE_TYPE))
        }

        var accountName: String? = null
        if (filterType == EContactsFilterType.BUDDIES) {
            accountName =
                bundle.getString(KEY_ACCOUNT_NICKNAME)
            // The default of -1 stops a missing KEY_PHONE_TYPE from matching the softphone subtype
            // SOFTPHONE_CODE. This runs before the nickname lookup below, so an account chosen here by
            // domain is replaced whenever a nickname is given.
            if (bundle.getInt(KEY_PHONE_TYPE, -1) == PhoneNumber.SOFTPHONE_CODE) {
                updatePresenceExtension(bundle.getString(KEY_CONTACT_PHONE_NUMBER))
            }
        }

        if (!accountName.isNullOrEmpty()) {
            mSelectedAccount = accounts.getAccountByNickname(accountName)
        }

        logContactData()
    }

    fun getSuggestedSoftphones(shortPhone: String): ArrayList<String> {
        val res = ArrayList<String>()
        val domain = ImpsUtils.getDomainFromAddress(shortPhone)
        val accounts = this.accounts.getAccounts(AccountsFilter.ACTIVE_SIP)
        for (account in accounts) {
            val accountDomain = account.getStr(EAccountSetting.Domain)
            val pn: String = if (TextUtils.isEmpty(domain)) {
                if (shortPhone.endsWith("@")) {
                    shortPhone.plus(accountDomain)
                } else {
                    "$shortPhone@$accountDomain"
                }
            } else if (TextUtils.equals(accountDomain, domain)) {
                shortPhone
            } else {
                ""
            }
            if (!pn.isNullOrEmpty() && !res.contains(pn)) {
                res.add(pn)
            }
        }
        return res
    }

    /**
     * Only notifies the view; the photo itself already sits on mContact.
     */
    protected fun updateContactPhoto() {
        firePresenterEvent(Events.UPDATE_PHOTO)
    }

    /**
     * Find the best possible account for this domain. The best account would be: 1 Primary enabled IM&Presence
     * 2 Enabled IM&Presence 3 Any IM&Presence 4 null
     *
     * @param domain
     * which domain to find the best IM&Presence account for
     * @return the best IM&Presence account if any, null if there is none
     */
    private fun getBestAccount4Buddy(domain: String?): Account? {
        val accounts = this.accounts.getAccounts(AccountsFilter.SIP)
        val anyAccounts: MutableList<Account> = ArrayList<Account>()
        val enabledAccounts: MutableList<Account> = ArrayList<Account>()
        val primaryAccounts: MutableList<Account> = ArrayList<Account>()
        for (account in accounts) {
            if (account.getBool(EAccountSetting.IsIMPresence) && account.getStr(EAccountSetting.Domain) == domain) {
                anyAccounts.add(account)
                if (account.isEnabled) {
                    enabledAccounts.add(account)
                    if (this.accounts.isPrimaryAccount(account)) {
                        primaryAccounts.add(account)
                        // it's hard to find an account that's better than this - no need to search anymore, we're done
                        break
                    }
                }
            }
        }
        // Within each tier, the first match in account order wins. The loop stops at the first
        // primary match, so later accounts are never considered.
        if (primaryAccounts.isNotEmpty()) return primaryAccounts[0]
        if (enabledAccounts.isNotEmpty()) return enabledAccounts[0]
        if (anyAccounts.isNotEmpty()) return anyAccounts[0]

        // nothing found
        return null
    }

    /**
     * null, or a number with a leading or trailing '@', becomes "". Such values cannot be paired
     * or validated as extensions.
     */
    private fun fixExtension(number: String?): String {
        return if (number == null || number.startsWith("@") || number.endsWith("@")) {
            ""
        } else {
            number
        }
    }

    private fun isExtensionValid(extension: String?): Boolean {
        val domain = if (extension != null && extension.contains("@")) {
            val splitted = extension.split("@").dropLastWhile { it.isEmpty() }.toTypedArray()
            if (splitted.size > 1) {
                splitted[1]
            } else {
                null
            }
        } else {
            null
        }

        val accounts = this.accounts.getAccounts(AccountsFilter.SIP)
        var result = true // stays 'true' unless a matching account has presence turned off

        for (account in accounts) {
            if (TextUtils.equals(account.getStr(EAccountSetting.Domain), domain)) {
                if (account.getBool(EAccountSetting.IsIMPresence)) {
                    return true // we found matching account for the domain and presence is ON - that's enough for this extension to be considered as 'valid'
                } else {
                    result = false // we found matching account for the domain BUT presence is OFF so this as 'invalid' extension
                }
            }
        }
        return result
    }

    /**
     * Updates when the snapshot has an id, otherwise creates. The work is subscribed on the io
     * scheduler. Success shows an info message and fires CONTACT_SAVED with the id returned by
     * contactsApi. Failure is logged, shows an error, and leaves the editor open.
     */
    private fun saveContactChanges() {
        val contact = mContact ?: return

        val saveContact: Single<String> =
            if (mOriginalContact != null && mOriginalContact!!.id.isNotEmpty()) {
                BriaGraph.contactsApi.updateContact(contact)
            } else {
                BriaGraph.contactsApi.createContact(contact)
            }

        mCompositeDisposable.add(saveContact.subscribeOn(Schedulers.io())
            .subscribe(
                { contactId ->
                    firePresenterEvent(Events.SHOW_INFO, getString(R.string.tSaveContactSuccessfull))
                    firePresenterEvent(Events.CONTACT_SAVED, getContactsData(contactId))
                },
                { thr ->
                    Log.d(TAG, "Can't save a contact, error ", thr)
                    firePresenterEvent(Events.SHOW_ERROR, getString(R.string.tSaveContactFailed))
                }
            )
        )
    }

    /**
     * Returns the first failing check, in order: display name, buddy extension (only when an
     * account is selected), at least one phone or SIP address, then the form of each softphone.
     * The working rows are folded first so softphones reflect the current edits.
     */
    protected open fun validateData(): EValidationResult {
        val contact = mContact ?: return EValidationResult.UnknownError

        setCurrentPhonesToContact()

        // check if display name is non empty
        if (TextUtils.isEmpty(contact.displayName)) {
            return EValidationResult.NoName
        }

        // if this is a Buddy with selected IM&P account, we must check some things before we save it
        if (contact.isBuddy && mSelectedAccount != null) {
            // check if Extension field is non empty
            if (TextUtils.isEmpty(contact.extensionWithDomain)) {
                return EValidationResult.NoExtension
            }
        }

        // check if at least one phone number or softphone is non empty
        var noPhones = true
        for (pn in mCurrentPhoneNumbers) {
            if (!TextUtils.isEmpty(pn.number)) {
                noPhones = false
                break
            }
        }
        // A SIP address alone satisfies the phone requirement.
        if (noPhones) {
            if (TextUtils.isEmpty(contact.sipAddress)) {
                return EValidationResult.NoPhoneNumber
            }
        }

        // check if each softphone has a user@domain form and a valid user name
        val softphones = contact.softphones
        for (pn in softphones) {
            if (!TextUtils.isEmpty(pn.number)) {
                // A softphone must contain user@domain and have a valid user part. The SIP address
                // is not checked here.
                if (!Validator.PATTERN_USER_AT_DOMAIN.matcher(pn.number).find()) {
                    return EValidationResult.NoSoftphoneDomain
                } else if (!Validator.isValidUserName(pn.number)) {
                    return EValidationResult.SoftphoneNotValid
                }
            }
        }

        return EValidationResult.OK
    }

    /**
     * Maps validation results to message resources. Any result not listed maps to the empty-string
     * resource.
     */
    protected open fun getValidationErrorMessage(validation: EValidationResult): Int {
        return when (validation) {
            EValidationResult.UnknownError -> R.string.tSaveContactFailed
            EValidationResult.NoName -> R.string.tSaveContactFailedName
            EValidationResult.NoExtension -> R.string.tSaveContactFailedExtension
            EValidationResult.NoPhoneNumber -> R.string.tSaveContactErrorNoPhoneNumber
            EValidationResult.NoNickname -> R.string.tSaveContactErrorNoNickname
            EValidationResult.NoSoftphoneDomain -> R.string.tContactEditNoDomainMessage
            EValidationResult.SoftphoneNotValid -> R.string.tContactEditSoftphoneNotValid
            else -> R.string.tEmptyString
        }
    }

    fun hasSoftPhoneType(): Boolean {
        return settings.getBool(ESetting.HaveSoftphoneType)
    }

    /**
     * Gallery needs storage read access. Camera needs both camera and storage. Whatever is missing
     * is requested with an explanation, and the camera path always uses GET_CONTACT_PHOTO_CAMERA.
     * Grants arrive in onRequestPermissionsResult; if all permissions are already held, the picker
     * event fires at once.
     */
    fun requestPhotoPermission(photoOption: PhotoOption) {
        if (photoOption == PhotoOption.Gallery) {
            if (PermissionHandler.checkPermission(getContext(), READ_EXTERNAL_STORAGE)) {
                onPhotoPermissionGranted(GET_CONTACT_PHOTO_GALLERY)
            } else {
                val why = getContext().getString(R.string.tImgFromGalleryPermMissingExpl)
                requestOnePermission(READ_EXTERNAL_STORAGE, GET_CONTACT_PHOTO_GALLERY, why)
            }
        } else if (photoOption == PhotoOption.Camera) {
            val cameraPermitted = PermissionHandler.checkPermission(getContext(), CAMERA)
            val storagePermitted = PermissionHandler.checkPermission(getContext(), READ_EXTERNAL_STORAGE)
            when {
                cameraPermitted && storagePermitted -> onPhotoPermissionGranted(GET_CONTACT_PHOTO_CAMERA)
                !cameraPermitted && storagePermitted -> {
                    var why = getContext().getString(R.string.tImgFromCameraPermMissingExpl)
                    val permission = getContext().getString(R.string.tCamera)
                    // The explanation is a format string whose single placeholder receives the
                    // display name of the missing permission.
                    why = String.format(why, permission)
                    requestOnePermission(CAMERA, GET_CONTACT_PHOTO_CAMERA, why)
                }
                cameraPermitted && !storagePermitted -> {
                    var why = getContext().getString(R.string.tImgFromCameraPermMissingExpl)
                    val permission = getContext().getString(R.string.tPhoneExtStorage)
                    why = String.format(why, permission)
                    requestOnePermission(READ_EXTERNAL_STORAGE, GET_CONTACT_PHOTO_CAMERA, why)
                }
                else -> {
                    val why = getContext().getString(R.string.tImgFromCameraPermsMissingExpl)
                    val permissions = HashSet<String>()
                    permissions.add(CAMERA)
                    permissions.add(READ_EXTERNAL_STORAGE)
                    requestMultiplePermissions(permissions, GET_CONTACT_PHOTO_CAMERA, why)
                }
            }
        }
    }

    /**
     * Clears both the in-memory bitmap and the stored photo URI, so hasPhoto-based UI such as the
     * remove button can update.
     */
    fun removePhoto() {
        val contact = mContact
        if (contact != null) {
            Log.i(TAG, "Contact photo removed")
            contact.bitmapPhoto = null
            contact.photoUri = null
            updateContactPhoto()
        }
    }

    fun logContactData() {
        val contact = mContact

        if (contact == null) {
            Log.d(TAG, "Contact is null!")
            return
        }
        Log.d(TAG, contact.toString())
    }

    override fun onActivityResult(mainActivity: Activity, requestCode: Int, resultCode: Int, intent: Intent?) {
        // The base presenter sees every result first. Only the three photo request codes reach the
        // avatar helper.
        super.onActivityResult(mainActivity, requestCode, resultCode, intent)
        // crop, gallery and camera results are handled by the avatar helper
        if (requestCode == StartActivityForResultRequestCode.GET_CONTACT_PHOTO_CROP
            || requestCode == StartActivityForResultRequestCode.GET_CONTACT_PHOTO_GALLERY
            || requestCode == StartActivityForResultRequestCode.GET_CONTACT_PHOTO_CAMERA
        )
            mContactEditAvatarHelper.onActivityResult(mainActivity, requestCode, resultCode, intent)
    }

    /**
     * For the camera, either a single granted result or two granted results count, which covers
     * both the one-permission and the two-permission requests. Any other outcome is ignored
     * silently.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            // Only the first result is checked, because the gallery requests a single permission.
            GET_CONTACT_PHOTO_GALLERY -> if (grantResults.isNotEmpty()
                && grantResults[0] == PackageManager.PERMISSION_GRANTED
            ) {
                debug("GET_CONTACT_PHOTO_GALLERY permission granted")
                onPhotoPermissionGranted(GET_CONTACT_PHOTO_GALLERY)
            }
            // && binds tighter than ||, so this reads (one result granted) || (two results, both
            // granted). A partial grant of the two-permission request does nothing.
            GET_CONTACT_PHOTO_CAMERA -> if (grantResults.size == 1 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED || grantResults.size == 2 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED &&
                grantResults[1] == PackageManager.PERMISSION_GRANTED
            ) {
                debug("GET_CONTACT_PHOTO_CAMERA permission granted")
                onPhotoPermissionGranted(GET_CONTACT_PHOTO_CAMERA)
            }
        }
    }

    // --------- Simple getters ----------
    fun getContactObj(): Contact? {
        return mContact
    }

    /**
     * Open so subclasses can make the phone type selectable; by default it is not.
     */
    open fun shouldBePhoneTypeClickable(): Boolean {
        return false
    }

    /**
     * Returns the first HOME entry in list order, or null when there is none or no contact is
     * loaded.
     */
    private fun getHomeEmailAddress(): ContactEmailAddressData? {
        val contact = mContact ?: return null

        for (data in contact.emails) {
            if (data.type == ContactEmailAddressData.Type.HOME) {
                return data
            }
        }
        return null
    }
}
