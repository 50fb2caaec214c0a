package com.lanvino.common.uiframework.helpers

import android.app.Activity
import android.content.Intent
import com.lanvino.common.uiframework.screens.ICoordinator
import com.lanvino.common.uiframework.screens.ScreenManager

/**
 * Handles the intents that reach an activity's coordinator (see ICoordinator.getIntentHandler).
 */
abstract class AbstractIntentHandler(
    private val mActivity: Activity,
    private val mManager: ScreenManager,
    private val mCoordinator: ICoordinator?
) {

    /**
     * Returns true when the intent was handled; the ScreenManager then marks it as handled.
     */
    abstract fun handle(intent: Intent): Boolean

    fun getActivity(): Activity = mActivity

    fun getManager(): ScreenManager = mManager

    fun getCoordinator(): ICoordinator? = mCoordinator
}
