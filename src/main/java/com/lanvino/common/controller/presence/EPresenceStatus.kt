package com.lanvino.common.controller.presence

import android.content.Context
import com.lanvino.common.R
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader

/**
 * A presence status as the user sees it, with its label and icon. Declaration order runs from no
 * information, through the offline and away states, to reachable: where several presences for one
 * buddy are compared (SipBuddies.getBuddy), the one declared last wins.
 */
enum class EPresenceStatus(val stringResource: Int, private val iconRes: Int) {
    Unknown(R.string.pr_status_unknown, R.drawable.ic_presence_unknown),
    Offline(R.string.pr_status_offline, R.drawable.ic_presence_offline),
    AppearOffline(R.string.pr_status_appear_offline, R.drawable.ic_presence_offline),
    Other(R.string.pr_status_other, R.drawable.ic_presence_away),
    Idle(R.string.pr_status_idle, R.drawable.ic_presence_away),
    Away(R.string.pr_status_away, R.drawable.ic_presence_away),
    BeRightBack(R.string.pr_status_be_right_back, R.drawable.ic_presence_away),
    OutToLunch(R.string.pr_status_out_to_lunch, R.drawable.ic_presence_away),
    OnVacation(R.string.pr_status_on_vacation, R.drawable.ic_presence_away),
    OnHoliday(R.string.pr_status_on_holiday, R.drawable.ic_presence_away),
    Busy(R.string.pr_status_busy, R.drawable.ic_presence_busy),
    OnThePhone(R.string.pr_status_on_the_phone, R.drawable.ic_presence_busy),
    DoNotDisturb(R.string.pr_status_do_not_disturb, R.drawable.ic_presence_dnd),
    Connected(R.string.pr_status_connected, R.drawable.ic_presence_available),
    Available(R.string.pr_status_available, R.drawable.ic_presence_available);

    /** Drawable of the status icon; callers read it both as a property and as getIconResourceId(). */
    @get:JvmName("iconResourceIdValue")
    val iconResourceId: Int get() = iconRes

    fun getIconResourceId(): Int = iconRes

    fun getString(context: Context): String = context.getString(stringResource)

    /** True for the statuses in which the user can be reached for a chat or call. */
    val isOnline: Boolean
        get() = this != Unknown && this != Offline && this != AppearOffline

    companion object {
        /**
         * The status that stands for "online" in this brand: Connected where the Genband feature is
         * on (its servers and the XMPP mapping in ImpsUtils use it), Available otherwise.
         */
        @JvmStatic
        fun getBrandedOnlineStatus(settings: ISettingsReader<ESetting>): EPresenceStatus =
            if (settings.getBool(ESetting.FeatureGenband)) Connected else Available
    }
}
