/*
 * Drives the edit and add-contact screen for Genband friend and directory entries, handing SIP
 * friends and all other contacts to the base ContactEditPresenter. The incoming bundle picks the
 * mode: validKeyForScreen stores the result in isValidScreen, and most overrides branch on that
 * flag. A Genband contact is loaded from the Genband module, its phones are reshaped into a fixed
 * six-slot template, and its nickname is edited through the company field. Saving validates the
 * contact, converts it back to a GenbandFriendDataObject, then modifies or adds an address-book
 * entry. It reports success after a friend-list update or three seconds, whichever comes first.
 */
package com.lanvino.voip.ui.main.contacts.genband

import android.os.Bundle
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.text.TextUtils

import com.lanvino.common.controller.contacts.genband.GenbandContactDataConversion
import com.lanvino.common.controller.contacts.genband.GenbandFriendDataObject
import com.lanvino.common.controller.contacts.local.Contact
import com.lanvino.common.controller.contacts.local.data.PhoneNumber
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.common.util.GlobalConstants.EContactsFilterType
import com.lanvino.common.util.Log
import com.lanvino.common.util.contacts.EValidationResult
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.contacts.ContactEditPresenter

import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import java.io.Serializable
import java.util.concurrent.TimeUnit

class GenbandContactEditPresenter : ContactEditPresenter() {

    enum class Events : IPresenterEventTypeEnum {
        HANDLE_SAVE_START,
        HANDLE_SAVE_END
    }

    companion object {
        private const val TAG = "GenbandContactEditPresenter"
        /**
         * Bundle key returned by getContactsData for directory (eGab) contacts.
         */
        const val FORCE_GO_UP = "FORCE_GO_UP"
    }

    /**
     * Set only by validKeyForScreen; true means a FRIENDS or DIRECTORY bundle without the
     * FRIEND_SIP key.
     */
    var isValidScreen = false
        private set
    private var mContactType: EContactsFilterType? = null
    private var mDirectoryListIndex: Int = 0
    var mFriendIsSip = false
    private var mFriendKey: String? = null
    private var mFriendType: Serializable? = null
    /**
     * Replaced by validateData with a fresh conversion of the edited contact, and that object is
     * what a save sends to the module.
     */
    private var mGenbandFriendDataObject: GenbandFriendDataObject? = null
    private var isPresenceCheckBoxChecked: Boolean = false
    private val mGenbandTemplate: MutableList<PhoneNumber>
    private var mSaveFriendDisposable: Disposable? = null

    init {
        mGenbandTemplate = ArrayList()
    }

    /**
     * On a Genband screen the company field carries the nickname: prepareContact copies this value
     * into company, and saving writes company back as the nickName.
     */
    override fun getCompany(): String {
        if (isValidScreen) {
            mContact?.nickname?.let {
                return it
            }
            return ""
        }
        return super.getCompany()
    }

    override fun prepareContact(bundle: Bundle) {
        // The mere presence of the FRIEND_SIP key routes the whole screen to the base SIP
        // handling, whatever its value.
        mFriendIsSip = bundle.containsKey("FRIEND_SIP")
        if (mFriendIsSip) {
            super.prepareContact(bundle)
            return
        }

        if (validKeyForScreen(bundle)) {

            // Phones are cleared before loading so the template rebuild in clonePhonesFromContact
            // starts from this contact's numbers only.
            mCurrentPhoneNumbers.clear()
            mContact = createContact(bundle)
            if (mContact == null) {
                // No matching Genband entry was found, so the screen is dismissed instead of
                // editing an empty contact.
                firePresenterEvent(ContactEditPresenter.Events.CONTACT_DISMISSED_UP)
                return
            }

            // The copy is kept as the pre-edit state; handleSaveContact uses it to choose between
            // modifying and adding an entry.
            mOriginalContact = Contact(mContact!!)
            mContact!!.company = getCompany()

            clonePhonesFromContact()
            updateContactPhoto()
            firePresenterEvent(ContactEditPresenter.Events.UPDATE_SCREEN)
            title = getString(R.string.tContactEditTitle)

            logContactData()
        } else {
            super.prepareContact(bundle)
        }
    }

