/*
 * Shows the favorites tab: presenter streams drive the visibility of the list, the empty text, the
 * permission error panel and the alphabet indexer, and list data changes trigger menu
 * invalidation. A tap either calls the favorite directly or, through a presenter event, opens a
 * dialog of its phone numbers; a long press opens a popup with remove and call entries. Presenter
 * events also show the undo bar after a removal and short toasts. onCreate builds the adapter and
 * restores scroll state, onStart wires the streams, and onStop unsubscribes the presenter.
 * Contacts read permission gates adding a favorite, and every permission result is reported back
 * to the presenter.
 */
package com.lanvino.voip.ui.main.contacts

import android.Manifest
import android.app.Dialog
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import androidx.appcompat.app.AppCompatDialog
import androidx.appcompat.widget.PopupMenu
import androidx.recyclerview.widget.RecyclerView
import com.lanvino.common.controller.contacts.local.favorites.FavoriteDataItem
import com.lanvino.common.controller.contacts.local.favorites.FavoritesApiImpl
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.customelements.internal.views.indexer.FastScrollerRecyclerView
import com.lanvino.common.customelements.internal.views.undo.UndoActionView
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.permission.PermissionRequestCode.CP_PERMISSION_READ_CONTACTS_FAVORITES_LIST
import com.lanvino.common.permission.PermissionRequestCode.CP_PERMISSION_READ_CONTACTS_FAVORITES_LIST_ADD_A_FAVORITE
import com.lanvino.common.rx.GenericSignal
import com.lanvino.common.rx.subscribeOnStart
import com.lanvino.common.ui.setVisible
import com.lanvino.common.uiframework.annotations.Clickable
import com.lanvino.common.uiframework.annotations.InjectView
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.branding.Branding
import com.lanvino.common.uiframework.branding.ColorFloatingActionButton
import com.lanvino.common.uiframework.coloring.Coloring
import com.lanvino.common.uiframework.dialogs.ScreenHolderDialog
import com.lanvino.common.uiframework.lists.recycler.RecyclerToolkit
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.uiframework.screens.IScreenEnum
import com.lanvino.common.uireusable.PatchedLinearLayoutManager
import com.lanvino.common.uireusable.onMenuItemClickWithCatch
import com.lanvino.common.util.Log
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.contacts.tabscreen.FavoriteCallOptionsAdapter
import com.lanvino.voip.ui.main.contacts.tabscreen.FavoriteTabAdapter
import com.lanvino.voip.ui.main.contacts.tabscreen.IWantToInvalidateMenuInContactRootScreen
import com.lanvino.voip.ui.main.dialer.MultiStateViewHelper
import com.lanvino.voip.ui.main.misc.EScreenList
import com.google.android.material.floatingactionbutton.FloatingActionButton
import io.reactivex.Flowable

/**
 * Implements the root-screen menu hook through getInvalidationTrigger, which emits whenever the
 * favorites list data changes.
 */
