/*
 * Writes the user's choice to stop seeing the Wi-Fi warning dialog into the app settings.
 */
package com.lanvino.voip.ui.call.presenters;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettings;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.uiframework.presenters.AbstractPresenter;

public class WiFiWarningPresenter extends AbstractPresenter {
    private  ISettings<ESetting> getSettings(){
        // Read through the shared graph on each call rather than kept in a field.
        return BriaGraph.INSTANCE.getSettings();
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * The argument is written negated into the WiFiWarningDialogShow setting.
     */
    public void dontShowDialogAgain(boolean dontShow) {
        getSettings().set(ESetting.WiFiWarningDialogShow, !dontShow);
    }
}
