package com.lanvino.common.customelements.internal.views.buttons;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An image button with an on/off state (mute, hold, video on/off). The state is shown through the
 * activated drawable state, so a state-list drawable with state_activated draws the "on" look. The
 * view does not flip itself when clicked: its owner sets the state.
 */
public class TwoStateImageView extends AppCompatImageView {

    private boolean mActive;

    public TwoStateImageView(Context context) {
        this(context, null);
    }

    public TwoStateImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mActive = isActivated();
    }

    public boolean isActive() {
        return mActive;
    }

    public void setActive(boolean active) {
        if (mActive == active) {
            return;
        }
        mActive = active;
        setActivated(active);
        refreshDrawableState();
    }
}
