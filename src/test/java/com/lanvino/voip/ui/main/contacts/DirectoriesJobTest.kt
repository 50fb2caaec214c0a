/*
 * Checks the remote directory tabs of the contacts root against directory servers: an XSI server,
 * an LDAP server, and a SOPI global directory filled through SipGenbandSopiApi. Each test first
 * puts entries on its server. It then sets the feature settings plus an account or server
 * credentials, launches, and opens the Directory tab. searchFor drives the shared search field,
 * retyping the query at intervals until the shown texts satisfy a predicate, because results
 * arrive asynchronously. @After stops both servers.
 */
package com.lanvino.voip.ui.main.contacts

import android.app.Activity
import android.os.Looper
import android.widget.EditText
import com.counterpath.sdk.SipGenbandSopiApi
import com.counterpath.sdk.pb.Genbandsopi
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.AccountTemplate
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.modules.GraphTestKit
import com.lanvino.voip.Launcher
import com.lanvino.voip.R
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import standin.servers.LdapServerStandIn
import standin.servers.XsiServerStandIn
import java.time.Duration

/** Contacts: the directory tabs list what the directory servers hold and search it. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp")
class DirectoriesJobTest {
    /**
     * Both servers are created with the test object, and stop closes them after each test whether
     * it used them or not.
     */
    private val xsi = XsiServerStandIn()
    private val ldap = LdapServerStandIn()

    @After
    fun stop() {
        xsi.stop()
        ldap.stop()
    }

    /** The Directory tab of the contacts root, reached from the start. */
    private fun directoryTab(): Activity = Launcher.launch().also {
        Ui.described(it, "Contacts").performClick()
        Ui.settle()
        Ui.described(it, "Directory").performClick()
        Ui.settle()
    }

    /**
     * Types [text] into the contacts search until the list shows what [found] expects (a data
     * change may refilter with an earlier query; a remote tab searches after a pause in typing).
     */
    private fun searchFor(a: Activity, text: String, found: (List<String>) -> Boolean) {
        // Opens the search only if no field is shown yet, so later searches reuse the field that
        // is already open.
        if (Ui.views(a.window.decorView).none { it is EditText && it.isShown }) Ui.shownId(a, R.id.contact_root_search).performClick()
        val field = Ui.views(a.window.decorView).filterIsInstance<EditText>().first { it.isShown }
        var polls = 0
        // polls++ % 50 == 0 holds on polls 0, 50, 100 and so on, so the text is set again
        // periodically rather than on every poll. After each set, the main looper is idled for 600
        // ms so that a search waiting on a pause in typing can run. Both calls return Unit, so "==
        // Unit" only chains them, and "&& false" keeps the wait going.
        Ui.waitFor("search for $text", a) {
            found(Ui.texts(a)) || (polls++ % 50 == 0 && field.setText(text) == Unit &&
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600)) == Unit && false)
        }
    }

    /** BroadWorks on, with the XSI user [user] of the primary account (the user's settings). */
    private fun broadWorksUser(user: String) {
        // The XSI server keeps the user with the same password that the account below sends.
        xsi.keep(user, "xsi-secret")
        BriaGraph.settings.set(ESetting.FeatureBroadWorks, true)
        BriaGraph.settings.set(ESetting.BroadWorksEnabled, true)
        // BroadWorks is bought; only a test buys it (the brand's auto-buy). The store stays unpaid.
        BriaGraph.settings.set(ESetting.FeatureAutoBuyBW, true)
        BriaGraph.settings.set(ESetting.BroadWorksXsiServer, xsi.url)
        // The account's user name and domain are split from user at '@', e.g. "dee" and the fresh
        // domain.
        BriaGraph.accounts.createAccount(AccountTemplate("t", BriaGraph.settings.accountTemplatesProvider.getGenericTemplate(EAccountType.Sip)).apply {
            set(EAccountSetting.UserName, user.substringBefore('@')); set(EAccountSetting.Domain, user.substringAfter('@'))
            set(EAccountSetting.Enabled, true); set(EAccountSetting.BwUserName, user); set(EAccountSetting.BwPassword, "xsi-secret")
        })
    }

    /** The server answers the directory a page (100 entries) at a time: every page is read. */
    @Test
    fun theBroadWorksDirectoryListsEveryPageOfTheServersEntriesAndSearchesThem() {
        val user = "dee@" + GraphTestKit.freshDomain()
        broadWorksUser(user)
        xsi.keepInDirectory(user, "userId" to "ann", "firstName" to "Ann", "lastName" to "Archer", "number" to "5550111")
        xsi.keepInDirectory(user, "userId" to "bo", "firstName" to "Bo", "lastName" to "Baker", "number" to "5550122")
        // 230 more entries make 232 in all, read as pages of 100, 100 and 32.
        for (i in 1..230) xsi.keepInDirectory(user, "userId" to "u$i", "firstName" to "Member", "lastName" to "No$i")
        val a = directoryTab()
        Ui.waitFor("the directory", a) { Ui.texts(a).containsAll(listOf("Ann", "Archer", "Bo", "Baker")) }

        searchFor(a, "bak") { "Baker" in it && "Archer" !in it }
        // No23 lacks the query and must be filtered out. No230 was added last, so finding it shows
        // that the final page was read.
        searchFor(a, "no230") { "No230" in it && "No23" !in it }
        // No101 is the 103rd entry, so it sits on the second page.
        searchFor(a, "no101") { "No101" in it }
        searchFor(a, "zed") { "No results" in it && "Baker" !in it }
    }

    @Test
    fun theLdapDirectoryFindsItsPeopleByNameAndSaysWhenItCannot() {
        ldap.keep("Ann", "Archer", "5550111", "5550911", "ann@standin.test")
        ldap.keep("Bo", "Baker", "5550122", "5550922", "bo@standin.test")
        BriaGraph.settings.set(ESetting.FeatureLdap, true)
        BriaGraph.settings.set(ESetting.LdapEnabled, true)
        // The server URL, base DN and bind DN are correct, but the password carries a prefix, so
        // the first bind is refused.
        mapOf(ESetting.LdapServer to ldap.url, ESetting.LdapRootDN to ldap.baseDn, ESetting.LdapUserName to ldap.bindDn,
            ESetting.LdapPassword to "not-" + ldap.password).forEach { (setting, value) -> BriaGraph.settings.set(setting, value) }
        val a = directoryTab()
        // A wrong bind password: the server refuses the connection.
        searchFor(a, "ann") { a.getString(R.string.tLdapConnectionError) in it }

        // The corrected password takes effect on the next search without a relaunch.
        BriaGraph.settings.set(ESetting.LdapPassword, ldap.password)
        searchFor(a, "bak") { "Baker" in it && "Archer" !in it }
        searchFor(a, "ann") { "Archer" in it && "Baker" !in it }
        searchFor(a, "zed") { "No results" in it && "Archer" !in it }
    }

    @Test
    fun theGenbandDirectoryFindsTheServersEntries() {
        val domain = GraphTestKit.freshDomain()
        // The same SOPI address receives the global directory entries and is set on the account,
        // which ties the tab to those entries.
        val sopi = "http://sopi.$domain/sopi"
        for ((first, last) in listOf("Gail" to "Green", "Gus" to "Gray", "Hal" to "Hunt")) {
            SipGenbandSopiApi.putInGlobalDirectory(sopi, Genbandsopi.AddressBookEntry().apply {
                // Each entry's primary contact is its lower-case first name at the domain.
                firstName = first; lastName = last; nickName = first.lowercase(); primaryContact = "${first.lowercase()}@$domain"
            })
        }
        BriaGraph.settings.set(ESetting.FeatureGenband, true)
        val a = Launcher.launch()
        Ui.described(a, "Contacts").performClick()
        Ui.settle()
        // The directory tab shows once the user's SIP account is registered.
        BriaGraph.accounts.createAccount(AccountTemplate("t", BriaGraph.settings.accountTemplatesProvider.getGenericTemplate(EAccountType.Sip)).apply {
            set(EAccountSetting.UserName, "gena"); set(EAccountSetting.Domain, domain); set(EAccountSetting.Enabled, true)
            set(EAccountSetting.GenbandAccEnablePersonalAddressBook, true); set(EAccountSetting.GenbandAccSopiServer, sopi)
        })
        // The Directory tab can be missing until registration finishes, so the click is retried
        // while Ui.described throws.
        Ui.waitFor("the directory tab", a) { runCatching { Ui.described(a, "Directory").performClick() }.isSuccess }

        // A one-letter query already filters: the two names starting with "G" match, and Hal does
        // not.
        searchFor(a, "g") { it.containsAll(listOf("Green", "Gray")) && "Hunt" !in it }
        searchFor(a, "gai") { "Green" in it && "Gray" !in it }
        searchFor(a, "nobody") { "No results" in it && "Green" !in it }
    }
}
