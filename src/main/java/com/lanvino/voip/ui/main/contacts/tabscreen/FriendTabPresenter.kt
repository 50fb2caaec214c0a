/*
 * Drives the friends tab of the contacts screen: onCreate builds the friends data provider and a
 * presence matcher, and every other member needs onCreate to have run first. The view stores the
 * selected row with setActiveItemPosition, and the detail, edit, delete and IM actions read that
 * position back from the provider. Each action packs its data into a Bundle and fires a presenter
 * event, so the view reacts without calling the provider itself. After
 * setupDataProviderSubscription, provider callbacks pass through a private listener and become the
 * same kind of event.
 */
package com.lanvino.voip.ui.main.contacts.tabscreen

import android.os.Bundle
import android.text.TextUtils
import com.lanvino.common.controller.contacts.genband.FriendPresenceMatcher
import com.lanvino.common.controller.contacts.genband.GenbandFriendsDataProvider
import com.lanvino.common.controller.im.roomdb.entities.ChatType
import com.lanvino.common.controller.presence.IPresenceMatcher
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.common.uireusable.dataprovider.IContactActionDataProvider
import com.lanvino.common.uireusable.dataprovider.IExtraFilterableDataProviderListener
import com.lanvino.common.uireusable.dataprovider.IFilterableDataProvider
import com.lanvino.common.uireusable.datatypes.IPersonListItem
import com.lanvino.common.util.GlobalConstants
import com.lanvino.common.util.im.Participant
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.contacts.ContactEditPresenter
import java.util.ArrayList

class FriendTabPresenter : AbstractPresenter() {
    enum class Events : IPresenterEventTypeEnum {
        LIST_UPDATED,
        ITEM_UPDATED,
        REMOVED_ACTIVE_ITEM,
        SHOW_TOAST,
        SHOW_CONTACT_EDIT_SCREEN,
        SETUP_VISIBILITY,
        SHOW_DETAILS_SCREEN,
        SHOW_IM_CONVERSATION
    }

    /**
     * Starts at UNKNOWN_ID (-1) and stays there until the view selects a row; it is used as a raw
     * index into the provider, so a stale value points at whatever item now sits there.
     */
    private var mActiveItemPosition = UNKNOWN_ID
    lateinit var dataProvider: IContactActionDataProvider<out Any>
    override fun onCreate() {
        super.onCreate()
        dataProvider = GenbandFriendsDataProvider(
            BriaGraph.genbandContactModule!!,
            BriaGraph.buddies
        )
        // Reading presenceMatcher before this line throws UninitializedPropertyAccessException,
        // because friendPresenceMatcher is lateinit.
        friendPresenceMatcher = FriendPresenceMatcher(getContext(), BriaGraph.genbandContactModule)
    }

    val presenceMatcher: IPresenceMatcher
        get() = friendPresenceMatcher

    /**
     * The cast throws ClassCastException if the provider does not also implement
     * IFilterableDataProvider.
     */
    val isDataProviderLoading: Boolean get() =
        (dataProvider as IFilterableDataProvider<*>).isDataLoading()

    val isDataProviderEmpty: Boolean get() = dataProvider.itemsCount == 0

    fun showDetailsScreen() {
        firePresenterEvent(Events.SHOW_DETAILS_SCREEN, activeItemData)
    }

    protected fun getActivePersonId(): String {
        // Falls back to "-1" when no row is selected or the selected person has an empty
        // identifier, so the Bundle always gets a non-empty CONTACT_ID.
        return if (activePerson != null && !TextUtils.isEmpty(activePerson!!.uniqueIdentifier)) activePerson!!.uniqueIdentifier else UNKNOWN_ID.toString()
    }

    protected val activePerson: IPersonListItem?
        protected get() {
            var activePerson: IPersonListItem? = null
            // Any exception from the lookup or the cast, such as for position -1, is swallowed and
            // gives null.
            try {
                activePerson = dataProvider.getItemAt(mActiveItemPosition) as IPersonListItem
            } catch (e: Exception) {
            }
            return activePerson
        }
    open val activeItemData: Bundle
        get() {
            val result = Bundle()
            // The same Bundle feeds both SHOW_DETAILS_SCREEN and, with an action key added,
            // SHOW_CONTACT_EDIT_SCREEN.
            result.putSerializable(
                "CONTACT_TYPE", GlobalConstants.EContactsFilterType.CONTACTS
            )
            result.putString("CONTACT_ID", getActivePersonId())
            return result
        }
    val loadingString: String
        get() = resources.getString(R.string.tFriendsLoading)
    val errorDataString: String
        get() = resources.getString(R.string.tFriendsEmpty)

    fun setActiveItemPosition(activePosition: Int) {
        mActiveItemPosition = activePosition
    }

    fun initSearch(queryForSearch: String) {
        dataProvider.filterDataProvider(queryForSearch)
    }

    fun viewEditScreen() {
        val data = activeItemData
        data.putString(ContactEditPresenter.KEY_SCREEN_ACTION, ContactEditPresenter.Companion.ACTION_EDIT)
        firePresenterEvent(Events.SHOW_CONTACT_EDIT_SCREEN, data)
    }

    open fun deleteActiveItem() {
        dataProvider.removeActiveItem(0, mActiveItemPosition)
    }

    fun canSendImActiveItem(): Boolean {
        // The first argument is fixed at 0 here, in removeActiveItem and in makeKeyForSendIm; only
        // the active position changes.
        return dataProvider.checkIMAvailableForContact(0, mActiveItemPosition)
    }

    fun sendIm() {
        val bundle = Bundle()
        val buddiesIdsArrayList = ArrayList<String>()
        val key: String = dataProvider.makeKeyForSendIm(0, mActiveItemPosition)
        buddiesIdsArrayList.add(key)
        bundle.putStringArrayList("BUDDY_IDS", buddiesIdsArrayList)
        bundle.putInt(
            "CONVERSATION_TYPE", (if (Participant(key).type == EAccountType.Sip) ChatType.SIP else ChatType.XMPP).typeId
        )
        firePresenterEvent(Events.SHOW_IM_CONVERSATION, bundle)
    }

    fun setupDataProviderSubscription() {
        dataProvider.attachWeakListenerV2(iExtendedFilterableDataProviderListener)
        // The empty query loads the full list, and its completion reaches onDataLoaded below. The
        // listener is a field, so it lives as long as this presenter.
        dataProvider.filterDataProvider("")
    }

    private val iExtendedFilterableDataProviderListener: IExtraFilterableDataProviderListener =
        object : IExtraFilterableDataProviderListener {
            override fun updatedItem(pos: Int) {
                firePresenterEvent(Events.ITEM_UPDATED, pos)
            }

            override fun removedItem(pos: Int) {
                // The removed position is forwarded as it comes, whether or not it equals
                // mActiveItemPosition.
                firePresenterEvent(Events.REMOVED_ACTIVE_ITEM, pos)
            }

            override fun addedItem() {}

            // isEmpty is not forwarded; the view reads isDataProviderEmpty after SETUP_VISIBILITY,
            // which is fired after LIST_UPDATED.
            override fun onDataLoaded(isEmpty: Boolean) {
                firePresenterEvent(Events.LIST_UPDATED)
                firePresenterEvent(Events.SETUP_VISIBILITY)
            }

            override fun onDataLoading() {}
        }

    companion object {
        const val UNKNOWN_ID = -1
    }

    private lateinit var friendPresenceMatcher: FriendPresenceMatcher
}
