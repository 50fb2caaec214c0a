/*
 * Dialog screen that lets the user answer one buddy request. onCreate reads the request URI from
 * the bundle, configures the presenter, and aborts if no request matches. Otherwise it titles the
 * dialog with the request's display name and lists the presenter's actions. A tapped action is
 * sent to the presenter and the dialog is then dismissed. The screen stays subscribed to the
 * presenter only between onStart and onStop.
 */
package com.lanvino.voip.ui.main.contacts.genband

import android.os.Bundle
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.annotations.InjectView
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.voip.R

@Layout(R.layout.buddy_request_action_layout)
internal class GenbandBuddyRequestActionScreen : AbstractScreen<GenbandBuddyRequestActionPresenter>() {

    @InjectView(R.id.buddy_request_action_recycler) private lateinit var recyclerView: RecyclerView;
    @InjectView(R.id.dialog_screen_title) private lateinit var title: TextView;
    private val branding get() = BriaGraph.branding;
    private lateinit var adapter : GenbandBuddyRequestActionAdapter;


    override fun getPresenterClass(): Class<out GenbandBuddyRequestActionPresenter> {
        return GenbandBuddyRequestActionPresenter::class.java;
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState);

        // The return after abortScreenCreation keeps the title and adapter setup from running
        // without a request. The URI comes from the bundle key BUDDY_REQUEST_URI and is null when
        // that key is absent.
        if (!presenter.setConfiguration(savedInstanceState?.getString("BUDDY_REQUEST_URI"))) {
            abortScreenCreation();
            return;
        }

        val buddyRequest = presenter.buddyRequest
        title.text = buddyRequest?.displayName

        adapter = GenbandBuddyRequestActionAdapter(presenter.items, this::onItemClick, branding)
        recyclerView.layoutManager = LinearLayoutManager(activity);
        recyclerView.adapter = adapter
    }


    override fun onStart(savedInstanceState: Bundle?) {
        super.onStart(savedInstanceState);
        presenter.subscribe(this);
    }


    override fun onStop(finishing: Boolean) {
        presenter.unsubscribe();
        super.onStop(finishing)
    }

    
    override fun onPresenterEvent(event: PresenterEvent) {
    }


    override fun getTitle(): String? {
        return null;
    }

    /**
     * Applies the chosen action to the request configured in onCreate, then closes the dialog.
     */
    private fun onItemClick(item: GenbandBuddyRequestActionPresenter.Item) {
        presenter.handleFriendRequestResponse(item.action)
        dismissScreenHolderDialog();
    }
}
