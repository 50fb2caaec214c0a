package com.lanvino.voip.ui.call.vccs

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import androidx.core.os.bundleOf
import com.lanvino.common.uiframework.annotations.Clickable
import com.lanvino.common.uiframework.annotations.InjectView
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.voip.R

/**
 * Asks for the PIN of the conference being joined, in a dialog over the call (or login) screen.
 * It stays up until the conference takes the PIN, then tells the screen that opened it
 * ([RESULT] true); a refused or empty PIN is shown on the field. Cancel leaves the conference.
 */
@Layout(R.layout.pin_entry)
class PinEntryScreen : AbstractScreen<PinEntryPresenter>() {

    @InjectView(R.id.pin_entry_field)
    private lateinit var mPin: EditText

    @Clickable
    @InjectView(R.id.pin_entry_ok)
    private lateinit var mOk: Button

    @Clickable
    @InjectView(R.id.pin_entry_cancel)
    private lateinit var mCancel: Button

    override fun getPresenterClass(): Class<PinEntryPresenter> = PinEntryPresenter::class.java

    override fun getTitle(): String = getString(R.string.tCollab_PinPasscodeRequired)

    override fun onStart(data: Bundle?) {
        super.onStart(data)
        presenter.subscribe(this)
    }

    override fun onStop(activityIsFinishing: Boolean) {
        presenter.unsubscribe()
        super.onStop(activityIsFinishing)
    }

    override fun onClick(v: View) {
        super.onClick(v)
        when (v.id) {
            R.id.pin_entry_ok -> presenter.send(mPin.text.toString())
            R.id.pin_entry_cancel -> {
                presenter.giveUp()
                close(false)
            }
        }
    }

    override fun onPresenterEvent(event: PresenterEvent) {
        when (event.type) {
            PinEntryPresenter.Events.PIN_EMPTY -> mPin.error = getString(R.string.tCollab_PinEmpty)
            PinEntryPresenter.Events.PIN_REJECTED -> {
                mPin.error = event.data as String?
                mPin.selectAll()
            }
            PinEntryPresenter.Events.PIN_ACCEPTED -> close(true)
        }
    }

    private fun close(accepted: Boolean) {
        if (shouldPublishResult()) publishResult(bundleOf(RESULT to accepted))
        dismissScreenHolderDialog()
    }

    companion object {
        /** The result key the coordinators read: true once the conference took the PIN. */
        const val RESULT = "PIN_ENTRY_RESULT"
    }
}
