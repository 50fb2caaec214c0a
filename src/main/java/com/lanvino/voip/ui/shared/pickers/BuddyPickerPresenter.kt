/*
 * Presenter for a buddy picker that filters the global buddy list when adding chat participants
 * and tells its screen, through presenter events, which rows to redraw or remove. It creates a
 * BuddyPickerProvider on demand and pushes filter settings into it: availability, buddy class,
 * already-present keys and first selected buddy. It calls refilter after filter changes and after
 * buddy-list or network events. onCreate must run before onSubscribe, because the network module
 * stored there is dereferenced with !!.
 */
package com.lanvino.voip.ui.shared.pickers

import android.os.Bundle
import com.lanvino.common.controller.buddy.BuddyAvailability
import com.lanvino.common.controller.contacts.buddy.Buddies
import com.lanvino.common.controller.contacts.buddy.Buddy
import com.lanvino.common.controller.contacts.buddy.BuddyComparator
import com.lanvino.common.controller.contacts.buddy.XmppBuddies
import com.lanvino.common.controller.im.BuddyKeyUtils
import com.lanvino.common.controller.im.ChatApi
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.network.INetworkObserver
import com.lanvino.common.network.NetworkModule
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.common.uireusable.dataprovider.BuddyPickerChipsProvider
import com.lanvino.common.uireusable.dataprovider.BuddyPickerProvider
import com.lanvino.common.uireusable.dataprovider.IChipsViewDataProvider
import com.lanvino.common.uireusable.dataprovider.IFilterableDataProvider
import com.lanvino.common.util.Optional
import com.lanvino.voip.ui.shared.pickers.generic.AbstractAdvancedPickerPresenter

open class BuddyPickerPresenter : AbstractAdvancedPickerPresenter<Buddy>(), Buddies.IObserver, INetworkObserver {
    enum class BuddyPickerPresenterEvents : IPresenterEventTypeEnum {
        NETWORK_CONNECTION_LOST, PRESENCE_CHANGED, SUBMIT, BUDDY_REMOVED
    }

    companion object {
        // upper bound for the participants of a group chat
        const val MAX_GROUP_CHAT_PARTICIPANTS = 10
    }

    /**
     * Set in onCreate; every later use dereferences it with !!.
     */
    private var mNetworkModule: NetworkModule? = null
    /**
     * Created on the first getChipsDataProvider call and reused afterwards.
     */
    private var mBuddyPickerChipsProvider: BuddyPickerChipsProvider? = null

    /* LIFECYCLE */

    override fun onCreate() {
        super.onCreate()
        mNetworkModule = BriaGraph.networkModule
    }

    override fun onSubscribe() {
        super.onSubscribe()

        // listen for buddy updates while subscribed
        getBuddies().observable.attachWeakObserver(this)

        // listen for network changes while subscribed
        mNetworkModule!!.attachWeakObserver(this);
    }

    override fun onUnsubscribe() {
        super.onUnsubscribe()

        // Detaches the observers attached in onSubscribe, so each subscribe is paired with an
        // unsubscribe.
        getBuddies().observable.detachObserver(this)
        mNetworkModule!!.detachObserver(this)
    }

    /* DATA PROVIDER */

    private val buddyPickerProvider: BuddyPickerProvider?
        get() = mDataProvider as BuddyPickerProvider

    /**
     * Builds the provider only once; later calls return the same instance held in mDataProvider,
     * which the buddyPickerProvider getter casts back.
     */
    override fun createDataProvider(): IFilterableDataProvider<Buddy> {
        if (mDataProvider == null) {
            mDataProvider =
                BuddyPickerProvider(getBuddies(), getXmppBuddies(), getBuddyComparator())
        }
        return mDataProvider
    }

    override fun getChipsDataProvider(): IChipsViewDataProvider<Buddy> {
        if(mBuddyPickerChipsProvider == null) {
            mBuddyPickerChipsProvider = BuddyPickerChipsProvider(getBuddies())
        }

        return mBuddyPickerChipsProvider!!
    }

    /* FILTER QUERIES */

    fun isGroupChatNotCapable(): Boolean {
        // Returns true while no provider exists; the null check comes first because
        // buddyPickerProvider casts to a non-null type and would throw on a null provider.
        return mDataProvider == null || buddyPickerProvider!!.isGroupChatNotCapable
    }

    /* FILTERING */

    fun showAllBuddies() {
        // the data provider may not exist when the spinner selection arrives
        if (mDataProvider != null) {
            buddyPickerProvider!!.availabilityQuery = BuddyAvailability.All;
            refilter();
        }
    }

    fun showOnlineBuddies() {
        // the data provider may not exist when the spinner selection arrives
        if (mDataProvider != null) {
            buddyPickerProvider!!.availabilityQuery = BuddyAvailability.Online;
            refilter();
        }
    }

