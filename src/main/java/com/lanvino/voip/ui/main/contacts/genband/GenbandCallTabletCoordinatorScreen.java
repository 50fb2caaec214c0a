/*
 * Tablet coordinator screen bound to the presenter above. After the base handling, it opens the
 * call mode screen for a result when FIRE_TO_CALL_MODE_SCREEN arrives with a non-null bundle.
 */
package com.lanvino.voip.ui.main.contacts.genband;

import android.os.Bundle;

import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.common.uiframework.presenters.PresenterEvent;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.call.screens.CallTabletCoordinatorScreen;
import com.lanvino.voip.ui.main.misc.EScreenList;

@Layout(R.layout.call_activity_coordinator_v2)
public class GenbandCallTabletCoordinatorScreen extends CallTabletCoordinatorScreen<GenbandCallTabletCoordinatorPresenter> {
    @Override
    public Class<GenbandCallTabletCoordinatorPresenter> getPresenterClass() {
        return GenbandCallTabletCoordinatorPresenter.class;
    }

    @Override
    public void onPresenterEvent(PresenterEvent aEvent) {
        super.onPresenterEvent(aEvent);
        // Base event types also pass through here, so the instanceof check prevents a failing
        // cast.
        if (aEvent.getType() instanceof GenbandCallTabletCoordinatorPresenter.Events) {
            GenbandCallTabletCoordinatorPresenter.Events type = (GenbandCallTabletCoordinatorPresenter.Events) aEvent.getType();
            switch (type) {
                case FIRE_TO_CALL_MODE_SCREEN:
                    Bundle data = (Bundle) aEvent.getData();
                    if (data != null) {
                        // Uses request code 8, matching the phone coordinator screen, and passes
                        // the coordinated event's bundle unchanged.
                        showScreenForResult(EScreenList.GENBAND_CALL_MODE_SCREEN, 8, data);
                    }
                    break;
            }
        }
    }
}
