package com.lanvino.voip.ui.call.helpers;

/**
 * The panels the tablet call screen's minibar opens in its drawer: the conference chat or the
 * participant list.
 */
public enum EMinibarIcon {
	PANEL_IM,
	PANEL_PARTICIPANTS
}
