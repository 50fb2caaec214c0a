/*
 * Screen for choosing chat participants that shows the presenter's filtered buddies in a
 * multi-select list with chips, plus a spinner that switches between all and online buddies. It
 * reacts to presenter events by redrawing or removing rows, clearing chips and selections on
 * network loss, or submitting. The first chip chosen is passed to the presenter as the first
 * selected buddy. The processed selection is returned by dismissing with a Result that also
 * carries the original and opaque bundles. The spinner position and the opaque payload survive
 * through onSaveState and onCreate.
 */
package com.lanvino.voip.ui.shared.pickers

import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import com.lanvino.common.controller.contacts.buddy.Buddy
import com.lanvino.common.customelements.internal.SpinnerUtils
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.annotations.Menu
import com.lanvino.common.uiframework.lists.recycler.AbstractMultiSelectRecyclerAdapter
import com.lanvino.common.uiframework.lists.recycler.AbstractRecyclerAdapter
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uireusable.adapters.BuddyListAdapter
import com.lanvino.common.uireusable.dataprovider.ISimpleDataProvider
import com.lanvino.common.util.Optional
import com.lanvino.voip.R
import com.lanvino.voip.ui.shared.pickers.BuddyPickerPresenter.BuddyPickerPresenterEvents
import com.lanvino.voip.ui.shared.pickers.generic.AbstractPickerScreen
import com.google.android.material.snackbar.Snackbar
import com.seraphim.chips.Chip

@Layout(R.layout.picker_screen)
@Menu(R.menu.picker_screen_menu)
class BuddyPickerScreen : AbstractPickerScreen<BuddyPickerPresenter, Buddy>() {
    /**
     * Caller-supplied bundle, restored in onCreate, saved again in onSaveState and handed back
     * unchanged in Result.
     */
    private var mOpaquePayload: Bundle? = null

    override fun getPresenterClass(): Class<out BuddyPickerPresenter?> {
        return BuddyPickerPresenter::class.java
    }

    override fun getTitle(): String {
        return activity.getString(R.string.tAddParticipants)
    }

    override fun getMaximumNumberOfSelections(savedInstanceState: Bundle?): Int {
        // The limit comes from the presenter; for example, it is 7 when three participants are
        // already present.
        return presenter!!.calculateParticipantLimit(savedInstanceState)
    }

    override fun createAdapter(): AbstractMultiSelectRecyclerAdapter<Buddy, *> {
        val refreshedBuddies = presenter!!.getDataProvider() as ISimpleDataProvider<Buddy>
        val layout = intArrayOf(R.layout.buddy_list_item_new)
        val adapter = BuddyListAdapter(mRecyclerView, refreshedBuddies, layout)

        adapter.setClickAllowedListener(object : AbstractRecyclerAdapter.ClickAllowed {
            // Rows cannot be selected while offline or while the presenter is still loading data;
            // each refusal shows a short snackbar.
            override fun isClickAllowed(view: View?, index: Int): Boolean {
                // selection needs a network connection and fully loaded buddies
                if (!presenter!!.isNetworkAvailable()) {
                    Snackbar.make(getLayout(), R.string.tNoInternetConnection, Snackbar.LENGTH_SHORT).show()
                    return false
                }
                if (presenter!!.isDataLoading) {
                    Snackbar.make(getLayout(), R.string.tBuddiesLoading, Snackbar.LENGTH_SHORT).show()
                    return false
                }

                return true
            }
        })

        return adapter
    }

    override fun getNoMatchesFoundString(): Int {
        // When no provider exists yet, isGroupChatNotCapable returns true, so the group-chat
        // message is shown.
        return if (presenter!!.isGroupChatNotCapable()) R.string.tBuddiesGroupChatNotCapable else R.string.tNoMatchesFound
    }

    override fun onDataProcessed(refinedData: Any?) {
        // Receives the unchanged list from the presenter's processDataInBackground and closes the
        // screen with it.
        val data: MutableList<Buddy> = refinedData as MutableList<Buddy>
        dismissWithObjectResult(Result(data, mBundle, mOpaquePayload))
    }

    override fun onChipAdded(chip: Chip<Buddy>) {
        // Only the first chip is reported to the presenter, before the base class handles the
        // addition.
        if (mChipsView.getChips().size == 1) {
            presenter!!.setFirstSelectedBuddy(chip.entry)
            presenter!!.refilter()
        }

        super.onChipAdded(chip);
    }