    /**
     * Hands the keys saved under ALREADY_PRESENT_PARTICIPANTS to the provider; nothing happens
     * when the bundle, list or provider is missing or the list is empty.
     */
    fun removeAlreadyPresentBuddies(savedInstanceState: Bundle?) {
        val alreadyPresentParticipants =
            savedInstanceState?.getStringArrayList(BuddyPickerScreen.ALREADY_PRESENT_PARTICIPANTS)
        if (mDataProvider != null && alreadyPresentParticipants != null && !alreadyPresentParticipants.isEmpty()) {
            buddyPickerProvider!!.setAlreadyPresentParticipantKeys(alreadyPresentParticipants);
        }
    }

    /**
     * An explicit max_number_of_choices value wins; otherwise the limit is
     * MAX_GROUP_CHAT_PARTICIPANTS minus the number of keys under "present". For example, three
     * present participants give 10 - 3 = 7, and with no bundle or list the limit is 10.
     */
    fun calculateParticipantLimit(savedInstanceState: Bundle?): Int {
        if (savedInstanceState != null && savedInstanceState.containsKey("max_number_of_choices")) {
            return savedInstanceState.getInt("max_number_of_choices");
        }

        val alreadyPresentParticipants =
            savedInstanceState?.getStringArrayList("present")
        return alreadyPresentParticipants?.let {
            MAX_GROUP_CHAT_PARTICIPANTS - it.size
        } ?: MAX_GROUP_CHAT_PARTICIPANTS
    }

    fun isNetworkAvailable(): Boolean {
        // Only the NONE connection type counts as unavailable.
        return mNetworkModule!!.connectionType != INetworkObserver.ENetworkType.NONE
    }

    /* BUDDIES OBSERVER */

    override fun onBuddyListUpdated() {
        refilter();
    }

    /**
     * Finds the removed buddy by unique identifier in the current filtered list and fires
     * BUDDY_REMOVED with its index, which the screen turns into a row removal.
     */
    override fun onBuddyRemoved(buddy: Buddy) {
        if (mDataProvider != null) {
            val buddiesCount = buddyPickerProvider!!.itemsCount
            for (i in 0 until buddiesCount) {
                val listedBuddy = buddyPickerProvider!!.getItemAt(i)
                if (buddy.uniqueIdentifier == listedBuddy.uniqueIdentifier) {
                    firePresenterEvent(BuddyPickerPresenterEvents.BUDDY_REMOVED, i)
                }
            }
        }
    }

    /**
     * In Online mode a presence change can move a buddy in or out of the filtered list, so the
     * whole list is refiltered; otherwise only the matching row's index is sent as
     * PRESENCE_CHANGED for the screen to redraw.
     */
    override fun onBuddyPresenceChanged(buddy: Buddy) {
        if (mDataProvider != null) {
            if (buddyPickerProvider!!.availabilityQuery == BuddyAvailability.Online) {
                refilter();
            } else {
                val buddiesCount = buddyPickerProvider!!.itemsCount
                for (i in 0 until buddiesCount) {
                    val tempBuddy = buddyPickerProvider!!.getItemAt(i)
                    if (buddy.uniqueIdentifier == tempBuddy.uniqueIdentifier) {
                        firePresenterEvent(BuddyPickerPresenterEvents.PRESENCE_CHANGED, i);
                    }
                }
            }
        }
    }

    override fun onNetworkConnected(conType: INetworkObserver.ENetworkType, cellType: INetworkObserver.EMobileType) {
        refilter();
    }

    /**
     * Refilters first, then lets the screen clear its chips and selections through
     * NETWORK_CONNECTION_LOST.
     */
    override fun onNetworkDisconnected() {
        refilter();
        firePresenterEvent(BuddyPickerPresenterEvents.NETWORK_CONNECTION_LOST);
    }

    fun setBuddyClassFilter(buddyClass: Optional<Class<out Buddy>>) {
        getDataProvider(); // force creation

        // The provider must exist before this cast, which throws on a null provider.
        buddyPickerProvider!!.setBuddyClass(buddyClass)
    }

    /* DATA PROCESSING */

    override fun processDataInBackground(data: MutableList<Buddy>): Any? {
        return data; // no processing to be done - pass-through
    }

    /**
     * If the chosen buddy cannot group chat, SUBMIT fires at once and the screen submits the
     * current selection, leaving the provider's first buddy unchanged; a null buddy clears it.
     */
    fun setFirstSelectedBuddy(buddy: Buddy?) {
        // the user has attempted to select a buddy not capable of group chatting
        if (buddy != null) {
            val uid = BuddyKeyUtils.getNewBuddyKey(buddy)
            if (!getChatApi().isGroupChatCapable(uid)) {
                firePresenterEvent(BuddyPickerPresenterEvents.SUBMIT);
                return;
            }
        }

        buddyPickerProvider!!.setFirstSelectedBuddy(buddy)
    }

    /**
     * Each getter reads BriaGraph on every call rather than caching.
     */
    private fun getBuddies(): Buddies = BriaGraph.buddies
    private fun getXmppBuddies(): XmppBuddies = BriaGraph.xmppBuddies
    private fun getBuddyComparator(): BuddyComparator = BriaGraph.buddyComparator
    private fun getChatApi(): ChatApi = BriaGraph.chatApi
}
