/*
 * Cleanup callback that calls destroy on the BillingCtrl passed to it.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.billing.BillingCtrl

val BillingCtrlDestroy: (BillingCtrl) -> Unit = { it.destroy() }
