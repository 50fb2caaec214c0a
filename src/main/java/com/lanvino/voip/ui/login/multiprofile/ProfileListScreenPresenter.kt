/*
 * Presents the stored login profiles sorted by username and lets the user delete a profile or
 * change whether its password is kept, writing each change back through a MultiProfileRepository
 * built on the shared settings.
 */
package com.lanvino.voip.ui.login.multiprofile

import com.lanvino.common.controller.settings.branding.ProfileInfo
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import io.reactivex.Observable

class ProfileListScreenPresenter : AbstractPresenter() {

    val expandedItems: MutableSet<String> = HashSet()
    /**
     * The repository is built from the settings getter at construction time, so it is bound to
     * whatever settings the graph holds at that moment.
     */
    private var mRepository: MultiProfileRepository = MultiProfileRepository(settings)

    /**
     * Each emission is mapped to a new list sorted by username; the repository's own order is not
     * used.
     */
    val observableList: Observable<List<ProfileInfo>> get() = mRepository.observableList.map { it.sortedBy { it.username } }

    private val settings: Settings get() = BriaGraph.settings

    fun delete(profileInfo: ProfileInfo) {
        mRepository.deleteProfile(profileInfo.username)
        // DISMISS fires only when this deletion leaves no stored profiles.
        if (mRepository.all.isEmpty()) {
            firePresenterEvent(Events.DISMISS)
        }
    }

    fun setNewValueForKeepPassword(profileInfo: ProfileInfo, newValue: Boolean) {
        profileInfo.keepPassword = newValue
        // Turning keepPassword off also drops the saved password, so the profile is stored without
        // it.
        if (!profileInfo.keepPassword) {
            profileInfo.password = null
        }
        mRepository.storeProfile(profileInfo)
    }

    enum class Events : IPresenterEventTypeEnum {
        DISMISS
    }
}
