package com.lanvino.common.uiframework.presenters;

import android.content.Context;
import android.content.res.Resources;

/**
 * The application context and resources a presenter reads its texts and services from. Declared
 * in Java so that Kotlin presenters may read them either as properties (context, resources) or
 * through the getters (getContext(), getResources()), as the screens and presenters do.
 */
public interface IPresenterContext {
    Context getContext();

    Resources getResources();
}
