package com.lanvino.common.uiframework.screens;

import android.os.Bundle;

/**
 * Understands which screen are in front.
 */
public interface INavigationFlow {

	void goTo(IScreenEnum ise, Bundle bundle);

	boolean goBack(Bundle bundle);

	boolean goUp(Bundle bundle);

	/**
	 * Useful as a proxy when there is a need to pass Bundle to every navigation method you call on it.
	 */
	final class NavigationProxy {

		private final INavigationFlow  mNavigationFlow;
		private       Bundle           mBundle;

		public NavigationProxy(INavigationFlow navigationFlow, Bundle bundle) {
			mNavigationFlow = navigationFlow;
			mBundle = bundle;
		}

		/**
		 * Replaces the stored bundle on this same instance, so every later call through the proxy
		 * uses it.
		 */
		public NavigationProxy withBundle(Bundle bundle) {
			mBundle = bundle;
			return this;
		}

		public boolean goBack() {
			return mNavigationFlow.goBack(mBundle);
		}

		public boolean goUp() {
			return mNavigationFlow.goUp(mBundle);
		}

		public void goTo(IScreenEnum ise) {
			mNavigationFlow.goTo(ise, mBundle);
		}
	}
}
