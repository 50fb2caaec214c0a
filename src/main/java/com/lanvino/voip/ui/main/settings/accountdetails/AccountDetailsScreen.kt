package com.lanvino.voip.ui.main.settings.accountdetails

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.lanvino.common.controller.settings.EAccountSetting
import com.lanvino.common.ui.setVisible
import com.lanvino.common.uiframework.annotations.Clickable
import com.lanvino.common.uiframework.annotations.InjectView
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.voip.R

/**
 * The account details dialog of the account list: the fields of the account ("mode" "edit" and
 * "account" its id) or of a new one from a template ("mode" "create" and "template" its name).
 * Save keeps them and closes, or shows what is wrong.
 */
@Layout(R.layout.account_details_screen)
class AccountDetailsScreen : AbstractScreen<AccountDetailsPresenter>() {

    @InjectView(R.id.account_details_account_name)
    private lateinit var mAccountName: EditText

    @InjectView(R.id.account_details_user_name)
    private lateinit var mUserName: EditText

    @InjectView(R.id.account_details_password)
    private lateinit var mPassword: EditText

    @InjectView(R.id.account_details_domain)
    private lateinit var mDomain: EditText

    @InjectView(R.id.account_details_display_name)
    private lateinit var mDisplayName: EditText

    @InjectView(R.id.account_details_error)
    private lateinit var mError: TextView

    @Clickable
    @InjectView(R.id.account_details_save)
    private lateinit var mSave: Button

    private val fields: Map<EAccountSetting, EditText>
        get() = mapOf(EAccountSetting.AccountName to mAccountName, EAccountSetting.UserName to mUserName,
            EAccountSetting.Password to mPassword, EAccountSetting.Domain to mDomain,
            EAccountSetting.DisplayName to mDisplayName)

    override fun getPresenterClass(): Class<out AccountDetailsPresenter> = AccountDetailsPresenter::class.java

    override fun getTitle(): String = presenter.title

    override fun onStart(data: Bundle?) {
        // Loaded before the base class shows the title, which names the account.
        if (!presenter.isLoaded && data != null) {
            if (presenter.load(data.getString("mode"), data.getInt("account", -1), data.getString("template"))) {
                fields.forEach { (setting, field) -> field.setText(presenter.value(setting)) }
            } else {
                showError(getString(R.string.tAccDetails_NotFound))
            }
        }
        super.onStart(data)
        presenter.subscribe(this)
    }

    override fun onStop(appIsClosing: Boolean) {
        presenter.unsubscribe()
        super.onStop(appIsClosing)
    }

    override fun onDestroy(activityIsFinishing: Boolean) {
        super.onDestroy(activityIsFinishing)
        // The next details shown are of another account: the presenter goes with the dialog.
        if (!activity.isChangingConfigurations) {
            destroyPresenter()
        }
    }

    override fun onClick(v: View) {
        super.onClick(v)
        if (v.id == R.id.account_details_save) {
            val error = presenter.save(fields.mapValues { it.value.text.toString() })
            if (error == null) {
                dismissScreenHolderDialog()
            } else {
                showError(error)
            }
        }
    }

    private fun showError(text: String) {
        mError.text = text
        mError.setVisible(true)
    }

    override fun onPresenterEvent(event: PresenterEvent) = Unit
}
