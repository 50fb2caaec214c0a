/*
 * Shutdown callback that only calls shutdown on the given CallReminders.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.calllog.CallReminders

object CallRemindersShutdown : (CallReminders) -> Unit {
    override fun invoke(reminders: CallReminders) = reminders.shutdown()
}
