/*
 * Builds a non-cancelable AlertDialog that explains why permissions are needed, reading its inputs
 * from a Bundle keyed by the public constants. The title joins the app name, a "wants to" phrase
 * and readable permission names from getFromDictionary. The message joins the caller's text with
 * two fixed strings. The OK and Cancel listeners receive the same permission data, the activity
 * and the request code, and only OK also gets the permissions to request.
 * sendAnalyticsForExplanationDialog reports the user's choice as a separate event.
 */
package com.lanvino.common.permission

import android.Manifest
import android.app.Dialog
import android.content.Context
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import com.lanvino.common.R
import com.lanvino.common.analytics.Analytics
import com.lanvino.common.ui.CreateDialogThreadCheck
import com.lanvino.common.uiframework.activities.AbstractActivity
import com.lanvino.common.util.CrashInDebug

object PermissionExplanationDialogBuilder {

	const val PERMISSIONS_TO_EXPLAIN: String = "PERMISSIONS_TO_EXPLAIN"
	const val PERMISSIONS_TO_REQUEST: String = "PERMISSIONS_TO_REQUEST"
	const val REQUEST_CODE: String = "REQUEST_CODE"
	const val MESSAGE: String = "MESSAGE"

	private const val TAG = "PermissionExplanationDialogBuilder"

	/**
	 * Builds explanation dialog with specified parameters.
	 *
	 * @param bundle Bundle with required data for dialog build.
	 *
	 * @see PERMISSIONS_TO_EXPLAIN
	 * @see PERMISSIONS_TO_REQUEST
	 * @see REQUEST_CODE
	 * @see MESSAGE
	 */
	fun build(activity: AbstractActivity, bundle: Bundle): Dialog? {

		// A missing or empty array returns null rather than a dialog, after CrashInDebug reports
		// it; the request array below is checked the same way.
		val permissionsToExplain = bundle.getStringArray(PERMISSIONS_TO_EXPLAIN)
		if(permissionsToExplain.isNullOrEmpty()) {
			CrashInDebug.with(TAG, "No permissions to explain.")
			return null
		}

		val permissionsToRequest = bundle.getStringArray(PERMISSIONS_TO_REQUEST)
		if(permissionsToRequest.isNullOrEmpty()) {
			CrashInDebug.with(TAG, "No permissions to request.")
			return null
		}

		// Bundle.getInt gives 0 when the key is absent, so a missing request code reaches both
		// listeners as 0.
		val requestCode = bundle.getInt(REQUEST_CODE)

		val appName = activity.getString(R.string.app_name)
		val tWantsTo = activity.getString(R.string.tWantsTo)
		// For example, READ_CONTACTS plus "android.permission.BLUETOOTH" gives the
		// tPermReadContact text, then ", ", then "BLUETOOTH".
		val permissionDescriptions = permissionsToExplain
				.joinToString(", ") { permission ->
					getFromDictionary(activity, permission)
				}
		val titleMessage = "$appName $tWantsTo $permissionDescriptions"

		// Without MESSAGE the first part is empty, so the message begins with a space before the
		// reconsider text.
		val firstPartOfExplanation = bundle.getString(MESSAGE, "")
		val secondPartOfExplanation = activity.getString(R.string.tReconsiderPermission)
		val thirdPartOfExplanationTShowNever = activity.getString(R.string.tShowNever)
		val explanationOfTitleShouldNotShowNever = "$firstPartOfExplanation $secondPartOfExplanation $thirdPartOfExplanationTShowNever"

        CreateDialogThreadCheck.check()
		// Because the dialog is not cancelable, it closes only through the OK or Cancel button, so
		// one of the two listeners always handles the outcome.
		return AlertDialog.Builder(activity)
				.setTitle(titleMessage)
				.setMessage(explanationOfTitleShouldNotShowNever)
				.setCancelable(false)
				.setPositiveButton(R.string.tOk, PermissionExplanationOkListener(
						permissionDescriptions,
						permissionsToExplain,
						activity,
						permissionsToRequest,
						requestCode))
				.setNegativeButton(R.string.tCancel, PermissionExplanationCancelListener(
						permissionDescriptions,
						permissionsToExplain,
						activity,
						requestCode))
				.create()
	}

	/**
	 * Only the seven listed permissions map to localized strings; any other name is passed through
	 * as readable text instead of failing.
	 */
	fun getFromDictionary(context: Context, androidPermission: String): String {
		return when(androidPermission) {
			Manifest.permission.READ_EXTERNAL_STORAGE -> context.getString(R.string.tPermReadExternalStorage)
			Manifest.permission.READ_PHONE_STATE -> context.getString(R.string.tPermReadPhoneState)
			Manifest.permission.WRITE_CONTACTS -> context.getString(R.string.tPermWriteContact)
			Manifest.permission.CAMERA -> context.getString(R.string.tPermCamera)
			Manifest.permission.WRITE_EXTERNAL_STORAGE -> context.getString(R.string.tPermUseExternal)
			Manifest.permission.RECORD_AUDIO -> context.getString(R.string.tPermMicrophone)
			Manifest.permission.READ_CONTACTS -> context.getString(R.string.tPermReadContact)
			else -> if(androidPermission.contains("android.permission.")) {
				androidPermission.replace("android.permission.", "")
			}
			else {
				androidPermission
			}
		}
	}

	@Suppress("unused")
	fun sendAnalyticsForExplanationDialog(accepted: Boolean, permissions: Array<String>) {
		// Any Throwable from building or sending the event is caught and dropped, so reporting a
		// choice never throws to the caller.
		try {
			val bundle = Bundle()
			bundle.apply {
				putBoolean("accepted", accepted)
				putString("permissions", permissions.joinToString(","))
			}
			Analytics.send("permission_explanation_outcome", bundle)
		}
		catch(e: Throwable) {
		}
	}
}
