package com.lanvino.voip.ui.main.coordinator

/**
 * The presenter of the phone and tablet main coordinators. Each coordinator screen gets its own
 * instance (presenters are kept per screen descriptor); the two layouts differ only in where the
 * screens are shown, which the screens decide.
 */
class MainCoordinatorPresenter : AbstractMainCoordinatorPresenter()
