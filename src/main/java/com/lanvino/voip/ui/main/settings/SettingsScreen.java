/*
 * Shows the settings entries as an iconized list and sends each tapped entry to another screen
 * through the coordinator's flow. Entries that open web pages pass a Bundle holding "webview_url"
 * and sometimes "webview_title". The list comes from the presenter's data provider, which is set
 * on the adapter in onCreate. Presenter events are received only between onStart and onStop, and
 * an ITEM_LIST_CHANGED event refreshes the list. In tablet mode the list keeps a single selection,
 * which is saved with the adapter state, restored later, and can be forced onto the Help row by a
 * HELP_SELECTED_MSG message.
 */
package com.lanvino.voip.ui.main.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanvino.common.mdm.gd.appkinetics.AppKineticsHandler;
import com.lanvino.common.mdm.gd.exceptions.NoGoodServiceAppFoundException;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.uiframework.annotations.InjectView;
import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.common.uiframework.annotations.Menu;
import com.lanvino.common.uiframework.lists.iconized.IconizedListAdapter;
import com.lanvino.common.uiframework.lists.iconized.IconizedListItem;
import com.lanvino.common.uiframework.lists.recycler.AbstractMultiSelectRecyclerAdapter;
import com.lanvino.common.uiframework.lists.recycler.OnRecyclerItemClickListener;
import com.lanvino.common.uiframework.presenters.PresenterEvent;
import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.common.uiframework.screens.IScreenEnum;
import com.lanvino.common.util.AndroidUtils;
import com.lanvino.common.util.CustomWebTab;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.main.misc.EScreenList;
import com.lanvino.voip.ui.main.settings.SettingsScreenPresenter.ESettingsListItem;
import com.lanvino.voip.ui.main.settings.SettingsScreenPresenter.Events;
import com.lanvino.voip.ui.shared.helpers.TabletListSelectionHelper;

/**
 * Screen that reacts to taps on settings rows and creates the help dialog through a dialog id it
 * owns.
 */
@Layout(R.layout.settings_screen_p)
@Menu(R.menu.menu_settings)
public class SettingsScreen extends AbstractScreen<SettingsScreenPresenter> implements OnRecyclerItemClickListener {
    public static final String TAG = "SettingsScreen";

    /**
     * onNewMessage only checks that this key is present, so any value stored under it is ignored.
     */
    public static final String HELP_SELECTED_MSG = "help_selected";

    /**
     * Bundle key for the adapter's own saved state, written in onSaveState and read in
     * onRestoreState.
     */
    private static final String ADAPTER_STATE = "settings_screen_adapter_state";

    @InjectView(R.id.settings_screen_list)
    private RecyclerView mListView;
    /**
     * Created in onCreate; every later callback uses it without a null check, so it must not run
     * before onCreate.
     */
    private IconizedListAdapter mAdapter;

    /**
     * Reads its flags from the saved state in onCreate, keeps the tablet selection in step with
     * the list, and is released in onDestroy.
     */
    private TabletListSelectionHelper mTabletListSelectionHelper = new TabletListSelectionHelper();
    /**
     * Dialog id used both when showing the help dialog and when createDialog recognises it, so
     * both places must use the same value.
     */
    private int mGoodHelpDialogId = 2143244164;


    @Override
    public Class<? extends SettingsScreenPresenter> getPresenterClass() {
        return SettingsScreenPresenter.class;
    }

    @Override
    public String getTitle() {
        return getActivity().getString(R.string.tSettings);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The data provider is set before the adapter is attached to the RecyclerView, so the
        // first layout already has rows to show.
        mAdapter = new IconizedListAdapter();
        mAdapter.setUseColoredIcons(false);
        mAdapter.setDataProvider(getPresenter().getSettingsItemListDataProvider());
        mAdapter.setIconPadding(getActivity().getResources().getDimensionPixelSize(R.dimen.spacing_normal));
        mAdapter.setShowIcons(true);

        // Single selection is turned on only for tablets; on phones a tap just navigates and
        // leaves no row highlighted.
        if (isInTabletMode()) {
            mAdapter.setSelectionMode(AbstractMultiSelectRecyclerAdapter.SelectionMode.Single);
        }
        mAdapter.setOnItemClickListener(this);
        mListView.setAdapter(mAdapter);
        mListView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // savedInstanceState may be null on a first launch; the helper gets it directly either
        // way.
        mTabletListSelectionHelper.checkForFlags(savedInstanceState);
        updateToolbarMenuVisibility();
    }

    @Override
    public void onRestoreState(Bundle savedState) {
        super.onRestoreState(savedState);

        // savedState itself is dereferenced here, so it must be non-null. A missing adapter bundle
        // leaves the default selection and skips the tablet sync.
        Bundle list = savedState.getBundle(ADAPTER_STATE);
        if (list != null) {
            mAdapter.restoreState(list);
            if (isInTabletMode()) {
                mTabletListSelectionHelper.updateSelection(mListView, mAdapter, this);
            }
        }
    }

