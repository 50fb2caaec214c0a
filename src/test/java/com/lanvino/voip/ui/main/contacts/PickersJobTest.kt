/*
 * Checks the SMS picker, which is opened from the messages tab's new-conversation button. Before
 * each test the needed permissions are granted and the device gets two contacts: Ada with a mobile
 * number, 5550101, and Bob with a home number, 5550200. smsTab enables SMS and waits for an
 * SMS-capable SIP account to register. It then launches the app and opens the SMS list inside the
 * chat tab. The first test picks a contact and confirms with the Done menu item; the second types
 * a recipient into the chips field.
 */
package com.lanvino.voip.ui.main.contacts

import android.Manifest
import android.app.Activity
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.contacts.local.DeviceContacts
import com.lanvino.common.controller.contacts.local.DeviceContacts.Companion.add
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.AccountTemplate
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.modules.GraphTestKit
import com.lanvino.voip.Launcher
import com.lanvino.voip.R
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Contacts: the pickers hand their choice back to the screen that opened them. The
 * buddy picker of the messages tab is in ChatJobTest, the favorites picker in ContactsJobTest.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp")
class PickersJobTest {

    /**
     * Runs before each test. READ_CONTACTS and WRITE_CONTACTS cover the fake contacts, and
     * RECORD_AUDIO and READ_PHONE_STATE are granted alongside them.
     */
    @Before
    fun deviceWithTwoContacts() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS,
            Manifest.permission.WRITE_CONTACTS, Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE)
        val device = DeviceContacts.install()
        // add takes a first name, a last name and one (phone type, number) pair.
        device.add("Ada", "Lovelace", Phone.TYPE_MOBILE to "5550101")
        device.add("Bob", "Builder", Phone.TYPE_HOME to "5550200")
    }

    private fun smsTab(): Activity {
        // Both the feature flag and the user setting are turned on before the account is created.
        BriaGraph.settings.set(ESetting.FeatureSms, true)
        BriaGraph.settings.set(ESetting.Sms, true)
        val account = BriaGraph.accounts.createAccount(AccountTemplate("t", BriaGraph.settings.accountTemplatesProvider.getGenericTemplate(EAccountType.Sip)).apply {
            set(EAccountSetting.UserName, "picker"); set(EAccountSetting.Domain, GraphTestKit.freshDomain())
            set(EAccountSetting.Enabled, true); set(EAccountSetting.IsSMS, true)
        }).account!!
        // No activity exists yet, so a timeout reports only the description and no screen texts.
        Ui.waitFor("registration") { account.state == ERegistrationState.Registered }
        return Launcher.launch().also {
            // The chat tab is found by its localized content description.
            Ui.described(it, it.getString(R.string.tMainTabChat)).performClick()
            Ui.settle()
            (Ui.text(it, it.getString(R.string.tSMS)).parent as View).performClick()
            Ui.settle()
        }
    }

    @Test
    fun theSmsPickerOpensAConversationWithThePickedNumber() {
        val a = smsTab()
        Ui.shownId(a, R.id.conversation_list_new_fab).performClick()
        // The picker counts as open once Bob's row shows.
        Ui.waitFor("the SMS picker", a) { "Bob Builder" in Ui.texts(a) }
        // Each row names its number's type.
        assertTrue(Ui.texts(a).toString(), Ui.texts(a).containsAll(listOf("Mobile: 5550101", "Home: 5550200")))
        // Done with nothing selected must only warn and stay on the picker.
        Ui.menu(a, R.id.picker_screen_menu_item_done)
        assertTrue(Ui.texts(a).toString(), "Please select a contact." in Ui.texts(a))

        Ui.tap(a, "Bob Builder")
        Ui.menu(a, R.id.picker_screen_menu_item_done)
        Ui.waitFor("the conversation", a) { a.findViewById<View>(R.id.compose_message_text)?.isShown == true }
        // Either the name or the number in the conversation identifies Bob.
        assertTrue(Ui.texts(a).toString(), Ui.texts(a).any { "Bob Builder" in it || "5550200" in it })
    }

    /** Typed text becomes a recipient only when it is a number (spaces and one leading + allowed). */
    @Test
    fun theSmsPickerTakesATypedNumberButNotText() {
        val a = smsTab()
        Ui.shownId(a, R.id.conversation_list_new_fab).performClick()
        Ui.waitFor("the SMS picker", a) { "Bob Builder" in Ui.texts(a) }
        // The field to type into is the first EditText inside the chips view.
        val field = Ui.views(Ui.shownId(a, R.id.picker_screen_chips_view)).filterIsInstance<EditText>().first()
        field.setText("call me")
        // IME_ACTION_DONE submits the typed text the way the keyboard's Done key would.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE)
        Ui.settle()
        assertTrue(Ui.texts(a).toString(), "Please select a contact." in Ui.texts(a))

        field.setText("+1 555 0999")
        field.onEditorAction(EditorInfo.IME_ACTION_DONE)
        Ui.waitFor("the conversation", a) { a.findViewById<View>(R.id.compose_message_text)?.isShown == true }
        // Spaces are stripped before the check, so "+1 555 0999" shown in any spacing still
        // contains 5550999.
        assertTrue(Ui.texts(a).toString(), Ui.texts(a).any { "5550999" in it.replace(" ", "") })
    }
}
