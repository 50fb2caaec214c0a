/*
 * Pre-fills the add-contact form from a BroadWorks directory contact. validateBundle accepts a
 * bundle the base accepts or one typed BROADWORKS. actionAdd then converts the contact named by
 * "CONTACT_ID" into a local Contact, loads its photo and copies its phones. Any other type goes to
 * the base add flow.
 */
package com.lanvino.voip.ui.main.contacts.broadworks

import android.os.Bundle

import com.lanvino.common.controller.contacts.bw.BWContactDataConversion
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.GlobalConstants.EContactsFilterType
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.contacts.ContactEditPresenter

class BroadWorksContactEditPresenter : ContactEditPresenter() {

    /**
     * Set from the bundle in actionAdd, which is the only method that reads it.
     */
    private var mContactFilterType: EContactsFilterType? = null
    override fun validateBundle(screenOpeningArguments: Bundle?): Boolean {
        // The !! throws on a null bundle once the base check returns false.
        return super.validateBundle(screenOpeningArguments) || screenOpeningArguments!!.getSerializable("CONTACT_TYPE") == EContactsFilterType.BROADWORKS
    }

    override fun actionAdd(bundle: Bundle) {
        // A missing "CONTACT_TYPE" value throws here because the cast target is non-null.
        mContactFilterType = bundle.getSerializable("CONTACT_TYPE") as EContactsFilterType
        val contactID = bundle.getString("CONTACT_ID")
        when (mContactFilterType) {
            EContactsFilterType.BROADWORKS -> {
                title = getString(R.string.tAddContact)
                // Throws if the module has no contact for the id, before the null check below is
                // reached.
                val bwContact = BriaGraph.broadWorksModule.getBWContactByID(contactID)!!
                mContact = BWContactDataConversion.getContact(bwContact)
                // A null conversion result fires CONTACT_DISMISSED_UP and returns without loading
                // a photo or phones.
                if (mContact == null) {
                    CrashInDebug.with(TAG, "How did you get a invalid contact?")
                    firePresenterEvent(ContactEditPresenter.Events.CONTACT_DISMISSED_UP)
                    return
                }
                // Both steps read mContact, so they run only after it has been set.
                updateContactPhoto()
                clonePhonesFromContact()
            }

            else -> {
                super.actionAdd(bundle)
            }
        }
    }

    companion object {
        private const val TAG = "BroadWorksContactEditPresenter"
    }
}
