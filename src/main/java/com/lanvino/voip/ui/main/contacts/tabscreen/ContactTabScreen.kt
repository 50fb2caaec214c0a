/*
 * Shows the contacts tab as a fast-scrolling list and turns taps, long presses and menu choices
 * into navigation, dialogs and presenter calls. The presenter supplies streams for
 * permission-layout visibility, list visibility, read-permission changes and list data. onStart
 * subscribes to them into mStartStopDisposables, and onStop unsubscribes the presenter. onCreate
 * must run before onStart, since it builds the adapter that onStart starts and restores the saved
 * scroll position. Search state arrives as messages from the contact root screen and decides
 * whether the alphabet indexer and the add button are shown, while adding a contact waits on
 * WRITE_CONTACTS and resumes through onRequestPermissionsResult.
 */
package com.lanvino.voip.ui.main.contacts.tabscreen

import android.Manifest
import android.app.Dialog
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.PopupMenu
import androidx.recyclerview.widget.RecyclerView
import com.lanvino.common.controller.contacts.local.favorites.FavoriteDataItem
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.customelements.internal.views.indexer.FastScrollerRecyclerView
import com.lanvino.common.customelements.internal.views.undo.UndoActionView
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.permission.PermissionRequestCode.CP_PERMISSION_ADD_PERSON_FROM_CONTACT_TAB
import com.lanvino.common.permission.PermissionRequestCode.CP_PERMISSION_READ_CONTACTS_CONTACTS_TAB
import com.lanvino.common.rx.subscribeOnStart
import com.lanvino.common.ui.onClick
import com.lanvino.common.ui.setVisible
import com.lanvino.common.uiframework.annotations.Clickable
import com.lanvino.common.uiframework.annotations.InjectView
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.branding.ColorFloatingActionButton
import com.lanvino.common.uiframework.dialogs.ScreenHolderDialog
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.uiframework.screens.IScreenEnum
import com.lanvino.common.uireusable.PatchedLinearLayoutManager
import com.lanvino.common.uireusable.onMenuItemClickWithCatch
import com.lanvino.common.util.GlobalConstants
import com.lanvino.common.util.Log
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.contacts.ContactEditPresenter
import com.lanvino.voip.ui.main.contacts.tabscreen.ContactTabPresenter.Item
import com.lanvino.voip.ui.main.dialer.MultiStateViewHelper
import com.lanvino.voip.ui.main.misc.EScreenList
import com.google.android.material.floatingactionbutton.FloatingActionButton

@Layout(R.layout.contact_tab_screen_layout)
class ContactTabScreen : AbstractScreen<ContactTabPresenter>() {

    /**
     * A getter, so the graph is read on every access and nothing is held by the screen; the value
     * is handed to the adapter in onCreate.
     */
    private val sipBuddies
        get() = BriaGraph.sipBuddies

    private val branding
        get() = BriaGraph.branding

    @InjectView(id = R.id.contact_tab_screen_recycler)
    private lateinit var recycler: FastScrollerRecyclerView
    /**
     * Built in onCreate from presenter data and started in onStart; touching it before onCreate
     * throws for an uninitialised lateinit.
     */
    private lateinit var mAdapter: ContactTabAdapter

    @InjectView(id = R.id.contact_tab_screen_request_permission_layout)
    private lateinit var permissionsLayout: ViewGroup

    @Clickable
    @InjectView(id = R.id.contact_tab_screen_add_button)
    @ColorFloatingActionButton(setting = ESetting.ColorBrandDefault)
    private lateinit var addButton: FloatingActionButton

    /**
     * Every assignment, even of the same value, recomputes both indexer and add-button visibility,
     * so onNewMessage only has to set this flag.
     */
    private var isSearchViewOpen = false
        set(value) {
            field = value
            updateIndexerVisibility()
            updateAddButtonVisibility()
        }

    override fun getPresenterClass(): Class<ContactTabPresenter> {
        return ContactTabPresenter::class.java
    }

