package com.lanvino.voip.ui.main.dialer

/**
 * The dialer of a build that registers only over Wi-Fi: its screen warns when Wi-Fi is missing,
 * again each time the account status changes.
 */
class LuckyMobileDialerPresenter : DialerPresenter() {

    private var mLastStatusIconResId: Int? = null
    private var mLastStatus: String? = null

    /**
     * Whether the primary account's status (text or icon) differs from the one seen at the
     * previous ask; the first ask counts as a change. Each ask remembers the status it saw.
     */
    val isAccountStatusSignificantChanged: Boolean
        get() {
            val info = getAccountInfo()
            val changed = info.accountStatusIconResId != mLastStatusIconResId || info.accountStatus != mLastStatus
            mLastStatusIconResId = info.accountStatusIconResId
            mLastStatus = info.accountStatus
            return changed
        }
}
