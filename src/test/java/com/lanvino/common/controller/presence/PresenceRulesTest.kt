/*
 * Checks the pure presence rules: calcPresence, which picks the status to show from the saved
 * choice, the phone state and account conditions. It also checks the SDK status mappings and the
 * tag reader for PIDF text. Every calcPresence case goes through calc, which fixes the branded
 * online status to Available and passes the offered statuses, so each test names only the inputs
 * it varies.
 */
package com.lanvino.common.controller.presence

import com.lanvino.common.controller.phone.IPhoneCtrlEvents.EPhoneState
import com.lanvino.common.util.Optional
import com.counterpath.sdk.pb.Presence
import com.counterpath.sdk.pb.Xmpp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class PresenceRulesTest {
    /**
     * These are the statuses a user can pick, passed to every calcPresence call.
     */
    private val offered = listOf(EPresenceStatus.Available, EPresenceStatus.Away, EPresenceStatus.Busy,
            EPresenceStatus.DoNotDisturb, EPresenceStatus.AppearOffline)

    /**
     * The defaults describe the plain case: presence managed by the app, IM presence on,
     * registered, Do Not Disturb possible, phone idle and current status Unknown. saved becomes an
     * Optional, which is empty for null.
     */
    private fun calc(saved: OwnPresence?, phone: EPhoneState = EPhoneState.eIdle, manageByApp: Boolean = true,
                     imPresence: Boolean = true, registered: Boolean = true, canDnd: Boolean = true,
                     current: OwnPresence = OwnPresence(EPresenceStatus.Unknown, "")) =
            calcPresence(manageByApp, EPresenceStatus.Available, offered, current, imPresence, registered, canDnd,
                    phone, Optional.fromNullable(saved))

    @Test
    fun aCallShowsOnThePhoneOnlyWhenTheAppManagesPresenceAndTheUserDoesNotHide() {
        val away = OwnPresence(EPresenceStatus.Away, "lunch")
        // During a call Away becomes OnThePhone but keeps its note, so the note survives the call.
        assertEquals(OwnPresence(EPresenceStatus.OnThePhone, "lunch"), calc(away, EPhoneState.eInCall))
        // When the app does not manage presence, or the phone is idle, the saved choice is shown
        // unchanged.
        assertEquals(away, calc(away, EPhoneState.eInCall, manageByApp = false))
        assertEquals(away, calc(away, EPhoneState.eIdle))
        val dnd = OwnPresence(EPresenceStatus.DoNotDisturb, "")
        // Do Not Disturb is not replaced by OnThePhone, even while the phone is ringing.
        assertEquals(dnd, calc(dnd, EPhoneState.eRinging))
    }

    @Test
    fun withoutPresenceTheUserIsOfflineButKeepsAChosenDoNotDisturbWhileItCanBeHonoured() {
        val dnd = OwnPresence(EPresenceStatus.DoNotDisturb, "x")
        // When unregistered, a saved Do Not Disturb is kept while canDnd holds, and otherwise the
        // result is Offline. With IM presence off, other choices also give Offline.
        assertEquals(dnd, calc(dnd, registered = false))
        assertEquals(EPresenceStatus.Offline, calc(dnd, registered = false, canDnd = false).status)
        assertEquals(EPresenceStatus.Offline, calc(OwnPresence(EPresenceStatus.Away, "n"), imPresence = false).status)
        // When registered but unable to honour Do Not Disturb, the result falls back to the
        // branded online status, Available.
        assertEquals(EPresenceStatus.Available, calc(dnd, canDnd = false).status)
    }

    @Test
    fun withNothingSavedTheCurrentOfferedStatusOrTheBrandedOnlineOneIsUsed() {
        // With nothing saved, a current status from the offered list is kept. Unknown is not
        // offered, so it falls back to Available.
        assertEquals(EPresenceStatus.Busy, calc(null, current = OwnPresence(EPresenceStatus.Busy, "")).status)
        assertEquals(EPresenceStatus.Available, calc(null, current = OwnPresence(EPresenceStatus.Unknown, "")).status)
    }

    @Test
    fun statusesMapToTheSdkCodes() {
        // Several UI statuses share SDK codes. OutToLunch maps to away; AppearOffline maps to not
        // available for SIP and to unavailable for XMPP.
        assertEquals(Presence.PresenceStatus_Away, mapPresenceStatus(EPresenceStatus.OutToLunch))
        assertEquals(Presence.PresenceStatus_NotAvailable, mapPresenceStatus(EPresenceStatus.AppearOffline))
        assertEquals(Xmpp.CannedPresence_ExtendedAway, getXmppSdkCannedPresenceFromUiPresence(EPresenceStatus.OnVacation))
        assertEquals(Xmpp.CannedPresence_Unavailable, getXmppSdkCannedPresenceFromUiPresence(EPresenceStatus.AppearOffline))
    }

    @Test
    fun tagValuesAreFoundUnderAnyPrefixAndDecoded() {
        // A PIDF document from the SDK with an RPID activities element appended, so tags both with
        // and without prefixes are present.
        val pidf = Presence.toPidf("sip:ann@example.com", Presence.PresenceStatus_Available, "in & out") +
                "<rpid:activities><rpid:other>Be right back</rpid:other></rpid:activities>"
        assertEquals("open", findTagValueInXml(pidf, "basic"))
        // The note comes back as plain text, with the ampersand as it was given.
        assertEquals("in & out", findTagValueInXml(pidf, "note"))
        assertEquals("Be right back", findTagValueInXml(pidf, "rpid:other"))
        // A bare tag name matches the tag under any prefix, while a prefixed name matches only
        // that prefix. An absent tag gives null.
        assertEquals("closed", findTagValueInXml("<p:tuple><p:basic>closed</p:basic></p:tuple>", "basic"))
        assertNull(findTagValueInXml(pidf, "rpid:away"))
    }
}
