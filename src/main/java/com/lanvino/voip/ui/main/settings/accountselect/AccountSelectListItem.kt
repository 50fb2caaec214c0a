/*
 * One row of the account selection list. It holds the account, its display name and its icon
 * resource IDs; a null badgeInfo hides the row's badge.
 */
package com.lanvino.voip.ui.main.settings.accountselect

import androidx.annotation.DrawableRes

import com.lanvino.common.controller.accounts.core.Account
import com.lanvino.common.customelements.internal.views.tabs.BadgeInfo

class AccountSelectListItem(
	val account: Account,
	var id: Int,
	var selected: Boolean,
	@DrawableRes var mainIconDrawable: Int,
	@DrawableRes var pushIconDrawable: Int,
	var name: String,
	var badgeInfo: BadgeInfo?)
