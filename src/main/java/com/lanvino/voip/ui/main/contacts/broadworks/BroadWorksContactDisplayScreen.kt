/*
 * Hosts BroadWorksContactDisplayPresenter and carries out its add-to-native flow. Presenter events
 * of the BroadWorks Events type open the contact edit screen with the presenter's bundle, and all
 * other events go to the base screen. The add-to-native menu item is handled here only while the
 * presenter reports a BroadWorks contact.
 */
package com.lanvino.voip.ui.main.contacts.broadworks

import android.Manifest.permission
import android.os.Bundle
import android.view.MenuItem

import com.lanvino.common.permission.PermissionRequestCode.CP_PERMISSION_WRITE_CONTACTS_FROM_BW_CONTACT_DISPLAY
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.annotations.Menu
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.contacts.ContactDisplayScreen
import com.lanvino.voip.ui.main.contacts.broadworks.BroadWorksContactDisplayPresenter.Events

@Layout(R.layout.contact_display_screen_p)
@Menu(R.menu.contact_display_menu)
class BroadWorksContactDisplayScreen : ContactDisplayScreen<BroadWorksContactDisplayPresenter>() {

    override fun getPresenterClass(): Class<BroadWorksContactDisplayPresenter> {
        return BroadWorksContactDisplayPresenter::class.java
    }

    override fun onPresenterEvent(event: PresenterEvent) {
        val eventType = event.type

        if (eventType is Events) {
            when (eventType) {
                Events.SHOW_CONTACT_EDIT_SCREEN -> {
                    // This is the bundle built by addToNative; a null data value throws here.
                    val bundle = (event.data as Bundle?)!!
                    goToContactEdit(bundle)
                }
                else -> {}
            }
        } else {
            super.onPresenterEvent(event);
        }
    }

    override fun onMenuItemClick(item: MenuItem): Boolean {
        return if (presenter.isValidScreen && item.itemId == R.id.miContactDetailsAddToNative) {
            // The permission request does not wait for an answer, and addToNative below runs
            // whether or not WRITE_CONTACTS is granted.
            if (!checkPermission(permission.WRITE_CONTACTS)) {
                requestPermission(
                    permission.WRITE_CONTACTS,
                    CP_PERMISSION_WRITE_CONTACTS_FROM_BW_CONTACT_DISPLAY,
                    activity.getString(R.string.tPermissionContacts)
                )
            }
            presenter.addToNative()
            true
        } else {
            // Any other item, or this item for a non-BroadWorks contact, gets the base handling.
            super.onMenuItemClick(item)
        }
    }

    companion object {
        private const val TAG = "BroadWorksContactDisplayScreen"
    }
}
