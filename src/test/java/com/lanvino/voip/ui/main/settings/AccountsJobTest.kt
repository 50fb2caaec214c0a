/*
 * Drives the Settings tab's account screens like a user, on a domain of the test's own, and checks
 * the account objects in BriaGraph behind them. The first test adds two SIP accounts from the Sip
 * template, one of them blocked by an address a far phone already holds. It then edits, switches,
 * makes primary and deletes accounts through rows found by their text. The second test calls
 * AccountDetailsPresenter directly to check duplicate refusal. The third moves registration
 * between mobile data, the messaging setting and a Wi-Fi broadcast.
 */
package com.lanvino.voip.ui.main.settings

import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.view.View
import android.widget.EditText
import androidx.appcompat.widget.SwitchCompat
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.modules.GraphTestKit
import com.lanvino.common.sdkwrapper.SipStackManager
import com.lanvino.voip.Launcher
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.contacts.Ui
import com.lanvino.voip.ui.main.settings.accountdetails.AccountDetailsPresenter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkInfo
import com.counterpath.sdk.pb.Account as SdkAccount

/** Accounts added from a template, edited, switched, made primary and deleted with undo. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp")
class AccountsJobTest {

    /**
     * Finds an account by its AccountName setting, the first match or null, so later steps reach
     * an account again after an edit, a delete or an undo.
     */
    private fun account(name: String): Account? =
        BriaGraph.accounts.accounts.firstOrNull { it.getStr(EAccountSetting.AccountName) == name }

    /**
     * Each pair is a view id and its text; every field must be shown, because Ui.shownId looks it
     * up, and Save is tapped once after all are set.
     */
    private fun fill(a: Activity, vararg fields: Pair<Int, String>) {
        for ((id, text) in fields) (Ui.shownId(a, id) as EditText).setText(text)
        Ui.tap(a, "Save")
    }

    /** The row of the account list that shows [text]. */
    private fun row(a: Activity, text: String): View {
        // Climbs from the text's view through its parents until one holds the row's switch, so the
        // row's switch and error views are reached.
        var v: View = Ui.text(a, text)
        while (v.findViewById<View>(R.id.account_item_switch) == null) v = v.parent as View
        return v
    }

    @Test
    fun accountsAreAddedEditedSwitchedMadePrimaryAndDeletedWithUndo() {
        val domain = GraphTestKit.freshDomain()
        // Another phone already holds carol's address on the server.
        SipStackManager(RuntimeEnvironment.getApplication()).createSipAccount("far",
            SdkAccount.AccountSettings().apply { username = "carol"; this.domain = domain }).enable()
        val a = Launcher.launch()
        Ui.described(a, "Settings").performClick()
        Ui.settle()
        Ui.tap(a, "Accounts")

        Ui.shownId(a, R.id.account_list_add_account).performClick()
        Ui.settle()
        Ui.tap(a, "Sip")
        // The user name is left out, so Save is refused with a message and nothing is created.
        fill(a, R.id.account_details_account_name to "Work", R.id.account_details_domain to domain)
        assertTrue(Ui.texts(a).toString(), "Enter a user name." in Ui.texts(a))
        // No account of this domain was made (accounts left by earlier tests may exist).
        assertTrue(BriaGraph.accounts.accounts.none { it.getStr(EAccountSetting.Domain) == domain })
        // The same details form is still open; adding the user name and password lets this Save
        // create Work.
        fill(a, R.id.account_details_user_name to "alice", R.id.account_details_password to "secret")
        Ui.shownId(a, R.id.account_list_add_account).performClick()
        Ui.settle()
        Ui.tap(a, "Sip")
        // The user name carol is the one the far phone already registered, so Home is created but
        // its registration is refused.
        fill(a, R.id.account_details_account_name to "Home", R.id.account_details_user_name to "carol",
            R.id.account_details_domain to domain)
        Ui.waitFor("Work registered", a) { account("Work")?.state == ERegistrationState.Registered }
        // The label carries Home's current state; the wait ends once Home's row shows its error
        // view.
        Ui.waitFor("Home refused (${account("Home")?.state})", a) {
            "Home" in Ui.texts(a) && row(a, "Home").findViewById<View>(R.id.account_item_error).isShown
        }
        assertEquals("secret", account("Work")!!.getStr(EAccountSetting.Password))

        // Home gets a user name of its own and registers.
        Ui.tap(a, "Home")
        // The editor opens with the stored user name.
        assertEquals("carol", (Ui.shownId(a, R.id.account_details_user_name) as EditText).text.toString())
        fill(a, R.id.account_details_user_name to "bob")
        // A new user name lets Home register, and its row's error view is hidden again.
        Ui.waitFor("Home registered", a) { account("Home")?.state == ERegistrationState.Registered }
        Ui.waitFor("the error gone", a) { !row(a, "Home").findViewById<View>(R.id.account_item_error).isShown }

        // Work, the first account added, is primary until Home is set as primary from the
        // long-press popup.
        assertEquals(account("Work"), BriaGraph.accounts.primaryAccount)
        Ui.longTap(a, "Home")
        Ui.popup("Set as primary")
        assertEquals(account("Home"), BriaGraph.accounts.primaryAccount)

        // Turning a row's switch off disables the account and unregisters it; turning it on
        // registers it again.
        row(a, "Work").findViewById<SwitchCompat>(R.id.account_item_switch).performClick()
        Ui.waitFor("Work off", a) { account("Work")?.state == ERegistrationState.Unregistered }
        assertFalse(account("Work")!!.isEnabled)
        row(a, "Work").findViewById<SwitchCompat>(R.id.account_item_switch).performClick()
        Ui.waitFor("Work on again", a) { account("Work")?.state == ERegistrationState.Registered }

        Ui.longTap(a, "Home")
        Ui.popup("Delete account")
        // Deleting removes the account at once; the message offers Undo, which brings the account
        // back registered.
        assertNull(account("Home"))
        assertTrue(Ui.texts(a).toString(), "You deleted the account Home" in Ui.texts(a))
        Ui.tap(a, "Undo")
        Ui.waitFor("Home back and registered", a) {
            account("Home")?.state == ERegistrationState.Registered && "Home" in Ui.texts(a)
        }
    }

    @Test
    fun anAddressTheAppAlreadyHasIsRefused() {
        val domain = GraphTestKit.freshDomain()
        GraphTestKit.account(EAccountType.Sip, "dave", domain)
        val details = AccountDetailsPresenter()
        // The presenter is loaded for a new Sip account; the id -1 names no stored account.
        assertTrue(details.load("create", -1, "Sip"))
        // The user name has spaces around it, yet the save is refused as dave's address, and the
        // refusal comes back as the returned string.
        val error = details.save(mapOf(EAccountSetting.UserName to " dave ", EAccountSetting.Domain to domain))
        assertEquals("An account for dave@$domain already exists", error)
        // The refused save adds no account, so only dave's remains.
        assertEquals(1, BriaGraph.accounts.accounts.size)
    }

    @Test
    fun registrationFollowsMobileDataImPresenceAndTheNetwork() {
        val domain = GraphTestKit.freshDomain()
        val a = Launcher.launch()
        val sip = GraphTestKit.account(EAccountType.Sip, "erin", domain)
        val xmpp = GraphTestKit.account(EAccountType.Xmpp, "erin", domain)
        val both = listOf(sip, xmpp)
        // Both rows show this text while mobile data is refused.
        val refused = a.getString(com.lanvino.common.R.string.tCellDataConnectionIsNotEnabled)
        // Opens the Settings tab and, when a value is given, flips "Calls over mobile data" on the
        // Advanced screen and checks that Allow3gCall holds that value after going back; it ends
        // on the Accounts screen.
        fun accounts(allow3gCall: Boolean? = null) {
            Ui.described(a, "Settings").performClick()
            Ui.settle()
            if (allow3gCall != null) {
                Ui.tap(a, "Advanced")
                Ui.text(a, "Calls over mobile data").performClick()
                a.onBackPressed()
                Ui.settle()
                assertEquals(allow3gCall, BriaGraph.settings.getBool(ESetting.Allow3gCall))
            }
            Ui.tap(a, "Accounts")
        }
        // Robolectric's device is on mobile data.
        accounts()
        Ui.waitFor("both registered", a) { both.all { it.state == ERegistrationState.Registered } }

        a.onBackPressed()
        accounts(allow3gCall = false)
        Ui.waitFor("both refused mobile data", a) {
            // The text counted twice shows the refusal on both rows, not only on one.
            both.all { it.state != ERegistrationState.Registered } && Ui.texts(a).count { refused in it } == 2
        }
        a.onBackPressed()
        accounts(allow3gCall = true)
        Ui.waitFor("both registered again", a) {
            both.all { it.state == ERegistrationState.Registered } && Ui.texts(a).none { refused in it }
        }

        // With messaging off, only the XMPP account is expected to unregister and show the
        // messaging message.
        BriaGraph.settings.set(ESetting.ImPresence, false)
        Ui.waitFor("messaging off", a) { xmpp.state == ERegistrationState.Unregistered && "Messaging is turned off." in Ui.texts(a) }

        // On Wi-Fi the SIP account registers without mobile data.
        BriaGraph.settings.set(ESetting.Allow3gCall, false)
        // Still on mobile data, the SIP account now fails to register.
        Ui.waitFor("SIP refused mobile data", a) { sip.state == ERegistrationState.RegistrationFailed }
        val wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
        // The shadow makes Wi-Fi the active network, and the broadcast then tells the app the
        // connectivity changed, so registration is tried again.
        shadowOf(a.application.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(wifi)
        a.application.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, wifi))
        Ui.waitFor("SIP registered over Wi-Fi", a) { sip.state == ERegistrationState.Registered }
    }
}
