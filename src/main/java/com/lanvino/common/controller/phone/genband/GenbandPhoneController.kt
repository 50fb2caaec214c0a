package com.lanvino.common.controller.phone.genband

import android.Manifest
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioManager
import android.net.Uri

import com.lanvino.common.R
import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.controller.accounts.core.registration.ERegistrationState
import com.lanvino.common.controller.phone.PhoneController
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.util.DeviceFeatures
import com.lanvino.common.util.Log
import com.lanvino.common.util.device.Device

/**
 * The phone controller for Genband servers (chosen when FeatureGenband is on). Besides VoIP calls
 * it places calls in the account's other call modes: circuit switched (through the device's own
 * phone), single stage dialing (a mobile call the network anchors) and click to call (the server
 * rings this phone back), and it offers call backs and prefix calls in the calling mode the
 * account sets for the current network.
 */
class GenbandPhoneController(
    application: Application,
    deviceFeatures: DeviceFeatures,
    audioManager: AudioManager,
    device: Device,
) : PhoneController(application, deviceFeatures, audioManager, device) {

    /** Call backs use the server's click-to-call service, when the registered primary account allows it. */
    override fun isCallbackEnabled(): Boolean {
        val account = accounts.primaryAccount ?: return false
        return account.state == ERegistrationState.Registered && account.getBool(EAccountSetting.GenbandAccEnableClickToCall)
    }

    override fun callBack(number: String?): Boolean {
        if (!isCallbackEnabled()) return super.callBack(number)
        return call7Params(number, accounts.primaryAccount?.nickname, null, false, false, false, CALL_MODE_CTC)
    }

    /** A prefix call goes out in the calling mode the account sets for mobile data. */
    override fun prefixCall(number: String, account: Account?, displayName: String?): Boolean {
        val caller = account ?: accounts.primaryAccount
        return call7Params(number, caller?.nickname, displayName, false, false, false, callingModeOf(caller))
    }

    override fun prefixCall(number: String, nickname: String?, displayName: String?): Boolean =
        prefixCall(number, if (nickname.isNullOrEmpty()) null else accounts.getAccountByNickname(nickname), displayName)

    override fun call7Params(name: String?, nickName: String?, displayName: String?, offerVideo: Boolean,
                             forGrab: Boolean, prefixCall: Boolean, callMode: Int): Boolean {
        return when (callMode) {
            CALL_MODE_CS, CALL_MODE_SSD -> {
                genbandSpecificCallCode = callMode
                callOverMobileNetwork(name)
            }
            CALL_MODE_CTC -> {
                // The server rings this phone, then the callee: the caller is asked to wait.
                val placed = super.call7Params(name, nickName, displayName, false, false, false, CALL_MODE_VOIP)
                genbandSpecificCallCode = callMode
                placed
            }
            // A prefix call reaching VoIP mode is a plain VoIP call: the mode replaces the prefix.
            else -> super.call7Params(name, nickName, displayName, offerVideo, forGrab, false, callMode)
        }
    }

    private fun callingModeOf(account: Account?): Int {
        val mode = account?.getInt(EAccountSetting.GenbandMobileDataCallingMode) ?: 0
        return if (mode > 0) mode else CALL_MODE_VOIP
    }

    /** Hands [number] to the device's phone: called at once with the call permission, else dialled for the user. */
    private fun callOverMobileNetwork(number: String?): Boolean {
        if (number.isNullOrBlank()) {
            fail(R.string.tPhoneCtrlNoNumber)
            return false
        }
        val allowed = application.checkSelfPermission(Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED
        val intent = Intent(if (allowed) Intent.ACTION_CALL else Intent.ACTION_DIAL, Uri.fromParts("tel", number.trim(), null))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        return try {
            application.startActivity(intent)
            true
        } catch (e: RuntimeException) {
            Log.w(TAG, "No phone app for the mobile call: $e")
            fail(R.string.tPhoneCtrlCallFailed)
            false
        }
    }

    companion object {
        private const val TAG = "GenbandPhoneController"
    }
}
