/*
 * Starts the app through Launcher and then checks the device-following parts the main service
 * brings up. A connectivity broadcast must reach the network module's observers and its
 * connection-type stream. The IM presence setting must be carried onto a SIP account, and a
 * configuration change must make the contacts API emit the contacts URI. The receivers and the
 * call shortcut exist while the app runs and are gone after the shut-down command. Conditions that
 * depend on work done after a broadcast or a setting change go through GraphTestKit.waitFor with a
 * label and a predicate.
 */
package com.lanvino.common.util

import android.bluetooth.BluetoothClass
import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.provider.ContactsContract
import android.telecom.TelecomManager
import androidx.core.content.pm.ShortcutManagerCompat
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.EAccountType
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.modules.GraphTestKit
import com.lanvino.common.network.INetworkObserver
import com.lanvino.common.network.INetworkObserver.EMobileType
import com.lanvino.common.network.INetworkObserver.ENetworkType
import com.lanvino.common.uiframework.helpers.BriaShortcutManager
import com.lanvino.voip.Launcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.util.ReflectionHelpers
import java.util.concurrent.CopyOnWriteArrayList

/** The parts the main service starts that follow the device, from the app's start to its shutdown. */
@RunWith(RobolectricTestRunner::class)
class DevicePartsJobTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Sends the intent and passes its action, which must not be null because of !!, to
     * GraphTestKit.waitFor with a condition that is true from the start. The assertions after each
     * call count on the receivers having run by the time it returns.
     */
    private fun broadcast(intent: Intent) {
        app.sendBroadcast(intent)
        GraphTestKit.waitFor(intent.action!!) { true }
    }

    @Test
    fun connectivityComingAndGoingReachesTheNetworkModulesObservers() {
        // Each test launches first, so the graph and its registered receivers exist before
        // anything is sent.
        Launcher.launch()
        val told = CopyOnWriteArrayList<String>()
        val observer = object : INetworkObserver {
            override fun onNetworkConnected(conType: ENetworkType, cellType: EMobileType) { told.add("connected $conType") }
            override fun onNetworkDisconnected() { told.add("disconnected") }
        }
        BriaGraph.networkModule.attachWeakObserver(observer)
        // test() subscribes a recorder that keeps every connection type the flowable emits, read
        // back with values().
        val types = BriaGraph.networkModule.connectionTypeFlowable.test()
        // A connected Wi-Fi NetworkInfo built by Robolectric's shadow, carried in the broadcast's
        // EXTRA_NETWORK_INFO.
        val wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)

        broadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, wifi))
        assertEquals(listOf("connected WIFI"), told)
        // EXTRA_NO_CONNECTIVITY set to true, with no network info, must reach observers as a
        // disconnect and make NONE the last type emitted.
        broadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true))
        assertEquals(listOf("connected WIFI", "disconnected"), told)
        assertEquals(ENetworkType.NONE, types.values().last())
        // Detaching keeps this observer from hearing later tests' broadcasts through the shared
        // module.
        BriaGraph.networkModule.detachObserver(observer)
    }

    @Test
    fun switchingImPresenceOffSwitchesItOffOnTheSipAccounts() {
        Launcher.launch()
        val account = GraphTestKit.account(EAccountType.Sip, "ann", GraphTestKit.freshDomain())
        // The account's flag is turned on first, so its change to off can be seen.
        BriaGraph.accounts.updateAccount(account, account.data.transaction.set(EAccountSetting.IsIMPresence, true))
        // Only the global setting changes here; the account's flag must follow it.
        BriaGraph.settings.set(ESetting.ImPresence, false)
        GraphTestKit.waitFor("IM presence off on the account") {
            !BriaGraph.accounts.getAccount(account.identifier).getBool(EAccountSetting.IsIMPresence)
        }
    }

    @Test
    fun aConfigurationChangeHasTheContactsReadAgain() {
        Launcher.launch()
        // Records every value the contacts API's observable emits from now on.
        val changes = BriaGraph.contactsApi.observable.test()
        // A copy of the current configuration is enough; nothing in it has to differ.
        app.onConfigurationChanged(Configuration(app.resources.configuration))
        GraphTestKit.waitFor("the contacts read again") { ContactsContract.Contacts.CONTENT_URI in changes.values() }
    }

    @Test
    fun aWatchIsSeenAndTheShortcutsShownUntilShutdownUnregistersThem() {
        Launcher.launch()
        val actions = listOf(Intent.ACTION_SCREEN_OFF, BluetoothDevice.ACTION_ACL_CONNECTED, ConnectivityManager.CONNECTIVITY_ACTION,
            TelecomManager.ACTION_DEFAULT_DIALER_CHANGED)
        // Keeps those actions that some receiver still registered with the app lists in its intent
        // filter, in list order. The result equals actions while all are registered and is empty
        // once none is.
        fun receiving() = actions.filter { action -> shadowOf(app).registeredReceivers.any { it.intentFilter.hasAction(action) } }
        assertEquals(actions, receiving())
        // The call shortcut must be the first dynamic shortcut while the app runs.
        assertEquals(BriaShortcutManager.ACTION_CALL, ShortcutManagerCompat.getDynamicShortcuts(app).first().id)
        val watch = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55")
        // The device class is set to a wrist watch through a BluetoothClass built by
        // ReflectionHelpers from the class int.
        shadowOf(watch).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass::class.java,
            ReflectionHelpers.ClassParameter.from(Int::class.javaPrimitiveType, BluetoothClass.Device.WEARABLE_WRIST_WATCH)))
        broadcast(Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, watch))
        assertTrue(BriaGraph.smartWatchDetector.isSmartWatchConnected)

        // The service's shut-down command (its notification's exit) tears the graph down.
        app.startService(Intent(app, ControllersService::class.java).setAction(BriaVoipServiceIntent.COMMAND_SHUT_DOWN))
        // startService only queues the command under Robolectric; Launcher.startServices takes it
        // from the queue and calls onStartCommand on the service.
        Launcher.startServices()
        // Shutdown counts as done when none of the four receivers is left registered, and the
        // dynamic shortcuts must then be gone too.
        GraphTestKit.waitFor("the shutdown") { receiving().isEmpty() }
        assertFalse(ShortcutManagerCompat.getDynamicShortcuts(app).any())
    }
}