    private fun createContact(bundle: Bundle): Contact? {

        // Called only after validKeyForScreen accepted the bundle, so the type here is FRIENDS or
        // DIRECTORY.
        mContactType = bundle.getSerializable("CONTACT_TYPE") as EContactsFilterType
        mDirectoryListIndex = bundle.getInt("DIRECTORY_LIST_INDEX")
        mFriendKey = bundle.getString("FRIEND_KEY")
        mFriendType = bundle.getSerializable("FRIEND_TYPE")

        mContactType?.let {
            when (it) {
                // Friends are looked up by friend key and need the ePab friend type.
                EContactsFilterType.FRIENDS -> if (mFriendType === GenbandFriendDataObject.ContactType.ePab && !TextUtils.isEmpty(mFriendKey)) {
                    mGenbandFriendDataObject = BriaGraph.genbandContactModule!!.getFriendContactByFriendKey(mFriendKey!!)
                    if (mGenbandFriendDataObject != null) {
                        return GenbandContactDataConversion.getFriendsContact(mGenbandFriendDataObject!!)
                    }
                }
                // Directory entries require the eGab type and a non-empty key, but the lookup
                // itself uses the list index, not the key.
                EContactsFilterType.DIRECTORY -> if (mFriendType === GenbandFriendDataObject.ContactType.eGab && !TextUtils.isEmpty(mFriendKey)) {
                    mGenbandFriendDataObject = BriaGraph.genbandContactModule!!.getDirectoryContactByIndexPosition(mDirectoryListIndex)
                    if (mGenbandFriendDataObject != null) {
                        return GenbandContactDataConversion.getDirectoryContact(mGenbandFriendDataObject!!)
                    }
                }
                else -> {
                }
            }
        } ?: let {
            Log.i(TAG, "createContact: is null")
            return null
        }

        return null
    }

    private fun validKeyForScreen(bundle: Bundle?): Boolean {

        // Side effect: the result is stored in isValidScreen and steers every override that checks
        // it.
        isValidScreen = (bundle != null
                && (bundle.getSerializable("CONTACT_TYPE") === EContactsFilterType.FRIENDS || bundle.getSerializable("CONTACT_TYPE") === EContactsFilterType.DIRECTORY)
                && !bundle.containsKey("FRIEND_SIP"))
        return isValidScreen
    }

    override fun shouldBePhoneTypeClickable(): Boolean {
        return isValidScreen || super.shouldBePhoneTypeClickable()
    }

    override fun clonePhonesFromContact() {
        super.clonePhonesFromContact()
        // Example: a contact with a mobile number 123 and an assistant number becomes six entries,
        // with the mobile slot filled, the other slots empty and the assistant number dropped. If
        // two phones share a sub-type, the later one wins.
        if (isValidScreen && !mFriendIsSip) {
            initTemplate()
            for (phoneNumber in mCurrentPhoneNumbers) {
                for (genbandTemplateNumber in mGenbandTemplate) {
                    if (phoneNumber.subType == genbandTemplateNumber.subType) {
                        genbandTemplateNumber.number = phoneNumber.number
                    }
                }
            }

            // The template replaces the loaded list, so only the six template sub-types are ever
            // edited here.
            mCurrentPhoneNumbers.clear()
            mCurrentPhoneNumbers.addAll(mGenbandTemplate)
        }
    }

    override fun actionAdd(bundle: Bundle) {

        if (validKeyForScreen(bundle)) {
            title = getString(R.string.tAddContact)
            // With no original contact, a later save takes the add branch, not the modify branch.
            mContact = Contact(Contact.Type.GENBAND_FRIEND, "")
            mOriginalContact = null

            updateContactPhoto()

            mCurrentPhoneNumbers.clear()
            mCurrentPhoneNumbers.addAll(mGenbandTemplate)
            clonePhonesFromContact()
        } else {
            super.actionAdd(bundle)
        }
    }

    override fun handleSaveContact(overrideBuddy: Boolean) {
        if (!isValidScreen || mContact == null) {
            super.handleSaveContact(overrideBuddy)
            return
        }

        // On OK, validateData has also rebuilt mGenbandFriendDataObject from the edited contact,
        // so the non-null assertions below rely on it.
        val result = validateData()
        if (result === EValidationResult.OK) {
            firePresenterEvent(Events.HANDLE_SAVE_START)

            // firstOrError ends the wait on whichever comes first, a friend-list update or the
            // three-second timer. Subscribing before the modify or add call lets an update emitted
            // during that call still end the wait.
            mSaveFriendDisposable = Observable.merge(Observable.timer(3, TimeUnit.SECONDS, Schedulers.computation()),
                    BriaGraph.genbandContactModule!!.getFriendListUpdatedObservable())
                    .firstOrError()
                    .subscribe({
                        firePresenterEvent(Events.HANDLE_SAVE_END)

                        firePresenterEvent(ContactEditPresenter.Events.SHOW_INFO, getString(R.string.tSaveContactSuccessfull))
                        // getContactsData runs at completion time, so it sees mFriendType and
                        // mFriendKey as updated by the add branch.
                        firePresenterEvent(ContactEditPresenter.Events.CONTACT_SAVED, getContactsData())
                    }, Consumer<Throwable> {
                        Log.w(TAG, "Cannot save friend", it)
                    })

            // Existing friends are modified. New contacts and directory entries are added as new
            // personal address-book entries instead.
            if (mOriginalContact != null && mOriginalContact!!.type !== Contact.Type.GENBAND_DIRECTORY) {
                mGenbandFriendDataObject!!.nickName = mContact!!.company
                mGenbandFriendDataObject!!.isBuddy = isPresenceCheckBoxChecked
                // The contact's nickname is passed alongside the object whose nickName was just
                // set from the company field.
                BriaGraph.genbandContactModule!!.modifyAddrBookEntry(mContact!!.nickname, mGenbandFriendDataObject!!)
            } else {
                mGenbandFriendDataObject!!.isBuddy = isPresenceCheckBoxChecked

                mGenbandFriendDataObject!!.avatarUrl = mContact!!.photoUri

                BriaGraph.genbandContactModule!!.addAddressBookEntry(mGenbandFriendDataObject!!)
                // After the add, the screen refers to the new personal entry, so the returned
                // bundle reopens it as a friend.
                mFriendType = GenbandFriendDataObject.ContactType.ePab
                mFriendKey = mGenbandFriendDataObject!!.getUniqueIdentifier()
            }
        } else {
            firePresenterEvent(ContactEditPresenter.Events.SHOW_ERROR, getString(getValidationErrorMessage(result)))
        }
    }

