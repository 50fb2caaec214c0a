package com.lanvino.voip.ui.call.presenters;

import com.lanvino.common.controller.phone.callsapi.CallInfo;
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum;
import com.lanvino.voip.ui.call.helpers.CallPageInfo;
import com.lanvino.voip.ui.call.helpers.ECallScreenList;

import java.util.ArrayList;
import java.util.List;

/**
 * The phone call coordinator: besides the calls, it keeps which pages the user can swipe between
 * (the call page always, the video page while the active call has video) and the page shown.
 * PAGE_INFO_UPDATED tells the screen when the set of pages changed.
 */
public class CallPhoneCoordinatorPresenter extends AbstractCallCoordinatorPresenter {

	public enum Events implements IPresenterEventTypeEnum {
		PAGE_INFO_UPDATED
	}

	private int mCurrentPage = 0;
	private int mLastPageCount = 1;

	/**
	 * A current page beyond the available ones (the video page after the video stopped) gives the
	 * last available page.
	 */
	public CallPageInfo getPageInfo() {
		List<ECallScreenList> pages = getAvailablePages();
		int current = Math.min(mCurrentPage, pages.size() - 1);
		return new CallPageInfo(pages, current);
	}

	public void setCurrentPage(int page) {
		mCurrentPage = Math.max(0, page);
	}

	@Override
	public void onCallUpdated(CallInfo callInfo) {
		super.onCallUpdated(callInfo);
		int pageCount = getAvailablePages().size();
		if (pageCount != mLastPageCount) {
			mLastPageCount = pageCount;
			// Starting a video call moves to the video page; ending it leaves the call page.
			mCurrentPage = pageCount - 1;
			firePresenterEvent(Events.PAGE_INFO_UPDATED);
		}
	}

	private List<ECallScreenList> getAvailablePages() {
		List<ECallScreenList> pages = new ArrayList<>(2);
		pages.add(ECallScreenList.CALL);
		// The video page also holds a conference's toolbar (participants, chat), with or without video.
		if (isVideoActive() || isCollabCall()) {
			pages.add(ECallScreenList.VIDEO);
		}
		return pages;
	}
}
