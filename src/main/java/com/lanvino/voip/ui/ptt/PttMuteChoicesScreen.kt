/*
 * Builds the dialog's rows from the presenter's choices when the screen is created. A tap on a row
 * hands that row's choice to the presenter, which mutes push-to-talk, and then the dialog closes.
 */
package com.lanvino.voip.ui.ptt

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.annotations.InjectView
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.voip.R

/** The mute dialog of the PTT call screen: one row per mute choice; a tap mutes and closes it. */
@Layout(R.layout.ptt_mute_choices)
class PttMuteChoicesScreen : AbstractScreen<PttMuteChoicesPresenter>() {

    @InjectView(R.id.ptt_mute_choices_items)
    private lateinit var itemsContainer: LinearLayout

    override fun getPresenterClass(): Class<PttMuteChoicesPresenter> = PttMuteChoicesPresenter::class.java

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        // Rows are added in the presenter's list order, so the first row is the 15-minute choice
        // and the last mutes until turned back on.
        presenter.choices.forEach { choice ->
            val row = View.inflate(activity, R.layout.dialog_list_item, null) as TextView
            row.setText(choice.text)
            BriaGraph.branding.rippleOnTouchBounded(row, ESetting.ColorSelection)
            row.setOnClickListener {
                // Each listener captures its own choice, so every row mutes with its own duration.
                // The mute is applied before the dialog is dismissed.
                presenter.mute(choice)
                dismissScreenHolderDialog()
            }
            itemsContainer.addView(row)
        }
    }

    /**
     * Presenter events are ignored.
     */
    override fun onPresenterEvent(event: PresenterEvent) = Unit

    override fun getTitle(): String? = null
}
