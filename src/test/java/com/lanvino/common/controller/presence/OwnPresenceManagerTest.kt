/*
 * Sets the user's presence through OwnPresenceManager with one registered XMPP account, then
 * checks that the account publishes it, the manager reports it, and the repository holds it from
 * settings.
 */
package com.lanvino.common.controller.presence

import com.counterpath.sdk.pb.Xmpp
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.modules.GraphTestKit
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The user's own presence, chosen through the app's OwnPresenceManager, kept and published on the XMPP account. */
@RunWith(RobolectricTestRunner::class)
class OwnPresenceManagerTest {

    @Test
    fun chosenPresenceIsSavedAndPublishedWithItsNote() {
        val manager = BriaGraph.ownPresenceManager
        val ann = GraphTestKit.account(EAccountType.Xmpp, "ann", GraphTestKit.freshDomain())
        // The test waits for registration before choosing a presence to publish.
        GraphTestKit.waitFor("registered") { ann.state == ERegistrationState.Registered }

        manager.updateAndSavePresence(OwnPresence(EPresenceStatus.Away, "at lunch"))
        // Away maps to the SDK's CannedPresence_Away. Waiting for it shows publishing has happened
        // before the note is read.
        GraphTestKit.waitFor("published") { ann.sdkXmppAccount!!.cannedPresence == Xmpp.CannedPresence_Away }

        assertEquals("at lunch", ann.sdkXmppAccount!!.presenceNote)
        assertEquals(EPresenceStatus.Away, manager.getPresence().status)
        // The choice is saved as well, since the repository's value from settings shows Away.
        assertEquals(EPresenceStatus.Away, BriaGraph.ownPresenceRepository.presenceFromSettings.value.status)
    }
}