    override fun onChipDeleted(chip: Chip<Buddy>) {
        super.onChipDeleted(chip);

        // Runs the base handling first, then clears the first selected buddy once no chip remains,
        // so the next first chip is reported again.
        if (mChipsView.getChips().isEmpty()) {
            presenter!!.setFirstSelectedBuddy(null);
            presenter!!.refilter();
        }
    }

    override fun onPresenterEvent(event: PresenterEvent) {
        if (event.type === BuddyPickerPresenterEvents.NETWORK_CONNECTION_LOST) {
            // The listener is removed while the chips are cleared, so clearing does not call back
            // into this screen's chip handlers, and is then attached again.
            mChipsView.setChipsListener(null)
            mChipsView.clearAllChips()
            mChipsView.setChipsListener(this)

            mAdapter.clearSelections()
        } else if (event.type === BuddyPickerPresenterEvents.PRESENCE_CHANGED) {
            // event.data is the row index the presenter matched by unique identifier.
            mAdapter.notifyItemChanged(event.data as Int)
        } else if (event.type === BuddyPickerPresenterEvents.BUDDY_REMOVED) {
            mAdapter.notifyDataRemoved(event.data as Int)
        } else if (event.type === BuddyPickerPresenterEvents.SUBMIT) {
            submitData()
        } else {
            super.onPresenterEvent(event)
        }
    }

    override fun getNoDataString(): Int {
        return R.string.tBuddiesEmpty
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        SpinnerUtils.populateSpinner(
            mSpinner,
            getString(R.string.tDisplayAllBuddies),
            getString(R.string.tDisplayOnlyOnlineBuddies)
        )
        SpinnerUtils.setSpinnerListener(
            mSpinner,
            object : SpinnerUtils.OnItemSelectedAdapter() {
                override fun onItemSelected(
                    parent: AdapterView<*>?,
                    view: View,
                    position: Int,
                    id: Long
                ) {
                    // Freezes the list layout before the presenter refilters for the new spinner
                    // choice.
                    mRecyclerView.setLayoutFrozen(true)
                    if (position == SPINNER_ALL_BUDDIES) {
                        presenter!!.showAllBuddies()
                    } else if (position == SPINNER_ONLINE_BUDDIES) {
                        presenter!!.showOnlineBuddies()
                    }
                }
            }
        )

        presenter!!.removeAlreadyPresentBuddies(savedInstanceState)
        mSpinner.setVisibility(View.VISIBLE)

        if (savedInstanceState != null) {
            val buddyType = savedInstanceState.getSerializable(BUDDY_TYPE)
            // Only a Class value is accepted; anything else leaves the buddy class filter unset.
            if (buddyType is Class<*>) {
                @Suppress("UNCHECKED_CAST")
                val strictBuddyType = buddyType as Class<Buddy>
                presenter!!.setBuddyClassFilter(Optional.strict(strictBuddyType))
            }

            // restore the spinner's state
            val spinnerState = savedInstanceState.getInt(SPINNER_STATE, -1)
            // -1 is the default for a bundle with no saved spinner position.
            if (spinnerState != -1) {
                mSpinner.setSelection(spinnerState);
            }

            mOpaquePayload = savedInstanceState.getBundle(KEY_OPAQUE_PAYLOAD_BUNDLE)
        }
    }

    override fun onSaveState(stateBundle: Bundle) {
        super.onSaveState(stateBundle)

        // save the spinner's state
        stateBundle.putInt(SPINNER_STATE, mSpinner.getSelectedItemPosition())
        stateBundle.putBundle(KEY_OPAQUE_PAYLOAD_BUNDLE, mOpaquePayload)
    }

    /**
     * Returned to the caller: the selected buddies, the screen's original bundle and the optional
     * opaque payload.
     */
    class Result(val buddies: Collection<Buddy>, val originalBundle: Bundle, val opaquePayload: Bundle?)

    companion object {
        private const val SPINNER_STATE = "buddy_picker_spinner_state"
        private const val SPINNER_ALL_BUDDIES = 0
        private const val SPINNER_ONLINE_BUDDIES = 1

        /**
         * The presenter's calculateParticipantLimit reads this same key as the literal "present".
         */
        const val ALREADY_PRESENT_PARTICIPANTS = "present"
        const val BUDDY_TYPE = "BUDDY_TYPE"
        const val KEY_OPAQUE_PAYLOAD_BUNDLE = "KEY_OPAQUE_PAYLOAD_BUNDLE"
    }
}
