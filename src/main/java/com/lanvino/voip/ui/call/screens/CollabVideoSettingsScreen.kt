/*
 * Binds a radio group to the conference's video layout. On creation it checks the button that
 * BUTTONS maps the presenter's current layout to. Each later check maps the button id back to its
 * layout through the same table and sets that layout on the presenter, which hands it to the
 * collaboration controller.
 */
package com.lanvino.voip.ui.call.screens

import android.os.Bundle
import android.widget.RadioGroup
import com.counterpath.sdk.pb.VccsConference.VideoLayout
import com.lanvino.common.uiframework.annotations.InjectView
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.voip.R
import com.lanvino.voip.ui.call.presenters.CollabVideoSettingsPresenter

/**
 * The conference's video settings, opened over the call from its conference menu: one choice per
 * video layout, the conference's own checked; a choice applies at once.
 */
@Layout(R.layout.collab_video_settings)
class CollabVideoSettingsScreen : AbstractScreen<CollabVideoSettingsPresenter>() {

    @InjectView(R.id.collab_video_settings_layouts)
    private lateinit var mLayouts: RadioGroup

    override fun getPresenterClass(): Class<CollabVideoSettingsPresenter> = CollabVideoSettingsPresenter::class.java

    override fun getTitle(): String = getString(R.string.menu_collab_toolbar_video_settings)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Map.getValue throws when the current layout has no entry in BUTTONS, so every layout the
        // controller can report needs a button here.
        mLayouts.check(BUTTONS.getValue(presenter.videoLayout))
        // The listener is set after the initial check, so checking the current layout does not
        // send it back to the controller.
        mLayouts.setOnCheckedChangeListener { _, id ->
            BUTTONS.entries.firstOrNull { it.value == id }?.let { presenter.videoLayout = it.key }
        }
    }

    override fun onPresenterEvent(event: PresenterEvent) {}

    private companion object {
        val BUTTONS = mapOf(VideoLayout.Grid to R.id.collab_video_settings_grid,
            VideoLayout.Focus to R.id.collab_video_settings_focus, VideoLayout.Strip to R.id.collab_video_settings_strip)
    }
}
