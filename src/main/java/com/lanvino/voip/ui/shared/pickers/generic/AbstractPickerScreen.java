/*
 * Base screen for choosing entries: a chips search field sits above a recycler list backed by the
 * presenter's data provider. Presenter events drive the progress, empty and list views, and clicks
 * in multi mode toggle chips up to a limit; in single mode a click submits at once. The Done menu
 * item or the keyboard done action submits the chips, which the presenter processes in the
 * background before onDataProcessed receives the result. Adapter selection and search text are
 * saved, and on restore the chips are rebuilt from the selected ids off the main thread. onCreate
 * must build the adapter before the choice mode and saved state are applied.
 */
package com.lanvino.voip.ui.shared.pickers.generic;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSpinner;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.customelements.internal.views.indexer.IndexLettersView;
import com.lanvino.common.uiframework.annotations.InjectView;
import com.lanvino.common.uiframework.branding.ColorIndexLettersView;
import com.lanvino.common.uiframework.branding.ColorProgressBar;
import com.lanvino.common.uiframework.lists.recycler.AbstractMultiSelectRecyclerAdapter;
import com.lanvino.common.uiframework.lists.recycler.OnRecyclerItemClickListener;
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum;
import com.lanvino.common.uiframework.presenters.PresenterEvent;
import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.common.uireusable.RecyclerSingleTouchListener;
import com.lanvino.common.uireusable.dataprovider.IChipsViewDataProvider;
import com.lanvino.common.uireusable.datatypes.IdentifiableChipEntry;
import com.lanvino.common.util.CrashInDebug;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.LogUtils;
import com.lanvino.voip.R;
import com.google.android.material.snackbar.Snackbar;
import com.seraphim.chips.Chip;
import com.seraphim.chips.ChipsListener;
import com.seraphim.chips.ChipsView;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractPickerScreen<Presenter extends AbstractPickerPresenter<DataType>, DataType extends IdentifiableChipEntry> extends AbstractScreen<Presenter> implements ChipsListener<DataType>, OnRecyclerItemClickListener {

    private static final String TAG = "AbstractPickerScreen";

    /**
     * Bundle key read in getMaximumNumberOfSelections: 1 means single choice, 0 or below means no
     * limit, and a missing key or null bundle means STANDARD_LIMIT.
     */
    public static final String MAX_NUMBER_OF_CHOICES = "max_number_of_choices";
    private static final String ADAPTER_STATE = "PICKER_SCREEN_ADAPTER_STATE";
    private static final String CHIPS_VIEW_TEXT_STATE = "CHIPS_VIEW_TEXT_STATE";
    protected static final int STANDARD_LIMIT = 20;

    @InjectView(R.id.picker_screen_chips_view) protected ChipsView<DataType> mChipsView;
    @InjectView(R.id.picker_screen_recycler_view) protected RecyclerView mRecyclerView;
    @InjectView(R.id.picker_screen_text) protected TextView mText;
    @InjectView(R.id.picker_progress_bar_fullscreen) @ColorProgressBar(ESetting.ColorBrandTint) protected ProgressBar mProgressBar;
    @InjectView(R.id.picker_screen_index_letters) @ColorIndexLettersView protected IndexLettersView mIndexLettersView;
    @InjectView(R.id.screen_toolbar_left_spinner) protected AppCompatSpinner mSpinner;

    protected AbstractMultiSelectRecyclerAdapter<DataType, ?> mAdapter;
    /**
     * Stays -1 until setChoiceMode replaces it; onItemClick compares the chip count with it to
     * stop adding at the limit.
     */
    private int mMaximumNumberOfSelections = -1;
    protected Bundle mBundle;
    /**
     * Handle of the pending chip restore, kept so it can be disposed on stop or before a new
     * restore starts.
     */
    private Disposable mLoadChipsBySelection;

    protected abstract AbstractMultiSelectRecyclerAdapter<DataType, ?> createAdapter();

    protected abstract int getNoDataString();

    protected abstract void onDataProcessed(final Object result);

    /**
     * Determines no matches found string.
     * Note: Only used when no data is found for a non-empty search term.
     *
     * @return Returned by default R.string.tNoMatchesFound, but you can change it in your implementation
     */
    protected int getNoMatchesFoundString() {
        return R.string.tNoMatchesFound;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The adapter must exist before setChoiceMode and restoreState below, which both configure
        // it.
        mAdapter = createAdapter();
        mAdapter.setOnItemClickListener(this);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.addOnItemTouchListener(new RecyclerSingleTouchListener());
        mRecyclerView.setAdapter(mAdapter);

        mChipsView.setMode(ChipsView.Mode.ONLY_SUGGESTIONS);
        mChipsView.setHint(R.string.tSearch);
        mChipsView.setChipsListener(this);

        // The index view turns a drag position into a list position, and the layout manager
        // scrolls there.
        mIndexLettersView.setDragListener(percent -> {
            layoutManager.scrollToPosition(mIndexLettersView.getPositionForHeight(percent));
        });
        // Indexing hides the letters on DATA_LOADING and shows them again once scheduleIndexing
        // finishes.
        mIndexLettersView.setFinishedListener(all -> mIndexLettersView.setVisibility(View.VISIBLE));
        // Consumes clicks on the empty-state text.
        mText.setOnClickListener(v -> {
        });

        // Runs before restoreState, so the adapter's selection mode and limit are already set when
        // its saved selection is restored.
        setChoiceMode(savedInstanceState);
        setBundle(savedInstanceState);

        restoreState(savedInstanceState);
    }

    private void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Saved adapter state carries the selected ids; chips are rebuilt from them so the
            // chips field matches the restored list selection.
            Bundle adapterState = savedInstanceState.getBundle(ADAPTER_STATE);
            if (adapterState != null) {
                mAdapter.restoreState(adapterState);
                loadChipsBySelection();
            }
            if (savedInstanceState.containsKey(CHIPS_VIEW_TEXT_STATE)) {
                mChipsView.setText(savedInstanceState.getString(CHIPS_VIEW_TEXT_STATE,""));
            }
        }
    }

    @Override
    public void onStart(Bundle savedInstanceState) {
        super.onStart(savedInstanceState);
        // Subscribes before initialize, so the events from the first refilter reach this screen.
        getPresenter().subscribe(this);
        getPresenter().initialize();
    }

    @Override
    public void onSaveState(Bundle outState) {
        outState.putBundle(ADAPTER_STATE, mAdapter.saveState());
        outState.putString(CHIPS_VIEW_TEXT_STATE, mChipsView.getText());
        super.onSaveState(outState);
    }

    @Override
    public void onStop(boolean inRemoving) {
        super.onStop(inRemoving);
        getPresenter().unsubscribe();
        // Cancels a pending chip restore so its callback does not touch the views after the screen
        // has stopped.
        dispose(mLoadChipsBySelection);
    }

    @Override
    public void onDestroy(boolean inRemoving) {
        super.onDestroy(inRemoving);
        mIndexLettersView.setFinishedListener(null);
        mIndexLettersView.stopIndexing();
        mIndexLettersView.setDragListener(null);
        // Keeps the presenter, and with it the loaded data, across a configuration change, and
        // destroys it only when the screen really goes away.
        if (!getActivity().isChangingConfigurations()) {
            destroyPresenter();
        }
    }

    @Override
    public void onPresenterEvent(PresenterEvent event) {
        final IPresenterEventTypeEnum eventType = event.getType();

        if (eventType == AbstractPickerPresenter.PickerPresenterEvents.DATA_LOADING) {
            debug("onPresenterEvent(): Data loading");

            // The list layout is frozen while data loads and unfrozen only after notifyDataChanged
            // on DATA_LOADED.
            mRecyclerView.setLayoutFrozen(true);
            showProgressView();
            mIndexLettersView.setVisibility(View.GONE);
        } else if (eventType == AbstractPickerPresenter.PickerPresenterEvents.DATA_LOADED) {
            debug("onPresenterEvent(): Data loaded");

            mAdapter.notifyDataChanged();
            mRecyclerView.setLayoutFrozen(false);
            // The event data is the isDataEmpty flag from onDataLoaded and decides between the
            // empty text and the list.
            dismissProgressView((Boolean) event.getData());
            mIndexLettersView.scheduleIndexing(getPresenter().getDataProvider());
        } else if (event.getType() == AbstractPickerPresenter.PickerPresenterEvents.DATA_PROCESSED) {
            onDataProcessed(event.getData());
        }
    }

    private void loadChipsBySelection() {
        // Disposes any earlier restore first, so two restores cannot add the same chips twice.
        dispose(mLoadChipsBySelection);
        final IChipsViewDataProvider<DataType> provider = getPresenter().getChipsDataProvider();
        // Resolves the selected ids to items on the computation thread; ids the provider cannot
        // find are skipped, so there can be fewer chips than selected ids.
        mLoadChipsBySelection = Single.fromCallable(() -> {
            List<String> ids = mAdapter.getSelectedIds();
            List<DataType> chips = new ArrayList<>();
                for (String id : ids) {
                    DataType item = provider.getItemById(id);
                    if (item != null) {
                        chips.add(item);
                    }
                }
                return chips;
            })
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(list -> {
                    // Detaches the listener while adding, so onChipAdded does not clear the
                    // restored search text for each restored chip.
                    mChipsView.setChipsListener(null);
                    for (DataType chip : list) {
                        mChipsView.addChip(chip);
                    }
                    mChipsView.setChipsListener(this);
                }, e -> {
                    CrashInDebug.with(TAG, e);
                });
    }

    /**
     * Same detach, add and reattach pattern as the restore, but the caller supplies the entries
     * directly.
     */
    protected void loadChipsManually(List<DataType> selectedIds) {
        mChipsView.setChipsListener(null);
        for (DataType chip : selectedIds) {
            mChipsView.addChip(chip);
        }
        mChipsView.setChipsListener(this);
    }

    /*******************************************************************************************
     *                                    Chips Tags Methods
     ********************************************************************************************/

    @Override
    public void onItemClick(View v, int pos) {
        // Checks run in order: no provider, empty list, position out of range, then null item.
        // Each one logs and ignores the click rather than failing.
        if (mAdapter.getDataProvider() == null) {
            return;
        }

        final int count = mAdapter.getItemCount();
        if (count == 0) {
            Log.w(TAG, "The index is " + pos + " but size is 0. Possibly the data invalidation issue.");
            return;
        }
        if (pos < 0 || count <= pos) {
            Log.w(TAG, "The index [" + pos + "] is out of bounds [0.." + (count - 1) + "]. Possibly the data invalidation issue.");
            return;
        }

        DataType entry = mAdapter.getDataProvider().getItemAt(pos);
        if (entry == null) {
            Log.w(TAG, "The item by pos [" + pos + "] is null! Possibly the data invalidation issue.");
            return;
        }

        // In single choice the clicked entry is submitted right away as a one-chip list, and no
        // chip is shown.
        if (isInSingleChoiceMode()) {
            processData(constructFakeList(entry));
        } else {
            // Multi choice toggles: an entry already among the chips (same unique identifier) is
            // removed, otherwise it is added if below the limit.
            if (getPresenter().contains(mChipsView.getChips(), entry)) {
                mChipsView.removeChipBy(entry, (DataType old, DataType inChips) -> old.getUniqueIdentifier().equals(inChips.getUniqueIdentifier()));
            } else {
                // Example: with the limit at 20 and 20 chips shown, the entry is not added; the
                // adapter's selection at pos is set again and a toast is shown. With no limit
                // (Integer.MAX_VALUE) this branch is not reached.
                if (mChipsView.getChips().size() == mMaximumNumberOfSelections) {
                        mAdapter.selectByIndex(pos);
                        toastShort(R.string.tMaxGCParticipantsReached);
                } else {
                    mChipsView.addChip(entry);
                }
            }
        }
    }

    protected boolean isInSingleChoiceMode() {
        // Without an adapter the screen counts as single choice, which hides the Done item.
        if (mAdapter == null) {
            return true;
        }
        return mAdapter.getSelectionMode() == AbstractMultiSelectRecyclerAdapter.SelectionMode.Single;
    }

    /*******************************************************************************************
     *                                    Bundle Methods
     ********************************************************************************************/

    protected int getMaximumNumberOfSelections(Bundle savedInstanceState) {
        // A null bundle falls back to STANDARD_LIMIT (20), the same default as a missing key.
        if (savedInstanceState == null) {
            return STANDARD_LIMIT;
        }
        return savedInstanceState.getInt(MAX_NUMBER_OF_CHOICES, STANDARD_LIMIT);
    }

    private void setChoiceMode(Bundle savedInstanceState) {
        int maxNumberChoices = getMaximumNumberOfSelections(savedInstanceState);
        // Limit 1 switches to single selection and removes Done, because a click submits at once.
        if (maxNumberChoices == 1) {
            mMaximumNumberOfSelections = maxNumberChoices;
            mAdapter.setSelectionMode(AbstractMultiSelectRecyclerAdapter.SelectionMode.Single);
            getToolbar().getMenu().removeItem(R.id.picker_screen_menu_item_done);
        } else {
            mAdapter.setSelectionMode(AbstractMultiSelectRecyclerAdapter.SelectionMode.Multi);
            // Example: 5 sets a limit of 5 on both the screen and the adapter; 0 or -3 give
            // Integer.MAX_VALUE here and no limit on the adapter.
            if (maxNumberChoices > 0) {
                mMaximumNumberOfSelections = maxNumberChoices;
                mAdapter.setMaximumNumberOfSelections(maxNumberChoices);
            } else {
                mMaximumNumberOfSelections = Integer.MAX_VALUE;
            }
            // The menu was first built before the adapter existed, as single-choice (no Done).
            invalidateMenu();
        }
    }

    /**
     * Hands the selected chips to the presenter for processing in background.
     *
     * @param rawChips List of chips to be processed
     */
    protected void processData(List<Chip<DataType>> rawChips) {
        getPresenter().processData(rawChips);
    }

    /**
     * Even for a single selected item you still need
     * to have Chip representation of it (DataType has to be the same as in this class)
     *
     * @param singleChoiceItem - DataType implementation
     * @return List - list of Chip's that contains DataType implementation
     */
    private List<Chip<DataType>> constructFakeList(DataType singleChoiceItem) {
        List<Chip<DataType>> chips = new ArrayList<>();
        // Only the entry is read later by processData, so the chip is built with null as its first
        // argument.
        Chip<DataType> fakeChip = new Chip(null, singleChoiceItem);
        chips.add(fakeChip);
        return chips;
    }

    private void showProgressView() {
        // INVISIBLE, not GONE, so the list keeps its layout space while the progress bar shows.
        mRecyclerView.setVisibility(View.INVISIBLE);
        mProgressBar.setVisibility(View.VISIBLE);
        mText.setVisibility(View.GONE);
    }

    private void dismissProgressView(boolean isDataEmpty) {
        // For empty data the message depends on the search text: no text gives getNoDataString, a
        // search term gives getNoMatchesFoundString.
        if (isDataEmpty) {
            if (TextUtils.isEmpty(mChipsView.getText())) {
                mText.setText(getNoDataString());
            } else {
                mText.setText(getNoMatchesFoundString());
            }
            mText.setVisibility(View.VISIBLE);
        } else {
            mRecyclerView.setVisibility(View.VISIBLE);
        }
        mProgressBar.setVisibility(View.GONE);
    }

    protected void submitData() {
        // With no chips a snackbar asks for a selection and nothing is processed.
        if (getPresenter().noSelections(mChipsView.getChips())) {
            Snackbar.make(getLayout(), R.string.tPleaseSelectAContact, Snackbar.LENGTH_SHORT).show();
        } else {
            processData(mChipsView.getChips());
        }
    }

    public void setBundle(Bundle savedInstanceState) {
        // mBundle is never null after this; without saved state it is a new empty bundle.
        mBundle = savedInstanceState != null ? savedInstanceState : new Bundle();
    }

    /*******************************************************************************************
     * UI Callbacks
     ********************************************************************************************/

    @Override
    public void onChipAdded(Chip<DataType> chip) {
        if (!TextUtils.isEmpty(mChipsView.getText())) {
            mChipsView.setText("");
        }
    }

    @Override
    public void onChipDeleted(Chip<DataType> chip) {
        if (chip != null && chip.getEntry() != null) {
            // Removing a chip deselects the matching row by unique identifier, keeping the list
            // selection and the chips in step.
            mAdapter.deselectById(chip.getEntry().getUniqueIdentifier());
        }
    }

    @Override
    public void onTextChanged(CharSequence text) {
        // Typing filters only when the adapter has an advanced provider; otherwise it only logs.
        if (mAdapter.getAdvancedDataProvider() != null) {
            LogUtils.debug(this, "Filtering data by: " + text);
            mAdapter.getAdvancedDataProvider().filterData(text);
        } else {
            LogUtils.debug(this, "Not filtering data. Data provider is null.");
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            submitData();
        }
        // Returns false even after submitting, so the action is not reported as consumed.
        return false;
    }

    @Override
    public void updateMenuItems(Menu menu, String className) {
        super.updateMenuItems(menu, className);
        // Runs on every menu update, so Done stays hidden as long as the screen is in single
        // choice.
        if (isInSingleChoiceMode()) {
            menu.removeItem(R.id.picker_screen_menu_item_done);
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Done submits the chips and consumes the click; other items go to the base class.
        if (item.getItemId() == R.id.picker_screen_menu_item_done) {
            submitData();
            return true;
        }
        return super.onMenuItemClick(item);
    }
}