    @Override
    public void onSaveState(Bundle outState) {
        super.onSaveState(outState);
        outState.putBundle(ADAPTER_STATE, mAdapter.saveState());
    }

    @Override
    public void onStart(Bundle savedInstanceState) {
        super.onStart(savedInstanceState);
        // Paired with unsubscribe in onStop, so presenter events arrive only while the screen is
        // started.
        getPresenter().subscribe(this);
    }

    @Override
    public void onStop(boolean appIsClosing) {
        // Unsubscribes before the base stop runs, so no event reaches the screen while it is being
        // torn down.
        getPresenter().unsubscribe();
        super.onStop(appIsClosing);
    }

    @Override
    public void onDestroy(boolean appIsClosing) {
        mTabletListSelectionHelper.destroy();
        super.onDestroy(appIsClosing);
    }

    @Override
    public void onItemClick(View view, int positionInList) {
        if (mAdapter.getDataProvider() == null){
            Log.e(TAG, "onItemClick: Data provider is null!");
            return;
        }
        // A row's id is either an ESettingsListItem or a CustomWebTab; any other type matches
        // neither branch and the tap does nothing.
        Object clickedItem = mAdapter.getDataProvider().getItemAt(positionInList).id;
        if (clickedItem instanceof ESettingsListItem) {
            switch ((ESettingsListItem) clickedItem) {
                case Accounts:
                    getCoordinator().flow().goTo(EScreenList.ACCOUNT_LIST);
                    break;
                case Preferences:
                    getCoordinator().flow().goTo(EScreenList.PREFERENCES);
                    break;
                case CollabSettings:
                    getCoordinator().flow().goTo(EScreenList.COLLAB_SETTINGS);
                    break;
                case Premium:
                    getCoordinator().flow().goTo(EScreenList.PREMIUM_FEATURES);
                    break;
                case HelpDesk:
                    getCoordinator().flow().goTo(EScreenList.HELP_DESK);
                    break;
                case Advanced:
                    getCoordinator().flow().goTo(EScreenList.ADVANCED);
                    break;
                case Announcements:
                    Bundle announceData = new Bundle();
                    // Announcements pass only a URL and no title.
                    announceData.putString("webview_url", getPresenter().getSsmLink());
                    getCoordinator().flow(announceData).goTo(EScreenList.SSM_WEBVIEW);
                    break;
                case Help:
                    String helpLink = Utils.getHelpUrl(getActivity(), BriaGraph.INSTANCE.getSettings());
                    // A null or empty help URL makes the tap do nothing.
                    if (!TextUtils.isEmpty(helpLink)) {
                        if (Utils.Build.isGoodDynamicsBuild(getActivity())) {
                            Bundle helpBundle = new Bundle(1);
                            // The URL is stored under the dialog's persistence key, which is the
                            // same key createDialog reads back for this dialog id.
                            helpBundle.putString(getDialogPersistenceKey(mGoodHelpDialogId), helpLink);
                            showDialog(mGoodHelpDialogId, helpBundle);
                        } else {
                            Bundle helpData = new Bundle();
                            helpData.putString("webview_url", helpLink);
                            helpData.putString("webview_title", getString(R.string.tHelp));
                            // setParent changes a shared enum constant, so every later visit to
                            // WEBVIEW has Settings as its parent until something else resets it.
                            EScreenList.WEBVIEW.setParent(EScreenList.SETTINGS);
                            getCoordinator().flow(helpData).goTo(EScreenList.WEBVIEW);
                        }
                    }
                    break;
                case About:
                    getCoordinator().flow().goTo(EScreenList.ABOUT_SCREEN);
                    break;
                case Security:
                    getCoordinator().flow().goTo(EScreenList.SECURITY);
                    break;
                case Logout:
                    // With the warning enabled, OK calls logoutConfirmed and Cancel only dismisses
                    // the dialog. Without it, logout starts at once with no prompt.
                    if (getPresenter().showLogoutWarning()) {
                        new AlertDialog.Builder(getActivity())
                                .setTitle(android.R.string.dialog_alert_title)
                                .setMessage(R.string.tAreYouSureDialog)
                                .setPositiveButton(android.R.string.ok, this::logoutConfirmed)
                                .setNegativeButton(android.R.string.cancel, SettingsScreen::dismissDialog)
                                .show();
                    } else {
                        getPresenter().logout();
                    }
                    break;
                case UpdateEmergencyAddress:
                    Bundle updateEmergencyData = new Bundle();
                    updateEmergencyData.putString("webview_url", getPresenter().getUpdateEmergencyAddressUrl());
                    updateEmergencyData.putString("webview_title", getString(R.string.tUpdateEmergencyAddress));
                    EScreenList.EMERGENCY_WEBVIEW.setParent(EScreenList.SETTINGS);
                    getCoordinator().flow(updateEmergencyData).goTo(EScreenList.EMERGENCY_WEBVIEW);
                    break;
                case Broadworks:
                    getCoordinator().flow().goTo(EScreenList.BROADWORKS);
                    break;
                case Developer:
                    getCoordinator().flow().goTo(EScreenList.DEVELOPER_SCREEN);
                    break;
                case ExtraItem:
                    Bundle data = new Bundle();
                    data.putString("webview_url", getPresenter().getExtraItemUrl());
                    data.putString("webview_title", getPresenter().getExtraItemName());
                    EScreenList.WEBVIEW.setParent(EScreenList.SETTINGS);
                    getCoordinator().flow(data).goTo(EScreenList.WEBVIEW);
                    break;
                // An ESettingsListItem constant that has no case here throws, so each new constant
                // needs its own case.
                default:
                    throw new IllegalStateException("Not associated with any item");
            }
        } else if (clickedItem instanceof CustomWebTab){
            CustomWebTab tab = (CustomWebTab) clickedItem;
            Bundle data = new Bundle();
            // The tab URL goes through getBrandedString before it is sent, while the title is sent
            // unchanged.
            data.putString("webview_url", LocalString.getBrandedString(getActivity(), tab.url));
            data.putString("webview_title", tab.title);
            EScreenList.WEBVIEW.setParent(EScreenList.SETTINGS);
            getCoordinator().flow(data).goTo(EScreenList.WEBVIEW);
        }
    }