@Layout(R.layout.favorite_tab_screen_layout)
class FavoriteTabScreen : AbstractScreen<FavoriteTabPresenter>(),
    IWantToInvalidateMenuInContactRootScreen {
    private val TAG = "FavoriteTabScreen"
    /**
     * Bundle key under which onSaveState stores the layout manager state and onCreate reads it
     * back.
     */
    private val KEY_LAYOUT_MANAGER_STATE = "KEY_LAYOUT_MANAGER_STATE"

    /**
     * Passed to showDialog for the call options event; createDialog builds the favorites dialog
     * only for this id and hands any other id to the base class.
     */
    private val FAVORITE_CALL_DIALOG_ID = 3
    /**
     * Duration given to the undo bar's setDuration after a favorite is removed.
     */
    private val UNDO_DELAY = 2500

    @InjectView(R.id.favorite_recycler)
    protected lateinit var recyclerView: FastScrollerRecyclerView

    /**
     * Clickable so taps reach onClick, which runs handleAddPerson; in tablet mode it also anchors
     * the picker dialog.
     */
    @InjectView(R.id.favorite_list_add_button)
    @Clickable
    @ColorFloatingActionButton(ESetting.ColorBrandDefault)
    private lateinit var mAddButton: FloatingActionButton

    @InjectView(R.id.favorite_no_data_text_view)
    private lateinit var noDataTextView: TextView

    @InjectView(R.id.favorite_missing_permission_container)
    private lateinit var missingPermissionContainer: ViewGroup

    /**
     * Assigned in onCreate and used in onStart, so onCreate must run first.
     */
    private lateinit var mAdapter: FavoriteTabAdapter

    /**
     * Read from BriaGraph on every access rather than stored.
     */
    private val recyclerToolkit: RecyclerToolkit
        get() = BriaGraph.recyclerToolkit

    private val branding: Branding
        get() = BriaGraph.branding

    override fun getPresenterClass(): Class<FavoriteTabPresenter>
        = FavoriteTabPresenter::class.java

    /**
     * Events of any other type are ignored. Each branch casts the event data to the type it
     * expects (a Bundle, a FavoriteDataItem or a String), so data of another type throws a
     * ClassCastException.
     */
    override fun onPresenterEvent(event: PresenterEvent) {
        val eventType = event.getType()
        if (eventType is FavoriteTabPresenter.Events) {
            Log.i(TAG, "Presenter Event: ${eventType.name}")
            when (eventType) {
                FavoriteTabPresenter.Events.FAVORITE_CALL_OPTION_DIALOG -> showDialog(
                    FAVORITE_CALL_DIALOG_ID, event.getData() as Bundle
                )
                FavoriteTabPresenter.Events.SHOW_UNDO_ACTION_FOR_REMOVE -> {
                    val favoriteDataItem = event.data as FavoriteDataItem
                    val text = getString(R.string.tFavoriteRemoveSuccess, favoriteDataItem.name)

                    // The !! throws if undoAction is null at this point. Pressing undo hands the
                    // same removed item back to presenter.undoFavoriteRemove.
                    undoAction!!.setButtonText(R.string.undo_action).setDuration(UNDO_DELAY)
                        .setListener(object : UndoActionView.UndoActionAdapter() {
                            override fun onUndoClicked() {
                                presenter.undoFavoriteRemove(favoriteDataItem)
                            }
                        }).setMessageText(text).show(2)
                }
                FavoriteTabPresenter.Events.SHOW_TOAST -> toastShort(event.getData() as String)
                else -> {}
            }
        }
    }

    /**
     * The presenter decides per favorite whether a tap needs the call options dialog or can dial
     * at once.
     */
    private fun itemClicked(item: FavoriteTabPresenter.Item) {
        if (presenter.shouldShowOptionCall(item.favorite)) {
            presenter.handleFavoriteOptionDialog(item.favorite)
        } else {
            presenter.directlyCallFavorite(item.favorite)
        }
    }

    /**
     * The long-pressed view anchors the popup menu.
     */
    private fun itemLongClicked(item: FavoriteTabPresenter.Item, view: View) {
        showOptionsDialog(view, item.favorite)
    }

    /**
     * Every stream subscription goes into mStartStopDisposables. Each list data emission only
     * invalidates the menu, so the menu is rebuilt whenever the favorites change.
     */
    override fun onStart(stateBundle: Bundle?) {
        super.onStart(stateBundle)

        presenter.subscribe(this)

        presenter.recyclerVisible
            .subscribeOnStart(
                mStartStopDisposables,
                { recyclerView.setVisible(it) }
            )

        presenter.noDataTextVisible
            .subscribeOnStart(
                mStartStopDisposables,
                { noDataTextView.setVisible(it) }
            )

        presenter.missingPermissionContainerVisible
            .subscribeOnStart(
                mStartStopDisposables,
                { missingPermissionContainer.setVisible(it) }
            )

        presenter.alphabetIndexerVisible
            .subscribeOnStart(
                mStartStopDisposables,
                { recyclerView.setAlphabetIndexerVisibility(it) }
            )

        presenter.listDataFlowable
            .subscribeOnStart(
                mStartStopDisposables,
                { invalidateMenu() }
            )

        // The adapter registers its own subscriptions in the same disposable container.
        mAdapter.onStart(mStartStopDisposables)
    }

    /**
     * The stored value is null when the recycler has no layout manager.
     */
    override fun onSaveState(stateBundle: Bundle) {
        super.onSaveState(stateBundle)
        stateBundle.putParcelable(
            KEY_LAYOUT_MANAGER_STATE,
            recyclerView.layoutManager?.onSaveInstanceState()
        )
    }

    override fun onStop(appIsClosing: Boolean) {
        super.onStop(appIsClosing)

        presenter.unsubscribe()
    }

    override fun getTitle(): String = getString(R.string.tContacts)

    /**
     * The adapter is built from the presenter's list data and the click handlers; saved layout
     * state is restored only when a state bundle is passed in.
     */
    override fun onCreate(stateBundle: Bundle?) {
        super.onCreate(stateBundle)
        MultiStateViewHelper.setBriaTheme(recyclerView)

        mAdapter = FavoriteTabAdapter(
            presenter.listData, presenter.data,
            this::itemClicked, this::itemLongClicked, branding
        )
        recyclerView.adapter = mAdapter
        recyclerView.layoutManager?.onRestoreInstanceState(
            stateBundle?.getParcelable(KEY_LAYOUT_MANAGER_STATE)
        )

        // Sets up the permission error panel: its message, and a button that requests contacts
        // access with the list request code, so a grant only triggers the presenter refresh and no
        // add.
        missingPermissionContainer.findViewById<TextView>(R.id.missing_permission_error_state_text_view)
            .setText(R.string.tContactsListPermissionError)

        missingPermissionContainer.findViewById<Button>(R.id.missing_permission_error_state_request_button)
            .setOnClickListener { requestPermission(
                Manifest.permission.READ_CONTACTS,
                CP_PERMISSION_READ_CONTACTS_FAVORITES_LIST,
                getString(R.string.tContactsListPermissionRequestExplanation)
            ) }
    }

    override fun onClick(v: View) {
        super.onClick(v)
        if (v.id == R.id.favorite_list_add_button) {
            handleAddPerson()
        }
    }

    /**
     * data must hold a FavoriteDataItem under "KEY_FAVORITE_ITEM", as the call options event
     * supplies; otherwise the !! calls throw.
     */
    override fun createDialog(whichDialog: Int, data: Bundle?): Dialog? {
        return if (whichDialog == FAVORITE_CALL_DIALOG_ID) {
            createFavoritesDialog(
                data!!.getParcelable("KEY_FAVORITE_ITEM")!!
            )
        } else {
            super.createDialog(whichDialog, data)
        }
    }

    /**
     * The presenter's phone number result is fetched before any view is built and becomes the
     * source for the options list.
     */
    private fun createFavoritesDialog(favoriteDataItem: FavoriteDataItem): Dialog {
        val onFavoriteClickListener = presenter.loadPhoneNumbersBlocking(favoriteDataItem)

        val favDialog = AppCompatDialog(activity)
        favDialog.setTitle(R.string.tFavoriteCallOptions)
        favDialog.setContentView(R.layout.dialog_favorites_call_options)
        favDialog.setCancelable(true)

        val rememberCheckBox: CheckBox? = favDialog.findViewById(R.id.fav_call_options_remember)
        // A preferred action means a choice was already stored, so the remember box starts
        // checked.
        if (favoriteDataItem.preferredAction != FavoriteDataItem.ACTION_TYPE_NONE && rememberCheckBox != null)
            rememberCheckBox.isChecked = true

        // This local recyclerView is the dialog's list and shadows the screen's field.
        val recyclerView = favDialog.findViewById<RecyclerView>(R.id.fav_call_options_list)
        recyclerView?.layoutManager = PatchedLinearLayoutManager(activity)
        recyclerView?.adapter = FavoriteCallOptionsAdapter(
            onFavoriteClickListener,
            { selectedNumber: FavoritesApiImpl.FavoritePhoneNumber ->
                favDialog.dismiss()
                val preferredHandling = selectedNumber.formattedNumber
                presenter.updateFavoriteCallChoice(
                    favoriteDataItem, preferredHandling, rememberCheckBox!!.isChecked
                )
                presenter.directlyCallFavorite(favoriteDataItem, preferredHandling)
            },
            recyclerToolkit
        )

        return favDialog
    }

    /**
     * Exactly one of the two call entries is kept, matching itemClicked: favorite_dial when the
     * favorite can be called directly, favorite_option_call when it needs the options dialog.
     */
    private fun showOptionsDialog(view: View, item: FavoriteDataItem) {
        val menu = PopupMenu(activity, view, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL)
        menu.inflate(R.menu.favorite_list_operations)
        val menuItem = menu.menu
        if (presenter.shouldShowOptionCall(item)) {
            menuItem.removeItem(R.id.favorite_dial)
        } else {
            menuItem.removeItem(R.id.favorite_option_call)
        }

        // Item ids not listed below do nothing.
        menu.onMenuItemClickWithCatch { anotherMenuItem: MenuItem ->
            when (anotherMenuItem.itemId) {
                R.id.contact_option_remove_favorite -> presenter.deleteActiveItemFromFavorite(item)
                R.id.favorite_dial -> presenter.directlyCallFavorite(item)
                R.id.favorite_option_call -> presenter.handleFavoriteOptionDialog(item)
            }
        }
        showPopupMenu(menu)
    }

    /**
     * With permission, the picker opens in a later post. Without it, the request uses the
     * add-specific code, so onRequestPermissionsResult calls this method again once access is
     * granted.
     */
    private fun handleAddPerson() {
        if (checkPermission(Manifest.permission.READ_CONTACTS)) {
            post { showScreenForResult(EScreenList.FAVORITES_PICKER) }
        } else
            requestPermission(
                Manifest.permission.READ_CONTACTS,
                CP_PERMISSION_READ_CONTACTS_FAVORITES_LIST_ADD_A_FAVORITE,
                activity.getString(R.string.tPermissionContacts)
            )
    }

    /**
     * Public entry that passes the clear-all request straight to the presenter.
     */
    fun clearAllFavorites() {
        presenter.clearAllFavorites()
    }

    /**
     * The cast throws if whichScreen is not an EScreenList. In tablet mode the picker appears as a
     * dialog anchored to the add button with arrow and background colored from the presenter's
     * toolbar color; otherwise it fills the screen.
     */
    override fun createDialogForResult(whichScreen: IScreenEnum, data: Bundle): ScreenHolderDialog? {
        return when (whichScreen as EScreenList) {
            EScreenList.FAVORITES_PICKER -> if (isInTabletMode) ScreenHolderDialog.builder(
                activity
            )
                .screen(EScreenList.FAVORITES_PICKER)
                .anchorView(mAddButton)
                .arrowColor(Coloring.decodeColor(presenter.toolbarColor))
                .backgroundColor(Coloring.decodeColor(presenter.toolbarColor))
                .bundle(data)
                .build()
            else ScreenHolderDialog.builder(activity)
                .screen(EScreenList.FAVORITES_PICKER)
                .style(ScreenHolderDialog.STYLE_FULL_SCREEN)
                .bundle(data)
                .build()
            else -> super.createDialogForResult(whichScreen, data)
        }
    }

    /**
     * Drops the list data itself and emits one GenericSignal per list data emission.
     */
    override fun getInvalidationTrigger(): Flowable<GenericSignal> {
        return presenter.listDataFlowable
            .map { GenericSignal }
    }

    /**
     * True whenever the favorites list has at least one item.
     */
    val showFavoritesClear: Boolean
        get() = presenter.listData.items.isNotEmpty()

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // An empty result array means the request was cancelled, so neither branch runs. Only the
        // add button's request retries adding; the permission error button's request just falls
        // through to the refresh below.
        if (grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            when (requestCode) {
                CP_PERMISSION_READ_CONTACTS_FAVORITES_LIST_ADD_A_FAVORITE -> handleAddPerson()
                else -> {}
            }
        } else if (grantResults.size > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
            debug("CP_PERMISSION_WRITE_CONTACTS Not Granted")
        }

        // Runs for every result, granted, denied or cancelled, so the presenter can refresh the
        // permission-dependent views.
        presenter.permissionsMayHaveChanged()
    }
}
