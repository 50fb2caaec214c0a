package com.lanvino.voip.ui.call.presenters;

import com.lanvino.common.controller.phone.CallQuality;
import com.lanvino.voip.R;

/**
 * The label, text colour and icon that show a call's quality on the call screens.
 */
enum CallQualityUiAssets {
    UNKNOWN(CallQuality.Unknown, R.string.tCallQualityUnknown, R.color.call_quality_unknown, R.drawable.ic_call_quality_unknown),
    GOOD(CallQuality.Good, R.string.tCallQualityGood, R.color.call_quality_good, R.drawable.ic_call_quality_good),
    POOR(CallQuality.Poor, R.string.tCallQualityPoor, R.color.call_quality_poor, R.drawable.ic_call_quality_poor);

    private final CallQuality mQuality;
    private final int mLabel;
    private final int mColor;
    private final int mDrawable;

    CallQualityUiAssets(CallQuality quality, int label, int color, int drawable) {
        mQuality = quality;
        mLabel = label;
        mColor = color;
        mDrawable = drawable;
    }

    /** The assets of a quality; a quality with none of its own shows as unknown. */
    static CallQualityUiAssets findAssets(CallQuality quality) {
        for (CallQualityUiAssets assets : values()) {
            if (assets.mQuality == quality) {
                return assets;
            }
        }
        return UNKNOWN;
    }

    int getLabel() { return mLabel; }

    int getColor() { return mColor; }

    int getDrawable() { return mDrawable; }
}
