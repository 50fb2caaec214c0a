package com.lanvino.common.uiframework.presenters;

import android.content.Context;
import android.content.res.Resources;

/**
 * The application context and resources a presenter reads its texts and services from, and the
 * colour of its screen's toolbar. Declared in Java so that Kotlin code may read them either as
 * properties (context, resources, toolbarColor) or through the getters (getContext(),
 * getResources(), getToolbarColor()), as the screens and presenters do.
 */
public interface IPresenterContext {
    Context getContext();

    Resources getResources();

    /** The colour (as a branding colour string) of the screen's toolbar. */
    String getToolbarColor();
}
