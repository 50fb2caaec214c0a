/*
 * Shows a Genband contact on top of the shared ContactDisplayScreen, adding an add-friend button
 * and a presence icon. On each screen-data refresh, the button's visibility follows
 * presenter.canAddFiend(). A tap is refused with a toast while presence or the network is offline.
 * Otherwise the presenter is asked to check the friendship, and the screen acts when a
 * FIRE_UPDATE_CALCULATE event arrives with a Boolean: true shows a toast, false opens contact
 * editing. PRESENCE_UPDATED events refresh the icon and the toolbar subtitle.
 */
package com.lanvino.voip.ui.main.contacts.genband

import android.view.View
import android.widget.TextView

import com.lanvino.common.uiframework.annotations.Clickable
import com.lanvino.common.uiframework.annotations.InjectView
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.annotations.Menu
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.contacts.ContactDisplayScreen

@Layout(R.layout.contact_display_screen_p)
@Menu(R.menu.contact_display_menu)
class GenbandContactDisplayScreen : ContactDisplayScreen<GenbandContactDisplayPresenter>() {

    /**
     * Bound from the layout and marked clickable so taps reach onClick; the non-null assertion in
     * updateScreenData depends on this binding having run.
     */
    @Clickable
    @InjectView(R.id.contact_display_screen_add_friend)
    private var mAddFriendButton: TextView? = null

    override fun getPresenterClass(): Class<GenbandContactDisplayPresenter> = GenbandContactDisplayPresenter::class.java

    override fun onPresenterEvent(event: PresenterEvent) {
        // Base handling runs first; the as? cast lets event types other than this presenter's
        // Events pass through untouched.
        super.onPresenterEvent(event)
        (event.type as? GenbandContactDisplayPresenter.Events)?.run {
            when (this) {
                GenbandContactDisplayPresenter.Events.FIRE_UPDATE_CALCULATE -> {
                    // The payload must be a Boolean for this event, since any other value makes
                    // the cast throw.
                    val alreadyFriend = (event.data as Boolean)
                    if (alreadyFriend) {
                        toastLong(getString(R.string.tContactAlreadyExists))
                    } else {
                        // A false result means the contact can be added, so the edit screen opens
                        // with the bundle the presenter builds.
                        goToContactEdit(presenter.getEditContactBundle())
                    }
                }
                GenbandContactDisplayPresenter.Events.PRESENCE_UPDATED -> updatePresence()
            }
        }
    }

    override fun updateScreenData() {
        super.updateScreenData()

        // INVISIBLE rather than GONE keeps the button's space in the layout.
        mAddFriendButton!!.visibility = if (presenter.canAddFiend()) View.VISIBLE else View.INVISIBLE
    }

    override fun onClick(v: View) {
        super.onClick(v)

        if (v.id == R.id.contact_display_screen_add_friend) {
            if (presenter.isPresenceOffline || presenter.isNetworkOffline) {
                toastLong(getString(R.string.tCantAddFriendWhileOfflineMsg))
            } else {
                presenter.calculateIsAlreadyFriend()
            }
        }
    }

    private fun updatePresence() {
        val presenceIcon = presenter.presenceIcon
        if (presenceIcon != null) {
            presenceImage.setImageResource(presenceIcon)
        } else {
            // With no icon, the drawable is cleared so a previous presence icon does not linger.
            presenceImage.setImageDrawable(null)
        }
        setViewVisibility(presenceImage, presenceIcon != null)
        toolbar!!.subtitle = presenter.presenceNote
    }

}
