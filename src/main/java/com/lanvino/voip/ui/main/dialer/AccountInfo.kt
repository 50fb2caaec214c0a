package com.lanvino.voip.ui.main.dialer

import androidx.annotation.DrawableRes

/**
 * What the dialer shows about the primary account: its name and registration status (text and
 * icon), the push and sync status icons (0 = none) and whether the user may pick another account
 * to dial out with.
 */
class AccountInfo {
    var accountName: String = ""
    var accountStatus: String = ""

    @DrawableRes
    var accountStatusIconResId: Int = 0

    @DrawableRes
    var accountPushIconResId: Int = 0

    @DrawableRes
    var syncStatusIconResId: Int = 0

    var isAccountSelectionPossible: Boolean = false
}
