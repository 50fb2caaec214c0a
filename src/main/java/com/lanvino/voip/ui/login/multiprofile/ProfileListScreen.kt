/*
 * A screen that lists stored profiles through ProfileListAdapter. The presenter supplies the data
 * stream, the expanded-username set, and the keep-password and delete actions, and the screen
 * passes them into the adapter. onCreate builds the list and restores its scroll position. onStart
 * subscribes the presenter and the adapter, and onStop unsubscribes the presenter. Choosing a
 * profile closes the screen with a Result holding that profile, and the presenter's DISMISS event
 * closes the dialog.
 */
package com.lanvino.voip.ui.login.multiprofile

import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lanvino.common.controller.settings.branding.ProfileInfo
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.branding.Branding
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.voip.R

@Layout(R.layout.profile_list_screen)
class ProfileListScreen : AbstractScreen<ProfileListScreenPresenter>() {

    private lateinit var linearLayoutManager: LinearLayoutManager
    private lateinit var adapter: ProfileListAdapter
    /**
     * Read from BriaGraph on every access rather than stored in a field.
     */
    private val branding: Branding get() = BriaGraph.branding

    override fun getPresenterClass(): Class<out ProfileListScreenPresenter> = ProfileListScreenPresenter::class.java

    override fun getTitle(): String = activity.getString(R.string.tProfileListTitle)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val recyclerView: RecyclerView = mLayout.findViewById(R.id.profile_list_screen_recycler_view)

        linearLayoutManager = LinearLayoutManager(activity).also {
            recyclerView.layoutManager = it
        }

        adapter = ProfileListAdapter(
                presenter.observableList,
                presenter.expandedItems,
                this::onProfileSelected,
                presenter::setNewValueForKeepPassword,
                presenter::delete,
                branding
        )

        recyclerView.adapter = adapter

        // Runs after the adapter is attached. On a first launch the saved state is null, and the
        // list keeps its default scroll position.
        linearLayoutManager.onRestoreInstanceState(savedInstanceState?.getParcelable(LINEAR_LAYOUT_STATE))
    }

    override fun onStart(savedInstanceState: Bundle?) {
        super.onStart(savedInstanceState)
        presenter.subscribe(this)
        // The adapter's subscription is added to mStartStopDisposables instead of being released
        // in onStop here.
        adapter.onStart(mStartStopDisposables)
    }

    override fun onStop(isFinishing: Boolean) {
        super.onStop(isFinishing)
        presenter.unsubscribe()
    }

    override fun onPresenterEvent(event: PresenterEvent) {
        // The cast assumes every event from this presenter is one of its Events values. Values
        // other than DISMISS are ignored.
        when (event.type as ProfileListScreenPresenter.Events) {
            ProfileListScreenPresenter.Events.DISMISS -> dismissScreenHolderDialog()
            else -> Unit
        }
    }

    override fun onSaveState(stateBundle: Bundle) {
        super.onSaveState(stateBundle)
        // Stored under the key that onCreate reads back, so the scroll position survives
        // recreation.
        stateBundle.putParcelable(LINEAR_LAYOUT_STATE, linearLayoutManager.onSaveInstanceState())
    }

    private fun onProfileSelected(profileInfo: ProfileInfo) {
        // Closes the screen and passes the chosen profile back to the opener inside a Result.
        dismissWithObjectResult(Result(profileInfo))
    }

    class Result(val profileInfo: ProfileInfo)

    private companion object {
        private const val LINEAR_LAYOUT_STATE = "ProfileListScreenLINEAR_LAYOUT_STATE"
    }
}
