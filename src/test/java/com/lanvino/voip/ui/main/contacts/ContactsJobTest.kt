/*
 * Runs the contacts screens end to end under Robolectric, against a device contacts provider that
 * the @Before step fills with two people holding three numbers between them. contactsTab launches,
 * opens the Contacts tab and waits for the list. The tests then list and search, add, edit and
 * call a contact, toggle a favorite, and use the favorites picker. Checks read both the shown
 * texts and the provider rows, through DeviceContacts.values. After each test, @After hangs up
 * every call that phoneCtrl still lists.
 */
package com.lanvino.voip.ui.main.contacts

import android.Manifest
import android.app.Activity
import android.provider.ContactsContract.CommonDataKinds.Email
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.CommonDataKinds.StructuredName
import android.widget.EditText
import android.widget.TextView
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.contacts.local.DeviceContacts
import com.lanvino.common.controller.contacts.local.DeviceContacts.Companion.add
import com.lanvino.common.controller.contacts.local.DeviceContacts.Companion.values
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.modules.GraphTestKit
import com.lanvino.voip.Launcher
import com.lanvino.voip.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** Contacts: from the launcher, through the Contacts tab of the main screen. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp")
class ContactsJobTest {

    private lateinit var device: DeviceContacts

    @Before
    fun deviceWithTwoContacts() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS,
            Manifest.permission.WRITE_CONTACTS, Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE)
        device = DeviceContacts.install()
        // Two numbers sharing the prefix 555010, which the number search depends on.
        device.add("Ada", "Lovelace", Phone.TYPE_MOBILE to "5550101", Phone.TYPE_WORK to "5550102")
        device.add("Bob", "Builder", Phone.TYPE_HOME to "5550200")
    }

    @After
    fun endCalls() = BriaGraph.phoneCtrl.callListCopy.forEach { BriaGraph.phoneCtrl.callsApi.hangup(it.callId) }

    private fun contactsTab(): Activity = Launcher.launch().also {
        Ui.described(it, "Contacts").performClick()
        // Should the list have been asked for before the permission counted, its Grant button asks again.
        Ui.waitFor("the contact list", it) { "Ada Lovelace" in Ui.texts(it) || ("Grant" in Ui.texts(it) && Ui.tap(it, "Grant") && false) }
    }

    @Test
    fun contactsAreListedAndSearchedAndTheDirectoryTabFollowsItsSetting() {
        BriaGraph.settings.set(ESetting.FeatureLdap, true)
        BriaGraph.settings.set(ESetting.LdapEnabled, true)
        val a = contactsTab()
        // The message argument prints every shown text if the check fails.
        assertTrue(Ui.texts(a).toString(), Ui.texts(a).containsAll(listOf("Contacts", "Directory", "Favorites", "Ada Lovelace", "Bob Builder")))
        // Turning the directory off takes its tab away at once.
        BriaGraph.settings.set(ESetting.LdapEnabled, false)
        // The directory tab needs both FeatureLdap and LdapEnabled. Turning the second off removes
        // the tab without a relaunch.
        Ui.waitFor("the directory tab gone", a) { "Directory" !in Ui.texts(a) }

        Ui.shownId(a, R.id.contact_root_search).performClick()
        // The search field is taken as the first shown EditText once the search button has opened
        // it.
        val search = Ui.views(a.window.decorView).filterIsInstance<EditText>().first { it.isShown }
        search.setText("Bo")
        // Waiting for the non-matching name to disappear before checking the match shows that the
        // filter was applied.
        Ui.waitFor("the name match", a) { "Ada Lovelace" !in Ui.texts(a) }
        assertTrue("Bob Builder" in Ui.texts(a))
        // A number matches too, on each contact that has it.
        search.setText("555010")
        // 555010 matches both of the first contact's numbers (5550101 and 5550102) but not
        // 5550200, so the second contact drops out. Joining the texts lets a number that sits
        // inside a longer text match.
        Ui.waitFor("the number matches", a) { "5550102" in Ui.texts(a).joinToString() }
        assertFalse("Bob Builder" in Ui.texts(a))
    }

    @Test
    fun aContactIsAddedEditedViewedAndCalled() {
        val a = contactsTab()
        // The SIP account is created after launch and must register before the call at the end can
        // be placed.
        val account = GraphTestKit.account(EAccountType.Sip, "contactjob", GraphTestKit.freshDomain())
        Ui.waitFor("registration") { account.state == ERegistrationState.Registered }

        Ui.shownId(a, R.id.contact_tab_screen_add_button).performClick()
        Ui.settle()
        // Saving without a name is refused.
        Ui.menu(a, R.id.mi_edit_save)
        assertEquals("Please enter a name.", ShadowToast.getTextOfLatestToast())

        a.findViewById<EditText>(R.id.contact_edit_p_name).setText("Cy")
        a.findViewById<EditText>(R.id.contact_edit_p_last_name).setText("Cole")
        a.findViewById<EditText>(R.id.contact_edit_p_email).setText("cy@example.test")
        Ui.shownId(a, R.id.contact_edit_p_phone_add).performClick()
        Ui.settle()
        Ui.shownId(a, R.id.contacts_edit_item_etNumber).let { (it as EditText).setText("5550333") }
        Ui.shownId(a, R.id.contacts_edit_item_bPhoneType).performClick()
        // Picks the work type from the phone type popup; the data2 column checked below records
        // it.
        Ui.popup("Work")
        Ui.menu(a, R.id.mi_edit_save)
        Ui.waitFor("the saved contact shown", a) { "Add contact" !in Ui.texts(a) && "5550333" in Ui.texts(a) }

        // data3 of a structured-name row is the family name column. last() takes the newest row,
        // which follows the rows of the two existing contacts.
        assertEquals("Cole", device.values(StructuredName.CONTENT_ITEM_TYPE, "data3").last())
        assertEquals("5550333", device.values(Phone.CONTENT_ITEM_TYPE).last())
        // The type column is compared as text, so TYPE_WORK is converted to a string first.
        assertEquals(Phone.TYPE_WORK.toString(), device.values(Phone.CONTENT_ITEM_TYPE, "data2").last())
        assertEquals(listOf("cy@example.test"), device.values(Email.CONTENT_ITEM_TYPE))
        assertTrue(Ui.texts(a).toString(), Ui.texts(a).containsAll(listOf("Work", "cy@example.test")))

        Ui.menu(a, R.id.miContactDetailsEdit)
        a.findViewById<EditText>(R.id.contact_edit_p_last_name).setText("Colby")
        Ui.menu(a, R.id.mi_edit_save)
        // After the edit, "Colby" appears only inside a longer shown text, so no text may equal it
        // while some text contains it.
        Ui.waitFor("the edited name shown", a) { "Colby" !in Ui.texts(a) && Ui.texts(a).any { "Colby" in it } }
        assertEquals("Colby", device.values(StructuredName.CONTENT_ITEM_TYPE, "data3").last())

        // The display screen's number offers its actions; Call places it through the registered account.
        Ui.waitFor("the number shown again", a) { "5550333" in Ui.texts(a) }
        Ui.tap(a, "5550333")
        // Tapping the number opens its actions, and the Call entry is labelled with the number.
        Ui.tap(a, "Call 5550333")
        Ui.waitFor("the call", a) { BriaGraph.phoneCtrl.callCount == 1 }
        // The check uses contains rather than equals, since the remote address may carry more than
        // the dialled digits.
        assertTrue(BriaGraph.phoneCtrl.callListCopy[0].remoteAddress.contains("5550333"))
    }

    @Test
    fun aFavoriteIsAddedFromTheListAndItsRemovalUndone() {
        val a = contactsTab()
        Ui.longTap(a, "Ada Lovelace")
        Ui.popup("Add to favorites")
        Ui.described(a, "Favorites").performClick()
        Ui.waitFor("the favorite", a) { "Ada Lovelace" in Ui.texts(a) }

        Ui.longTap(a, "Ada Lovelace")
        Ui.popup("Remove from favorites")
        Ui.waitFor("the removal", a) { "Ada Lovelace" !in Ui.texts(a) }
        // The removal shows a message naming the contact, and that message offers Undo.
        assertTrue("Ada Lovelace removed from favorites" in Ui.texts(a))
        Ui.tap(a, "Undo")
        Ui.waitFor("the favorite back", a) { "Ada Lovelace" in Ui.texts(a) }
        // After Undo, the current owner has exactly one favorite, not a duplicate.
        assertEquals(1, BriaGraph.favoritesApi.getAllFavoritesByCurrentOwner().size)
    }

    @Test
    fun theFavoritesPickerHandsTheChosenContactToTheFavoritesTab() {
        val a = contactsTab()
        Ui.described(a, "Favorites").performClick()
        Ui.settle()
        Ui.shownId(a, R.id.favorite_list_add_button).performClick()
        Ui.waitFor("the picker", a) { "Add favorites" in Ui.texts(a) && "Bob" in Ui.texts(a) }
        // Done with nothing chosen asks for a choice.
        Ui.menu(a, R.id.picker_screen_menu_item_done)
        // Done with no choice keeps the picker open and shows a prompt.
        assertTrue("Please select a contact." in Ui.texts(a))

        Ui.tap(a, "Bob")
        Ui.menu(a, R.id.picker_screen_menu_item_done)
        Ui.waitFor("the favorites tab with the choice", a) { "Add favorites" !in Ui.texts(a) && "Bob Builder" in Ui.texts(a) }
        // Only the chosen contact is added; the other contact stays out of favorites.
        assertFalse("Ada Lovelace" in Ui.texts(a))
    }
}
