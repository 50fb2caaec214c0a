/*
 * Phone call screen bound to its own presenter and layout. It adds voice mail and push-to-cell
 * image buttons that are clickable, brand-tinted and given a ripple via annotations. On create, it
 * may hide the answer panel's right option when the presenter asks for it.
 */
package com.lanvino.voip.ui.main.contacts.genband;

import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.uiframework.annotations.Clickable;
import com.lanvino.common.uiframework.annotations.InjectView;
import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.common.uiframework.branding.ColorImageViewWithContrastTintWhenClicked;
import com.lanvino.common.uiframework.branding.RippleOnTouchUnbounded;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.call.screens.CallPhoneScreen;

@Layout(R.layout.call_activity_call_screen_v2)
public class GenbandCallPhoneScreen extends CallPhoneScreen<GenbandCallPhonePresenter> {

    @Override
    public Class<GenbandCallPhonePresenter> getPresenterClass() {
        return GenbandCallPhonePresenter.class;
    }

    /**
     * Tinted with ColorCallText normally and given a ColorBrandDefault background and unbounded
     * ripple on touch; clicks go through the base screen's click handling.
     */
    @Clickable
    @InjectView(R.id.call_screen_voice_mail)
    @ColorImageViewWithContrastTintWhenClicked(backgroundOnTouch = ESetting.ColorBrandDefault, normalTint = ESetting.ColorCallText)
    @RippleOnTouchUnbounded(ESetting.ColorBrandDefault)
    public ImageView mVoiceMail;

    @InjectView(R.id.call_screen_voice_push_container)
    private ViewGroup mVoicePushContainer;

    @Clickable
    @InjectView(R.id.call_screen_push_to_cell)
    @ColorImageViewWithContrastTintWhenClicked(backgroundOnTouch = ESetting.ColorBrandDefault, normalTint = ESetting.ColorCallText)
    @RippleOnTouchUnbounded(ESetting.ColorBrandDefault)
    public ImageView mPushToCell;

    @Override
    public void onCreate(Bundle aSavedState) {
        super.onCreate(aSavedState);
        // Only the right option of the answer panel is hidden; the rest of the panel keeps the
        // state the base screen gave it.
        if (getPresenter().shouldHideAnswerButton()) {
            mAnswerPanel.setRightOptionVisible(false);
        }
    }
}
