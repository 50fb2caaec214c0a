/*
 * Supplies the shared activity framework with branding, a layout and the coordinator screen that
 * drives the UI. determineCoordinatorDescriptor picks push-to-talk-only mode first, then phone
 * versus tablet by screen type.
 */
package com.lanvino.voip.ui.main;

import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.uiframework.activities.AbstractActivity;
import com.lanvino.common.uiframework.screens.IScreenBranding;
import com.lanvino.common.uiframework.screens.IScreenEnum;
import com.lanvino.common.util.AndroidUtils;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.main.misc.EScreenList;
import com.lanvino.voip.ui.main.misc.ScreenBrandingImpl;

public class MainActivity extends AbstractActivity
{
	/*-------------------------------*/
	/*           Abstract Methods    */
	/*-------------------------------*/

	@Override
	public IScreenBranding getScreenBranding() {
		// Builds a new branding object on each call from this activity and the global settings.
		return new ScreenBrandingImpl(this, BriaGraph.INSTANCE.getSettings());
	}

	@Override
	public int getLayoutResourceId()
	{
		return R.layout.activity_layout_wrapper_v2;
	}

	/*--------------------------------*/
	/*         Private Methods        */
	/*--------------------------------*/

	private Boolean isPttOnly() {
		return BriaGraph.INSTANCE.getPushToTalk().getPttOnly();
	}

	@Override
	protected IScreenEnum determineCoordinatorDescriptor()
	{
		// Push-to-talk-only mode overrides the device check, so a phone and a tablet get the same
		// coordinator.
		if (isPttOnly())
		{
			return EScreenList.PUSH_TO_TALK_COORDINATOR;
		}

		if (AndroidUtils.Screen.isPhone(this))
		{
			return EScreenList.PHONE_PORTRAIT_COORDINATOR;
		}
		else
		{
			return EScreenList.TABLET_COORDINATOR;
		}
	}
}
