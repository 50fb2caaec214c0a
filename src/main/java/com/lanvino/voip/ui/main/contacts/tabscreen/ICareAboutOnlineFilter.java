package com.lanvino.voip.ui.main.contacts.tabscreen;

import com.lanvino.common.controller.buddy.BuddyAvailability;

/**
 * A contact tab that filters its buddies by availability: the contact root screen shows the
 * online filter for it, reads its current filter and hands it the one the user picks.
 */
public interface ICareAboutOnlineFilter {

	BuddyAvailability getBuddyAvailability();

	void setBuddyAvailability(BuddyAvailability availability);
}
