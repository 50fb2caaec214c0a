package com.lanvino.common.uiframework.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle

/**
 * Turns an [IActivityEnum] into the explicit intent that opens that activity.
 */
class ActivityResolver {

    /**
     * The intent brings an already running instance of the activity to the front (clearing the
     * activities above it) instead of stacking a second one. [action] and [data] travel with it.
     */
    fun intentFor(context: Context, target: IActivityEnum, action: String?, data: Bundle?): Intent =
        Intent(context, target.getActivityClass()).apply {
            if (action != null) {
                setAction(action)
            }
            if (data != null) {
                putExtras(data)
            }
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        }
}
