/*
 * Base presenter for pickers of chip entries. It defines the event types the picker screen reacts
 * to, checks whether an entry is already among the chips by unique identifier, and runs the
 * subclass's processing of the selected entries off the main thread. processData unwraps the chips
 * to their entries in an AsyncTask. It hands them to processDataInBackground and fires
 * DATA_PROCESSED with the result once the task finishes.
 */
package com.lanvino.voip.ui.shared.pickers.generic;

import android.os.AsyncTask;

import com.lanvino.common.uiframework.presenters.AbstractPresenter;
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum;
import com.lanvino.common.uireusable.dataprovider.IChipsViewDataProvider;
import com.lanvino.common.uireusable.dataprovider.ISimpleDataProvider;
import com.lanvino.common.uireusable.datatypes.IdentifiableChipEntry;
import com.seraphim.chips.Chip;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractPickerPresenter<DataType extends IdentifiableChipEntry> extends AbstractPresenter {

    public enum PickerPresenterEvents implements IPresenterEventTypeEnum {
        DATA_LOADING, DATA_LOADED, DATA_PROCESSED, SHOW_INFO
    }

    public void initialize() {
    }

    protected abstract ISimpleDataProvider<DataType> getDataProvider();

    public abstract IChipsViewDataProvider<DataType> getChipsDataProvider();

    protected abstract Object processDataInBackground(List<DataType> selectedEntries);

    /**
     * Returns true as soon as any chip's entry has the same unique identifier as selection
     * (compared with equals), so a different instance with the same id still counts as contained;
     * an empty list gives false.
     */
    public boolean contains(List<Chip<DataType>> chips, DataType selection) {
        for (Chip<DataType> internalChip : chips) {
            if (internalChip.getEntry().getUniqueIdentifier()
                    .equals(selection.getUniqueIdentifier())) {
                return true;
            }
        }
        return false;
    }

    boolean noSelections(List<?> chips) {
        return chips.isEmpty();
    }

    void processData(final List<Chip<DataType>> chips) {
        // doInBackground runs on a background thread and onPostExecute on the main thread, so the
        // subclass's processing is kept off the UI thread while the event reaches subscribers on
        // the UI thread.
        AsyncTask<Void, Void, Object> selectedContactsTask = new AsyncTask<Void, Void, Object>() {
            @Override
            protected Object doInBackground(Void... params) {
                // Unwraps each chip to its entry in list order; subclasses only see the entries,
                // never the chips.
                List<DataType> rawChips = new ArrayList<>();
                for (int i = 0; i < chips.size(); i++) {
                    rawChips.add(chips.get(i).getEntry());
                }
                return processDataInBackground(rawChips);
            }

            @Override
            protected void onPostExecute(Object result) {
                super.onPostExecute(result);
                // The result of processDataInBackground, which may be any object or null, is
                // passed on unchanged as the event data.
                firePresenterEvent(PickerPresenterEvents.DATA_PROCESSED, result);
            }
        };
        selectedContactsTask.execute();
    }
}
