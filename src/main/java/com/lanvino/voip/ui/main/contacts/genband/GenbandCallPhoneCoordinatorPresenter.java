/*
 * Extends the phone call coordinator presenter so that the request-dialog coordinated event is
 * also re-fired as a FIRE_TO_CALL_MODE_SCREEN presenter event. That event carries the event's
 * bundle, which the matching coordinator screen uses to open the call mode screen.
 */
package com.lanvino.voip.ui.main.contacts.genband;

import android.os.Bundle;

import com.lanvino.common.controller.coordinatedevents.CoordinatedEventType;
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum;
import com.lanvino.voip.ui.call.presenters.CallPhoneCoordinatorPresenter;

public class GenbandCallPhoneCoordinatorPresenter extends CallPhoneCoordinatorPresenter {

    public enum Events implements IPresenterEventTypeEnum {
        FIRE_TO_CALL_MODE_SCREEN
    }

    @Override
    public void onCoordinatedEvent(CoordinatedEventType aEvent, Bundle aData) {
        // Base handling runs first for every event; this switch only adds the one extra case and
        // leaves all other events to the superclass.
        super.onCoordinatedEvent(aEvent, aData);
        switch (aEvent) {
            case GENBAND_REQUEST_DIALOG:
                firePresenterEvent(Events.FIRE_TO_CALL_MODE_SCREEN, aData);
                break;
        }
    }
}
