package com.lanvino.voip.ui.call.presenters;

import com.lanvino.voip.R;
import com.lanvino.voip.ui.call.helpers.EMinibarIcon;

import io.reactivex.Observable;

/**
 * The tablet call coordinator: besides the calls, it keeps which minibar panel (conference chat
 * or participants) the drawer shows, so the drawer comes back with it after re-creation, and
 * whether the "there is more" indicator shows.
 */
public class CallTabletCoordinatorPresenter extends AbstractCallCoordinatorPresenter {

	private EMinibarIcon mActiveIcon;

	/**
	 * The panel the drawer shows or showed last; null before one was opened.
	 */
	public EMinibarIcon getActiveIcon() {
		return mActiveIcon;
	}

	public void setActiveIcon(EMinibarIcon icon) {
		mActiveIcon = icon;
	}

	/**
	 * True while the conference chat has unread messages and the drawer is closed, so the
	 * indicator points the user to them.
	 */
	public Observable<Boolean> getBackIndicatorVisible() {
		return getUnreadImIndicatorObservable()
				.map(indicator -> indicator.isVisible && !getViewProperties(R.id.call_activity_drawer).isChecked())
				.distinctUntilChanged();
	}
}
