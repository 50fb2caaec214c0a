package com.lanvino.voip.ui.main.dialer.starcodes

import com.lanvino.common.controller.phone.PhoneController
import com.lanvino.common.modules.BriaGraph

/**
 * The phone controller the star-code list is built against (it tells whether a call is active, so
 * DTMF codes are offered): the graph's one controller, made on first use.
 */
internal fun createPhoneController(): PhoneController = BriaGraph.phoneCtrl
