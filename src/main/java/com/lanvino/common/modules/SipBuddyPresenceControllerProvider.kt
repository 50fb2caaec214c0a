/*
 * Assembles a SipBuddyPresenceController from BriaGraph's settings, buddy accounts, accounts,
 * own-presence manager, license controller, general-purpose executor and contacts database. It
 * also gets a SipBuddyPresenceStringResolver, which turns resource ids into text through
 * BriaGraph. The controller goes to registerForShutdown with SipBuddyPresenceControllerDestroyer,
 * and that call's result is returned.
 */
package com.lanvino.common.modules

import com.lanvino.common.controller.license.ILicenseCtrlActions
import com.lanvino.common.controller.presence.SipBuddyPresenceController

object SipBuddyPresenceControllerProvider : () -> SipBuddyPresenceController {
    override fun invoke(): SipBuddyPresenceController {
        // Each call builds and registers a new controller; the cast throws ClassCastException if
        // licenseController is not an ILicenseCtrlActions.
        return BriaGraph.registerForShutdown(
            SipBuddyPresenceController(
                SipBuddyPresenceStringResolver(BriaGraph),
                BriaGraph.settings,
                BriaGraph.sipBuddyAccounts,
                BriaGraph.accounts,
                BriaGraph.ownPresenceManager,
                BriaGraph.licenseController as ILicenseCtrlActions,
                BriaGraph.generalPurposeExecutor,
                BriaGraph.contactsDB
            ),
            SipBuddyPresenceControllerDestroyer
        )
    }
}
