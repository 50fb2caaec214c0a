/*
 * Puts the presenter's rows into one text view when the screen resumes. It handles no presenter
 * events, so the text stays as it was read until the next resume.
 */
package com.lanvino.voip.ui.call.screens

import android.widget.TextView
import com.lanvino.common.uiframework.annotations.InjectView
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.voip.R
import com.lanvino.voip.ui.call.presenters.CallStatsPresenter

/** The active call's statistics, one "label: value" line each, shown in a dialog over the call. */
@Layout(R.layout.call_stats)
class CallStatsScreen : AbstractScreen<CallStatsPresenter>() {

    @InjectView(R.id.call_stats_text)
    private lateinit var mText: TextView

    override fun getPresenterClass(): Class<CallStatsPresenter> = CallStatsPresenter::class.java

    override fun getTitle(): String = getString(R.string.menu_call_option_call_stats)

    override fun onResume() {
        super.onResume()
        val rows = presenter.rows
        // No rows means no call was active when the rows were read, so the no-call text takes the
        // place of the list.
        mText.text = if (rows.isEmpty()) getString(R.string.tCallStatsNoCall)
                else rows.joinToString("\n") { (label, value) -> "$label: $value" }
    }

    override fun onPresenterEvent(event: PresenterEvent) {}
}
