package com.lanvino.common.util

import android.content.Context
import android.content.DialogInterface
import android.text.InputType
import android.webkit.URLUtil
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.lanvino.common.R
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.core.Settings

/**
 * Developer dialog that switches the announcements (SSM) server (ESetting.SsmServerUrl): the
 * current one is shown for editing, "Use" stores an http(s) address typed in, "Clear" removes it
 * (no announcements link). SsmController follows the setting, so the change applies at once.
 */
class SsmDialog(private val context: Context) {

    /** Read on each use, so the dialog writes to the settings in use. */
    private val settings: Settings get() = Settings.get(context)

    fun show() {
        val current = settings.getStr(ESetting.SsmServerUrl).orEmpty()
        val input = EditText(context).apply {
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI
            setSingleLine()
            setHint(R.string.dev_ssm_server_hint)
            setText(current)
            setSelection(text.length)
        }
        val message = if (current.isEmpty()) context.getString(R.string.dev_ssm_server_none)
                      else context.getString(R.string.dev_ssm_server_current, current)
        val dialog = AlertDialog.Builder(context)
            .setTitle(R.string.dev_ssm_server_title)
            .setMessage(message)
            .setView(input)
            // Set again on show, so an invalid address keeps the dialog open.
            .setPositiveButton(R.string.dev_ssm_server_save, null)
            .setNeutralButton(R.string.dev_ssm_server_clear) { _, _ -> settings.set(ESetting.SsmServerUrl, "") }
            .setNegativeButton(android.R.string.cancel, null)
            .create()
        dialog.setOnShowListener {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener {
                val url = input.text.toString().trim()
                if ((URLUtil.isHttpsUrl(url) || URLUtil.isHttpUrl(url)) && !android.net.Uri.parse(url).host.isNullOrEmpty()) {
                    settings.set(ESetting.SsmServerUrl, url)
                    dialog.dismiss()
                } else {
                    input.error = context.getString(R.string.dev_ssm_server_invalid)
                }
            }
        }
        dialog.show()
    }
}
