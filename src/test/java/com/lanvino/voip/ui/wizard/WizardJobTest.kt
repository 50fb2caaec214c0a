package com.lanvino.voip.ui.wizard

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.widget.CheckBox
import android.widget.TextView
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.modules.BriaGraph
import com.lanvino.voip.Launcher
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** A new user's first starts: the wizard's pages from the launcher on, then the main screen. */
@RunWith(RobolectricTestRunner::class)
class WizardJobTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun title(activity: Activity) = activity.findViewById<android.widget.TextView>(R.id.wizard_title).text.toString()

    private fun tap(activity: Activity, button: Int): Activity {
        activity.findViewById<android.view.View>(button).performClick()
        return Launcher.follow(activity, settleMs = 500)
    }

    /** The system's permission dialog for the page's request, answered "allow". */
    private fun allow(activity: Activity, permission: String, requestCode: Int): Activity {
        shadowOf(app).grantPermissions(permission)
        activity.onRequestPermissionsResult(requestCode, arrayOf(permission), intArrayOf(PackageManager.PERMISSION_GRANTED))
        return Launcher.follow(activity, settleMs = 500)
    }

    @Test
    fun newUserGoesThroughTheWizardOnceAndDecliningTheEulaEndsIt() {
        var front = Launcher.launch(newUser = true)
        assertTrue(front is WizardActivity)
        assertEquals(app.getString(R.string.tPhonePermission), title(front))
        front = tap(front, R.id.wizard_button_right)
        // Never asked before, "Show" asks the system (not its settings page).
        assertEquals(101, shadowOf(front).lastRequestedPermission?.requestCode)
        front = allow(front, Manifest.permission.READ_PHONE_STATE, 101)
        assertEquals(app.getString(R.string.tLicenseAgreement), title(front))
        // The agreement shows as text, without markup.
        val eula = front.findViewById<TextView>(R.id.wizard_description).text.toString()
        assertTrue(eula, eula.startsWith("End-user licence agreement") && '<' !in eula)
        // Declining the EULA ends the start: nothing follows the wizard.
        front = tap(front, R.id.wizard_button_left)
        assertTrue(front is WizardActivity && front.isFinishing)
        assertFalse(BriaGraph.settings.getBool(ESetting.EulaAccepted))

        // The next start asks only what is still open, from the EULA on.
        front = Launcher.launch(newUser = true)
        assertEquals(app.getString(R.string.tLicenseAgreement), title(front))
        front = tap(front, R.id.wizard_button_right)
        assertEquals(app.getString(R.string.tBatteryOptimizations), title(front))
        front.findViewById<CheckBox>(R.id.wizard_checkbox).isChecked = true
        front = tap(front, R.id.wizard_button_left)
        assertEquals(app.getString(R.string.tCallHeadsTitle), title(front))
        front = tap(front, R.id.wizard_button_left)
        assertEquals(app.getString(R.string.tMicrophonePermission), title(front))
        // Refused once before: the page explains first, and the explanation reads as written.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true)
        front = tap(front, R.id.wizard_button_right)
        val why = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        val explanation = why.findViewById<TextView>(android.R.id.message)!!.text.toString()
        assertTrue(explanation, explanation.startsWith(app.getString(R.string.tPermissionMicrophone)) && "\${" !in explanation)
        why.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        front = allow(front, Manifest.permission.RECORD_AUDIO, 113)
        assertTrue(front is MainActivity)
        assertTrue(BriaGraph.settings.getBool(ESetting.EulaAccepted))

        // Skipped without "never show again", the call-head page is all the third start shows.
        front = Launcher.launch(newUser = true)
        assertEquals(app.getString(R.string.tCallHeadsTitle), title(front))
        assertTrue(tap(front, R.id.wizard_button_left) is MainActivity)
    }
}
