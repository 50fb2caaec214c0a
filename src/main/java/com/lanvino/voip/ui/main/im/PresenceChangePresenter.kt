package com.lanvino.voip.ui.main.im

import com.lanvino.common.controller.accounts.core.IAccounts
import com.lanvino.common.controller.accounts.core.filters.AccountsFilter
import com.lanvino.common.controller.presence.EPresenceStatus
import com.lanvino.common.controller.presence.OwnPresence
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable

/**
 * The presenter of the screen where the user changes their own presence: the status (when IM
 * presence is on) and the custom note (unless the brand disables it).
 */
class PresenceChangePresenter : AbstractPresenter() {

    enum class EditingIsPossible {
        Yes,

        /** Neither the status nor the note may be changed. */
        No_FeatureMissing,

        /** No IM account is registered to publish a change. */
        No_AcccountMissing
    }

    /**
     * Decides whether the presence change screen has anything to offer, before it is opened.
     */
    class EditabilityDecider(private val settings: ISettingsReader<ESetting>, private val accounts: IAccounts) {

        val canChangeStatus: Boolean
            get() = settings.getBool(ESetting.ImPresence)

        val canChangeNote: Boolean
            get() = !settings.getBool(ESetting.FeatureDisableMyStatusNote)

        fun canChangeAnything(): EditingIsPossible = when {
            !canChangeStatus && !canChangeNote -> EditingIsPossible.No_FeatureMissing
            accounts.getAccounts(AccountsFilter.ACTIVE_IM).isEmpty() -> EditingIsPossible.No_AcccountMissing
            else -> EditingIsPossible.Yes
        }
    }

    private val decider: EditabilityDecider
        get() = EditabilityDecider(BriaGraph.settings, BriaGraph.accounts)

    val canChangeStatus: Boolean
        get() = decider.canChangeStatus

    val canChangeNote: Boolean
        get() = decider.canChangeNote

    enum class Events : IPresenterEventTypeEnum {
        /** The own presence or the statuses on offer changed. */
        PRESENCE_UPDATED
    }

    private val disposables = CompositeDisposable()

    override fun onCreate() {
        super.onCreate()
        disposables.add(BriaGraph.ownPresenceManager.getPresenceObservable()
                .mergeWith(BriaGraph.presenceStatuses.observable.map { presence })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { firePresenterEvent(Events.PRESENCE_UPDATED) })
    }

    override fun onDestroy() {
        disposables.clear()
        super.onDestroy()
    }

    /** The statuses offered, in order. */
    val statuses: List<EPresenceStatus>
        get() = BriaGraph.presenceStatuses.list

    val presence: OwnPresence
        get() = BriaGraph.ownPresenceManager.getPresence()

    /** Publishes [status] with the note as it stands, and keeps the choice. */
    fun chooseStatus(status: EPresenceStatus) {
        if (!canChangeStatus) return
        BriaGraph.ownPresenceManager.updateAndSavePresence(OwnPresence(status, presence.realPresenceNote))
    }

    /** Publishes [note], trimmed, with the current status; an unchanged note publishes nothing. */
    fun saveNote(note: String) {
        val trimmed = note.trim()
        if (!canChangeNote || trimmed == presence.realPresenceNote) return
        BriaGraph.ownPresenceManager.updateAndSavePresence(OwnPresence(presence.status, trimmed))
    }
}
