package com.lanvino.common.uiframework.activities

import android.app.Activity

/**
 * Describes one activity of the app for [Orion], as IScreenEnum describes a screen. Implemented by
 * the activity list enums (e.g. EPhoneActivityList).
 */
interface IActivityEnum {

    fun getActivityClass(): Class<out Activity>
}
