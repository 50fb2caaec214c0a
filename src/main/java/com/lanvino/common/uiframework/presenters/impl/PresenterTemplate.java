/*
 * Skeleton presenter with no state and no events: onDestroy only defers to the base class, and
 * onScreenStart does nothing.
 */
package com.lanvino.common.uiframework.presenters.impl;

import com.lanvino.common.uiframework.presenters.AbstractPresenter;
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum;

public class PresenterTemplate extends AbstractPresenter{
	
	private static final String TAG = "PresenterTemplate";
		
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	public enum Events implements IPresenterEventTypeEnum {}

	public void onScreenStart() {
		
	}
}
