package com.lanvino.voip.ui.main.contacts.genband;

import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.util.genband.FriendUtils;
import com.lanvino.voip.ui.call.presenters.CallPhoneScreenPresenter;

/**
 * The Genband call page: with CCCD on for the primary account an incoming call is not answered
 * from the answer panel (the call mode screen decides how to take it), as on the tablet.
 */
public class GenbandCallPhonePresenter extends CallPhoneScreenPresenter {

	public boolean shouldHideAnswerButton() {
		Account account = BriaGraph.INSTANCE.getAccounts().getPrimaryAccount();
		return account != null && FriendUtils.isCCCDEnabledForAccount(account, getContext());
	}
}
