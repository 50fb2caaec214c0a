package com.lanvino.common.uiframework.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.lanvino.common.controller.phone.IPhoneCtrlState
import com.lanvino.common.controller.provisioning.core.IProvisioning
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader

/**
 * Turns an [IActivityEnum] into the explicit intent that opens that activity.
 *
 * The graph hands it the settings and the provisioning log-in as well; only the phone is read
 * here (a call in progress keeps the activities above the target).
 */
class ActivityResolver(
    @Suppress("unused") private val settings: ISettingsReader<ESetting>,
    @Suppress("unused") private val provisioning: IProvisioning,
    private val phoneCtrl: IPhoneCtrlState
) {

    /**
     * The intent brings an already running instance of the activity to the front instead of
     * stacking a second one. Without a call it clears the activities above it; during a call it
     * only moves the target to the front, so the call's own screens are not finished.
     * [action] and [data] travel with it.
     */
    fun intentFor(context: Context, target: IActivityEnum, action: String?, data: Bundle?): Intent =
        Intent(context, target.getActivityClass()).apply {
            if (action != null) {
                setAction(action)
            }
            if (data != null) {
                putExtras(data)
            }
            if (phoneCtrl.callCount > 0) {
                addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            } else {
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            }
        }
}
