package com.lanvino.voip.ui.main.misc

import android.app.Activity
import com.lanvino.common.uiframework.activities.IActivityEnum
import com.lanvino.voip.ui.login.LoginActivity
import com.lanvino.voip.ui.main.MainActivity

/**
 * The activities [com.lanvino.common.uiframework.activities.Orion] moves between: the main
 * activity and the login activity.
 */
enum class EPhoneActivityList(private val activityClass: Class<out Activity>) : IActivityEnum {
    MAIN(MainActivity::class.java),
    LOGIN(LoginActivity::class.java);

    override fun getActivityClass(): Class<out Activity> = activityClass
}
