package com.lanvino.voip.ui.call.helpers;

import java.util.Collections;
import java.util.List;

/**
 * The pages the phone call coordinator swipes between (the call page, plus the video page during a
 * video call) and the one to show.
 */
public class CallPageInfo {

	public final List<ECallScreenList> availablePages;
	public final int currentPage;

	public CallPageInfo(List<ECallScreenList> availablePages, int currentPage) {
		this.availablePages = Collections.unmodifiableList(availablePages);
		this.currentPage = currentPage;
	}
}
