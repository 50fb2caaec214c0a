package com.lanvino.common.ui

import android.content.Context
import android.content.Intent
import com.lanvino.common.modules.ModuleClassFinder

/** Brings the call screen to the front for the call in progress. */
class CallActivityStarter {

    fun start(context: Context) {
        val intent = Intent(context, ModuleClassFinder.getInstance().callActivityClass)
                .setAction(ACTION_ACTIVE_CALL)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        context.startActivity(intent)
    }

    companion object {
        const val ACTION_ACTIVE_CALL = "com.lanvino.voip.action.ACTIVE_CALL"
    }
}