    /**
     * Has the DialogInterface.OnClickListener signature so it can be passed as a method reference;
     * its arguments are ignored.
     */
    private void logoutConfirmed(DialogInterface dlg, int which) {
        getPresenter().logout();
    }

    /**
     * Static because it uses only the dialog it is given.
     */
    private static void dismissDialog(DialogInterface dlg, int which) {
        dlg.dismiss();
    }


    @Override
    public void onPresenterEvent(PresenterEvent event) {
        // Every other event type is ignored.
        if (Events.ITEM_LIST_CHANGED == event.getType()) {
            mAdapter.notifyDataChanged();
            if (isInTabletMode()) {
                // After the data changes the selection is applied again, because the selected row
                // may now be at a different position.
                mTabletListSelectionHelper.updateSelection(mListView, mAdapter, this);
            }
        }
    }

    @Override
    protected Dialog createDialog(int dialogId, Bundle args) {
        if (mGoodHelpDialogId == dialogId) {
            // With null args the URL stays null and is still passed to the browser-dialog factory.
            String helpUrl = (args != null ? args.getString(getDialogPersistenceKey(dialogId)) : null);
            try {
                return AppKineticsHandler.createDialogForBrowserHandler(getActivity(), helpUrl);
            } catch (NoGoodServiceAppFoundException e) {
                // If no service app can handle the browser request, an error dialog is shown
                // instead of the help page.
                return AppKineticsHandler.createNotFoundErrorDialog(getActivity());
            }
        } else {
            // Any other dialog id is handled by the base screen.
            return super.createDialog(dialogId, args);
        }
    }

    /**
     * Searches the list from the top for the Help row and selects it unless it is already
     * selected.
     */
    public void selectHelp() {
        int currHelpPos = -1;
        // The count comes from the presenter's provider and the rows come from the adapter's
        // provider; onCreate made these the same object.
        for (int i = 0; i < getPresenter().getSettingsItemListDataProvider().getItemsCount(); i++) {
            // The cast requires every row id checked before Help to be an ESettingsListItem.
            if (((ESettingsListItem) mAdapter.getDataProvider().getItemAt(i).id) == ESettingsListItem.Help) {
                currHelpPos = i;
                break;
            }
        }
        // If Help is at index 5 and index 2 is selected, index 5 becomes selected and the helper
        // opens it; if Help is missing or already selected, nothing changes.
        if (currHelpPos != -1 && mAdapter.getSelectedIndex() != currHelpPos) {
            mAdapter.setSelectedIndex(currHelpPos);
            mTabletListSelectionHelper.select(mListView, mAdapter, this, currHelpPos, 0);
        }
    }

    @Override
    public void onNewMessage(Bundle message, IScreenEnum from) {
        // The help selection is handled before the base class sees the message.
        if (message.containsKey(HELP_SELECTED_MSG)) {
            selectHelp();
        }

        super.onNewMessage(message, from);
    }

    private void updateToolbarMenuVisibility() {
        // Hide toolbar icons for tablet UI
        if (AndroidUtils.Screen.isTablet(getActivity())) {
            getToolbar().getMenu().clear();
        }
    }
}
