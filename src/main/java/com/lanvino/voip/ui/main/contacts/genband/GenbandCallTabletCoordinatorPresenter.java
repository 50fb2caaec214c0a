/*
 * Tablet call coordinator presenter with three additions. It re-fires the request-dialog
 * coordinated event as FIRE_TO_CALL_MODE_SCREEN with the event's bundle. It adjusts the
 * incoming-call answer button based on the primary account's CCCD check. It also disables transfer
 * when the primary account's transfer-disable setting is on. Account lookups go through the
 * BriaGraph accounts singleton on each call.
 */
package com.lanvino.voip.ui.main.contacts.genband;

import android.os.Bundle;
import android.view.View;

import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.accounts.core.IAccounts;
import com.lanvino.common.controller.coordinatedevents.CoordinatedEventType;
import com.lanvino.common.controller.phone.callsapi.CallInfo;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum;
import com.lanvino.common.util.genband.FriendUtils;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.call.helpers.ViewProperties;
import com.lanvino.voip.ui.call.presenters.CallTabletCoordinatorPresenter;

public class GenbandCallTabletCoordinatorPresenter extends CallTabletCoordinatorPresenter {

    public enum Events implements IPresenterEventTypeEnum {
        FIRE_TO_CALL_MODE_SCREEN
    }

    private IAccounts getAccounts() {
        return BriaGraph.INSTANCE.getAccounts();
    }

    @Override
    public void updateViewProperties(int aId) {
        super.updateViewProperties(aId);

        // Base properties are computed first by super.updateViewProperties, then only the incoming
        // popup answer button is overridden.
        ViewProperties viewProperties = getViewProperties(aId);
        CallInfo call = getIncomingCall();

        if (aId == R.id.call_screen_incoming_popup_answer) {
            Account account = getAccounts().getPrimaryAccount();
            // INVISIBLE keeps the button's layout space. For example, with an incoming call and
            // the CCCD check true, the button is hidden and disabled; with no call, visibility is
            // left as the base set it, and the button is disabled.
            if (call != null && FriendUtils.isCCCDEnabledForAccount(account, getContext())) {
                viewProperties.setVisibility(View.INVISIBLE);
            }
            // Enabled only when there is an incoming call and the CCCD check is false.
            viewProperties.setEnabled(call !=null && !FriendUtils.isCCCDEnabledForAccount(account, getContext()));
        }
    }

    @Override
    public void onCoordinatedEvent(CoordinatedEventType aEvent, Bundle aData) {
        // Superclass handling runs for every event before the extra case.
        super.onCoordinatedEvent(aEvent, aData);
        switch (aEvent) {
            case GENBAND_REQUEST_DIALOG:
                firePresenterEvent(Events.FIRE_TO_CALL_MODE_SCREEN, aData);
                break;
        }
    }

    @Override
    public boolean isTransferDisabled() {
        // Transfer is disabled if the base rule says so or the primary account's
        // GenbandAccDisableCallTransfer setting is true.
        return super.isTransferDisabled() || getPrimaryAccount().getBool(EAccountSetting.GenbandAccDisableCallTransfer);
    }

    public Account getPrimaryAccount() {
        return getAccounts().getPrimaryAccount();
    }

}
