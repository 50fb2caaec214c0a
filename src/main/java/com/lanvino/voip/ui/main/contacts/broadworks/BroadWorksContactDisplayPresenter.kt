/*
 * Shows a BroadWorks directory contact on the shared contact display screen and passes every other
 * contact type to the base presenter. validBundle and prepareContact set isValidScreen from the
 * "CONTACT_TYPE" argument. While it is true, the contact counts as remote and the delete, edit and
 * favourite controls are hidden. prepareContact loads the contact off the main thread and hands it
 * to handleContactChanged. addToNative fires an event carrying the same id so the screen can open
 * the edit flow in add mode.
 */
package com.lanvino.voip.ui.main.contacts.broadworks

import android.os.Bundle

import com.lanvino.common.controller.contacts.bw.BWContactDataConversion
import com.lanvino.common.controller.contacts.local.Contact
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.common.util.GlobalConstants.EContactsFilterType
import com.lanvino.voip.ui.main.contacts.ContactDisplayPresenter
import com.lanvino.voip.ui.main.contacts.ContactEditPresenter

import io.reactivex.Maybe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class BroadWorksContactDisplayPresenter : ContactDisplayPresenter() {

    /**
     * Set from "CONTACT_ID" in prepareContact, and the contact getter reads it, so prepareContact
     * must run before the getter is used.
     */
    private var contactId = ""

    /**
     * True only while a BroadWorks contact is shown; each override below checks it before
     * deferring to the base class.
     */
    var isValidScreen = false
    enum class Events : IPresenterEventTypeEnum {
        SHOW_CONTACT_EDIT_SCREEN,
    }

    private val contact: Contact
        get() {
            // Throws if the module has no contact for the id; inside prepareContact that error
            // reaches the error callback, which passes null to handleContactChanged.
            val bwContact = BriaGraph.broadWorksModule.getBWContactByID(contactId)!!

            return BWContactDataConversion.getContact(bwContact)
        }

    /**
     * Returns true for a BroadWorks contact, otherwise the base value.
     */
    override val isRemoteContact: Boolean
        get() = if (isValidScreen) isValidScreen else super.isRemoteContact

    fun addToNative() {
        // These three keys are the ones BroadWorksContactEditPresenter.actionAdd reads.
        val data = Bundle(3)
        data.putString(ContactEditPresenter.KEY_SCREEN_ACTION, ContactEditPresenter.ACTION_ADD)
        data.putSerializable("CONTACT_TYPE", EContactsFilterType.BROADWORKS)
        data.putString("CONTACT_ID", contactId)
        firePresenterEvent(Events.SHOW_CONTACT_EDIT_SCREEN, data)
    }

    override fun validBundle(args: Bundle): Boolean {
        isValidScreen =
            super.validBundle(args) || args.getSerializable("CONTACT_TYPE") == EContactsFilterType.BROADWORKS
        return isValidScreen
    }

    override fun prepareContact(args: Bundle) {
        // Clears the previous contact and numbers so nothing stale shows while the new load runs.
        mContact = null
        mPhoneNumberHolders.clear()

        mContactFilterType = args.getSerializable("CONTACT_TYPE") as EContactsFilterType
        // Throws if "CONTACT_ID" is absent, even when the type is not BroadWorks.
        contactId = args.getString("CONTACT_ID")!!

        when (mContactFilterType) {
            EContactsFilterType.BROADWORKS -> {
                // Drops any earlier load so a slower previous result cannot overwrite this one.
                dispose(mContactDisposable)
                mContactDisposable = Maybe.fromCallable { contact }
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                        { handleContactChanged(it) },
                        { handleContactChanged(null) }
                    )
                isValidScreen = true
            }

            else -> {
                isValidScreen = false
                super.prepareContact(args)
            }
        }
    }


    /**
     * This and the next two overrides return false for a BroadWorks contact (!true) and the base
     * answer otherwise.
     */
    override fun shouldDisplayDeleteContactMenu(): Boolean =
        if (isValidScreen) !isValidScreen else super.shouldDisplayDeleteContactMenu()

    override fun shouldDisplayEditContactMenu(): Boolean =
        if (isValidScreen) !isValidScreen else super.shouldDisplayEditContactMenu()

    override fun canDisplayFavoriteToggle(): Boolean =
        if (isValidScreen) !isValidScreen else super.canDisplayFavoriteToggle()

    companion object {
        private const val TAG = "BroadWorksContactDisplayPresenter"
    }
}