    override fun getContactsData(): Bundle? {

        val bundle = Bundle()
        // If the friend type is neither eGab nor ePab, an empty bundle is returned.
        if (isValidScreen) {
            if (mFriendType === GenbandFriendDataObject.ContactType.eGab) {
                bundle.putBoolean(FORCE_GO_UP, true)
            }
            if (mFriendType === GenbandFriendDataObject.ContactType.ePab) {
                bundle.putSerializable("CONTACT_TYPE", EContactsFilterType.FRIENDS)
                bundle.putSerializable("FRIEND_TYPE", mFriendType)
                bundle.putString("FRIEND_KEY", mFriendKey)
            }
        } else if (mFriendIsSip) {
            // Lets the caller reopen a SIP friend as a SIP buddy by contact id.
            bundle.putSerializable("CONTACT_TYPE", EContactsFilterType.BUDDIES)
            bundle.putString("CONTACT_SUB_TYPE", "SIP")
            bundle.putString("CONTACT_ID", mContact!!.id)
            bundle.putString("FRIEND_SIP", "SIP")
        } else {
            return super.getContactsData()
        }

        return bundle
    }

    // Fixed set of phone sub-types offered for Genband contacts
    private fun initTemplate() {
        // Cleared first so repeated calls rebuild the six slots instead of appending more.
        mGenbandTemplate.clear()
        mGenbandTemplate.add(PhoneNumber(PhoneNumber.MainType.PHONE_NUMBER, PhoneNumber.SOFTPHONE_CODE, ""))
        mGenbandTemplate.add(PhoneNumber(PhoneNumber.MainType.PHONE_NUMBER, Phone.TYPE_HOME, ""))
        mGenbandTemplate.add(PhoneNumber(PhoneNumber.MainType.PHONE_NUMBER, Phone.TYPE_FAX_HOME, ""))
        mGenbandTemplate.add(PhoneNumber(PhoneNumber.MainType.PHONE_NUMBER, Phone.TYPE_PAGER, ""))
        mGenbandTemplate.add(PhoneNumber(PhoneNumber.MainType.PHONE_NUMBER, Phone.TYPE_MOBILE, ""))
        mGenbandTemplate.add(PhoneNumber(PhoneNumber.MainType.PHONE_NUMBER, Phone.TYPE_WORK, ""))
    }

    override fun validateData(): EValidationResult {

        if (isValidScreen && mContact != null) {
            // Edited phones are written into the contact first, so the conversion below sees them.
            setCurrentPhonesToContact()

            if (TextUtils.isEmpty(mContact!!.company))
                return EValidationResult.NoNickname

            mGenbandFriendDataObject = GenbandContactDataConversion.getDataObject(mContact!!)
            // A missing softphone number is reported as UnknownError, which
            // getValidationErrorMessage turns into the "no softphone" message.
            return if (TextUtils.isEmpty(mGenbandFriendDataObject!!.softphone)) EValidationResult.UnknownError else EValidationResult.OK
        }
        return super.validateData()
    }

    override fun getValidationErrorMessage(validation: EValidationResult): Int {
        if (isValidScreen && !mFriendIsSip) {
            // Results with no Genband-specific message map to the empty-string resource.
            when (validation) {
                EValidationResult.UnknownError -> return R.string.tSaveContactErrorNoSoftphone
                EValidationResult.NoNickname -> return R.string.tSaveContactErrorNoNickname
                EValidationResult.ExistingNickName -> return R.string.tSaveContactFailed
                else -> return R.string.tEmptyString
            }
        }
        return super.getValidationErrorMessage(validation)

    }

    internal fun havePresence(): Boolean {
        return mContact != null && mContact!!.presence != null
    }

    /**
     * Read only when saving, where it becomes the entry's isBuddy flag.
     */
    fun setIsPresenceChecked(isPresenceCheckBoxChecked: Boolean) {
        this.isPresenceCheckBoxChecked = isPresenceCheckBoxChecked
    }

    fun setFriendIsSip(friendIsSip: Boolean) {
        this.mFriendIsSip = friendIsSip
    }

    override fun onUnsubscribe() {
        super.onUnsubscribe()

        // Disposing the pending save wait keeps its callbacks from firing events after the
        // presenter is unsubscribed.
        dispose(mSaveFriendDisposable)
    }
}
