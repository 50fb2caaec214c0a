package com.lanvino.voip.ui.main.coordinator

import com.lanvino.common.uiframework.presenters.AbstractPresenter

/**
 * The presenter of the push-to-talk-only coordinator. The coordinator screen keeps its navigation
 * and the logout-when-charging timer itself, so it needs no state or events from here.
 */
class PushToTalkCoordinatorPresenter : AbstractPresenter()
