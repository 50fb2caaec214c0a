package com.lanvino.voip.ui.main.dialer.quickstart

import com.lanvino.common.controller.phone.PhoneController
import com.lanvino.common.sdkwrapper.CallData

/** [PhoneController.activeCall] called as a function, as the quick-start presenter does. */
internal fun PhoneController.getActiveCall(): CallData? = activeCall
