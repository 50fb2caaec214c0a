package com.lanvino.voip.ui.call.presenters

import com.counterpath.sdk.pb.VccsConference
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.presenters.AbstractPresenter

/**
 * The video settings of the conference in progress: how the conference lays out its participants'
 * video, read from and set on the collaboration controller.
 */
class CollabVideoSettingsPresenter : AbstractPresenter() {

    var videoLayout: VccsConference.VideoLayout
        get() = VccsConference.VideoLayout.values()[BriaGraph.collaborationController.videoLayout]
        set(value) = BriaGraph.collaborationController.setVideoLayout(value)
}