    /**
     * Events whose type is not ContactTabPresenter.Events are ignored. The casts of event.data
     * assume each event carries its matching payload: a String for a toast, a Bundle for a
     * conversation and a FavoriteDataItem for undo; any other payload throws ClassCastException.
     */
    override fun onPresenterEvent(event: PresenterEvent) {
        val type = event.type
        if (type is ContactTabPresenter.Events) {
            Log.i("ContactsListScreen", "Presenter Event: " + type.name)
            when (type) {
                ContactTabPresenter.Events.SHOW_TOAST -> toastShort(event.data as String)
                ContactTabPresenter.Events.SHOW_IM_CONVERSATION -> {
                    val data = event.data as Bundle
                    coordinator.flow(data).goTo(EScreenList.CONVERSATION)
                }
                ContactTabPresenter.Events.SETUP_VISIBILITY -> {
                    updateIndexerVisibility()
                }
                ContactTabPresenter.Events.SHOW_UNDO_ACTION_FOR_REMOVE -> {
                    val favorite = event.data as FavoriteDataItem

                    val doneMessage = getString(R.string.tFavoriteRemoveSuccess, favorite.name)

                    // The undo bar shows the removal message for 2500 ms, and tapping undo hands
                    // the same FavoriteDataItem back to the presenter. undoAction is asserted
                    // non-null, so this event must not arrive while no undo view exists.
                    undoAction!!.setButtonText(R.string.undo_action)
                            .setDuration(2500)
                            .setListener(object : UndoActionView.UndoActionAdapter() {
                                override fun onUndoClicked() {
                                    presenter.undoFavoriteRemove(favorite)
                                }
                            })
                            .setMessageText(doneMessage)
                            .show(2)
                }
            }
        }
    }

    /**
     * On tablets the edit screen opens inside the dialog that createDialog builds for this id, a
     * full-screen ScreenHolderDialog carrying the same bundle; otherwise the coordinator navigates
     * to it as a normal screen.
     */
    fun goToContactEditScreen(bundle: Bundle) {
        if (isInTabletMode)
            // contact edit dialog
            showDialog(13500418, bundle)
        else
            coordinator.flow(bundle).goTo(EScreenList.CONTACT_EDIT)
    }

    private fun onContactClicked(item: Item.WithContact) {
        showDetailsScreen(item)
    }

    /**
     * The options popup opens only outside tablet mode; on tablets a long press does nothing.
     */
    private fun onContactLongClicked(v: View, item: Item.WithContact) {
        if (!isInTabletMode)
            showOptionsDialog(v, item)
    }

    /**
     * CONTACT_TYPE and CONTACT_ID tell the display screen which contact to load; viewEditScreen
     * builds the same pair and adds an edit action.
     */
    private fun showDetailsScreen(item: Item.WithContact) {
        val bundle = Bundle()
        bundle.putSerializable("CONTACT_TYPE", GlobalConstants.EContactsFilterType.CONTACTS)
        bundle.putString("CONTACT_ID", item.contactId)
        coordinator.flow(bundle).goTo(EScreenList.CONTACT_DISPLAY)
    }

    override fun onStart(prevScreenOutBundle: Bundle?) {
        super.onStart(prevScreenOutBundle)
        presenter.subscribe(this)
        // Each subscription joins mStartStopDisposables, tying it to the start/stop cycle. The
        // visible!! assertion throws if a stream emits null.
        presenter.getPermissionsLayoutVisible().subscribeOnStart(mStartStopDisposables) { visible ->
            permissionsLayout.setVisible(visible!!)
        }
        presenter.getRecyclerVisible().subscribeOnStart(mStartStopDisposables) { visible ->
            recycler.setVisible(visible!!)
        }
        presenter.getReadContactsPermissionChange().subscribeOnStart(mStartStopDisposables) {
            updateAddButtonVisibility()
        }
        // The adapter is started after the presenter is subscribed, and its subscriptions join the
        // same disposables.
        mAdapter.onStart(mStartStopDisposables)
        // A new data emission can change the section count, so the indexer rule is checked again.
        presenter.data.subscribeOnStart(mStartStopDisposables) {
            updateIndexerVisibility()
        }
    }

    override fun onSaveState(stateBundle: Bundle) {
        super.onSaveState(stateBundle)
        // Stores the scroll state under the key onCreate reads back; with no layout manager, null
        // is stored.
        stateBundle.putParcelable("CONTACT_TAB_RECYLCLER_STATE", recycler.getLayoutManager()?.onSaveInstanceState())
    }

    override fun onStop(pFinishing: Boolean) {
        super.onStop(pFinishing)
        presenter.unsubscribe()
    }

