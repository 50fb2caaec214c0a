/*
 * Keeps the saved login profiles as one list in the ProvisioningStoredProfiles setting and offers
 * them both as a current snapshot and as an observable stream built from that setting. Every
 * change reads the current list, builds a new one and writes the whole list back.
 */
package com.lanvino.voip.ui.login.multiprofile

import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.branding.ProfileInfo
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.util.rx.SettingRxObservable
import io.reactivex.Observable

class MultiProfileRepository(private val settings: Settings) {
    private val mObservableList = SettingRxObservable(settings, ESetting.ProvisioningStoredProfiles) { all }

    val observableList: Observable<List<ProfileInfo>> get() = mObservableList.observable

    /**
     * A missing stored list reads as empty, so callers never receive null.
     */
    private fun getList() = settings.getList(ESetting.ProvisioningStoredProfiles, ProfileInfo::class.java) ?: emptyList()

    val all: List<ProfileInfo> get() = getList()

    fun deleteProfile(username: String?) {
        // Removes every entry with this username. A null username matches only entries whose
        // username is null.
        val newList: List<ProfileInfo> = getList().filter { it.username != username }
        settings.set(ESetting.ProvisioningStoredProfiles, newList)
    }

    fun storeProfile(profileInfo: ProfileInfo) {
        // Drops any entry with the same username and then appends the new one. Afterwards that
        // username appears exactly once, and a re-stored profile moves to the end of the list.
        val newList: List<ProfileInfo> = getList()
            .filter { it.username != profileInfo.username }
            .plusElement(profileInfo)
        settings.set(ESetting.ProvisioningStoredProfiles, newList)
    }
}
