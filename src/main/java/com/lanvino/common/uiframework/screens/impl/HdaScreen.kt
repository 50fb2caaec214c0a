/*
 * Shows the help desk state that the presenter holds, and forwards the button to it. A click only
 * calls connectionButtonClicked and changes nothing itself. The new state comes back as a
 * DATA_UPDATED event, on which show copies every field of the presenter's ScreenData into the
 * views. Events reach the screen only between onStart, which subscribes, and onStop, which
 * unsubscribes.
 */
package com.lanvino.common.uiframework.screens.impl

import android.content.res.ColorStateList
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import com.lanvino.common.R
import com.lanvino.common.uiframework.annotations.InjectView
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.presenters.impl.HdaScreenPresenter
import com.lanvino.common.uiframework.screens.AbstractScreen

/**
 * The help desk (remote debug) screen: one button connects to the help desk server the settings
 * name (or disconnects), a progress bar runs while connecting, and the last status the help desk
 * reported is shown. Everything shown comes from the presenter's ScreenData.
 */
@Layout(R.layout.hda_screen)
class HdaScreen : AbstractScreen<HdaScreenPresenter>() {

    @InjectView(R.id.hda_status)
    private lateinit var status: TextView

    @InjectView(R.id.hda_connection_button)
    private lateinit var button: Button

    @InjectView(R.id.hda_progress)
    private lateinit var progress: ProgressBar

    override fun getPresenterClass(): Class<out HdaScreenPresenter> = HdaScreenPresenter::class.java

    override fun getTitle(): String = presenter.screenTitle

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        button.setOnClickListener { presenter.connectionButtonClicked() }
    }

    override fun onStart(data: Bundle?) {
        super.onStart(data)
        presenter.subscribe(this)
    }

    override fun onStop(activityIsFinishing: Boolean) {
        // Unsubscribes before the base class stops the screen, so no event is handled while the
        // screen is stopping.
        presenter.unsubscribe()
        super.onStop(activityIsFinishing)
    }

    override fun onPresenterEvent(event: PresenterEvent) {
        when (event.type) {
            HdaScreenPresenter.Events.DATA_UPDATED -> show(presenter.screenData)
            // The message is the event's data turned into a string and shown as a long toast.
            HdaScreenPresenter.Events.SHOW_MESSAGE -> Toast.makeText(activity, event.data.toString(), Toast.LENGTH_LONG).show()
        }
    }

    private fun show(data: HdaScreenPresenter.ScreenData) {
        status.text = data.statusText
        // GONE also frees the status line's space in the layout, which INVISIBLE would not.
        status.visibility = if (data.isStatusTextVisible) View.VISIBLE else View.GONE
        button.text = data.connectionButtonText
        button.isEnabled = data.isConnectionButtonEnabled
        // valueOf gives one colour for every state, so a disabled button keeps the same tint as an
        // enabled one.
        button.backgroundTintList = ColorStateList.valueOf(data.connectionButtonColor)
        progress.visibility = if (data.isProgressBarVisible) View.VISIBLE else View.GONE
    }
}