    override fun getTitle(): String? {
        return getString(R.string.tContacts)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // onRequestPermissionsResult has no branch for this READ_CONTACTS request.
        permissionsLayout.findViewById<View>(R.id.request_permission_layout_button).onClick {
            requestPermission(Manifest.permission.READ_CONTACTS,
                    CP_PERMISSION_READ_CONTACTS_CONTACTS_TAB,
                    getString(R.string.tContactsListPermissionRequestExplanation))
        }
        MultiStateViewHelper.setBriaTheme(recycler)
        // The layout manager has to be set before onRestoreInstanceState below, or the saved
        // scroll state would have nothing to restore into.
        recycler.setLayoutManager(PatchedLinearLayoutManager(activity, RecyclerView.VERTICAL, false))
        // The adapter receives both the cached snapshot and the live data stream, the two click
        // handlers as function references, and the presenter's adapter state.
        mAdapter = ContactTabAdapter(presenter.cachedData, presenter.data, branding, sipBuddies, ::onContactClicked, ::onContactLongClicked, presenter.adapterState)
        recycler.setAdapter(mAdapter)
        // Restores the position saved by onSaveState; on a fresh start savedInstanceState is null
        // and null is passed on.
        recycler.getLayoutManager()?.onRestoreInstanceState(savedInstanceState?.getParcelable("CONTACT_TAB_RECYLCLER_STATE"))
    }

    private fun updateAddButtonVisibility() {
        // Hidden while searching, and also hidden without READ_CONTACTS, even though
        // handleAddPerson itself checks WRITE_CONTACTS.
        addButton.setVisible(!isSearchViewOpen && checkPermission(Manifest.permission.READ_CONTACTS))
    }

    private fun updateIndexerVisibility() {
        // Shown only outside search and with more than ten sections: for example, 11 sections show
        // it and 10 hide it.
        val indexerVisible = !isSearchViewOpen && (presenter.cachedData.sections.sections.size > 10)
        recycler.setAlphabetIndexerVisibility(indexerVisible)
    }

    override fun onClick(v: View) {
        super.onClick(v)
        if (v.id == R.id.contact_tab_screen_add_button) {
            handleAddPerson()
        }
    }

    /**
     * Id 1 is the delete confirmation opened by startDeleteContactFlow, and the other id is the
     * tablet edit dialog opened by goToContactEditScreen. Any other id falls through to the base
     * class.
     */
    override fun createDialog(which: Int, bundle: Bundle?): Dialog? {
        return when (which) {
            1 -> {
                val id = bundle?.getString("CONTACT_TO_DELETE_ID") ?: ""
                // Not cancelable, so the user must answer Yes or No; only Yes passes the id to
                // deleteContact.
                AlertDialog.Builder(activity)
                        .setMessage(R.string.tAreYouSureDialog)
                        .setCancelable(false)
                        .setPositiveButton(R.string.tYes) { dialog, whichButton ->
                            presenter.deleteContact(id)
                        }.setNegativeButton(R.string.tNo, null)
                        .create()
            }
            13500418 -> ScreenHolderDialog.builder(activity)
                    .screen(EScreenList.CONTACT_EDIT)
                    .style(ScreenHolderDialog.STYLE_FULL_SCREEN)
                    .bundle(bundle)
                    .build()
            else -> super.createDialog(which, bundle)
        }

    }

    private fun showOptionsDialog(v: View, item: Item.WithContact) {
        // Anchored to the long-pressed row view, below it and centred horizontally.
        val popup = PopupMenu(activity, v, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL)
        popup.inflate(R.menu.contact_list_operations)
        val menu = popup.menu

        // Exactly one of the add-favorite and remove-favorite entries stays visible, chosen by the
        // current favorite state. findItem may return null, hence the safe calls.
        val isFavorite: Boolean = presenter.isContactFavorite(item)
        val removeFavoriteItem = menu.findItem(R.id.contact_option_remove_favorite)
        removeFavoriteItem?.isVisible = isFavorite

        val addFavoriteItem = menu.findItem(R.id.contact_option_add_favorite)
        addFavoriteItem?.isVisible = !isFavorite
        val imItem = menu.findItem(R.id.contact_option_im)
        imItem?.isVisible = presenter.canSendImActiveItem(item)

        // Hide sms item
        menu.removeItem(R.id.contact_option_sms)

        // The chosen item is routed together with this row's contact, captured by the lambda.
        popup.onMenuItemClickWithCatch {
            popupMenuSelectionChangeListener(it, item)
        }
        showPopupMenu(popup)
    }

    /**
     * Ids not listed here, including the removed sms entry, are ignored.
     */
    private fun popupMenuSelectionChangeListener(menuItem: MenuItem, item: Item.WithContact) {
        when (menuItem.getItemId()) {
            R.id.contact_option_view -> showDetailsScreen(item)
            R.id.contact_option_edit -> viewEditScreen(item)
            R.id.contact_option_delete -> startDeleteContactFlow(item)
            R.id.contact_option_add_favorite -> presenter.addContactToFavorite(item)
            R.id.contact_option_remove_favorite -> presenter.removeFromFavorites(item)
            R.id.contact_option_im -> presenter.sendIm(item)
        }
    }

    private fun viewEditScreen(item: Item.WithContact) {
        val bundle = Bundle()
        bundle.putSerializable("CONTACT_TYPE", GlobalConstants.EContactsFilterType.CONTACTS)
        bundle.putString("CONTACT_ID", item.contactId)
        // KEY_SCREEN_ACTION tells the edit presenter whether to edit the given id or, as in
        // handleAddPerson, create a new contact.
        bundle.putString(ContactEditPresenter.KEY_SCREEN_ACTION, ContactEditPresenter.ACTION_EDIT)
        goToContactEditScreen(bundle)
    }

    /**
     * Deletion waits for the confirmation dialog with id 1, which reads the id back from
     * CONTACT_TO_DELETE_ID.
     */
    private fun startDeleteContactFlow(item: Item.WithContact) {
        val bundle = Bundle()
        bundle.putString("CONTACT_TO_DELETE_ID", item.contactId)
        showDialog(1, bundle)
    }

    private fun handleAddPerson() {
        // Without WRITE_CONTACTS this asks for it and returns.
        // onRequestPermissionsResult resumes the flow on grant.
        val bFlagPermission = checkPermission(Manifest.permission.WRITE_CONTACTS)

        if (!bFlagPermission) {
            if (!checkPermission(Manifest.permission.WRITE_CONTACTS)) {
                requestPermission(Manifest.permission.WRITE_CONTACTS, CP_PERMISSION_ADD_PERSON_FROM_CONTACT_TAB, activity.getString(R.string.tPermissionContacts))
                return
            }
        }
        if (!bFlagPermission) return

        // Reached only with WRITE_CONTACTS granted. No CONTACT_ID is put here, because the edit
        // screen is asked to add a new contact.
        val bundle = Bundle()
        bundle.putString(ContactEditPresenter.KEY_SCREEN_ACTION, ContactEditPresenter.ACTION_ADD)
        bundle.putSerializable("CONTACT_TYPE", GlobalConstants.EContactsFilterType.CONTACTS)
        goToContactEditScreen(bundle)
    }

    /**
     * Only messages from the contact root screen are handled. The keys are checked one after
     * another, so a message carrying several applies them in order: value, close, clear. For
     * example, a value of "an" filters by "an" and hides the indexer and add button, close resets
     * the filter and re-applies both visibility rules, and clear empties the filter while staying
     * in search mode.
     */
    override fun onNewMessage(message: Bundle, sender: IScreenEnum) {
        super.onNewMessage(message, sender)

        if (sender == EScreenList.CONTACT_ROOT_SCREEN) {
            if (message.containsKey("SEARCH_VALUE_KEY")) {
                // Halts any running fling before the list content is replaced by the search.
                recycler.stopScroll()
                val searchText = message.get("SEARCH_VALUE_KEY") as String
                presenter.initSearch(searchText)
                isSearchViewOpen = true
            }
            if (message.containsKey("SEARCH_CLOSE_KEY")) {
                recycler.stopScroll()
                presenter.initSearch("")
                isSearchViewOpen = false
            }
            if (message.containsKey("SEARCH_CLEAR_KEY")) {
                presenter.initSearch("")
                isSearchViewOpen = true
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Only the first result is read, which fits single-permission requests. An empty result
        // array, as from a cancelled request, matches neither branch.
        if (grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            when (requestCode) {
                // Only this request is acted on. A grant re-runs handleAddPerson, which now passes the
                // permission check and opens the edit screen. A READ_CONTACTS grant does nothing here.
                CP_PERMISSION_ADD_PERSON_FROM_CONTACT_TAB -> handleAddPerson()
            }
        } else if (grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
            debug("CP_PERMISSION_WRITE_CONTACTS Not Granted")
        }
    }

}
