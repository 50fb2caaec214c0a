package com.lanvino.common.modules.store

import com.lanvino.common.controller.license.EBaseLicenseType
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.Log
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.subjects.BehaviorSubject

/**
 * Decides when the user has had a good enough experience to be asked for a store review: after
 * [GOOD_CALLS_BEFORE_ASKING] calls of proven good quality by the same user (settings owner) in
 * this run of the app. Only an app from the store is asked about (a review goes to the store),
 * never a debug build, and at most once a run. [reviewRequests] emits the app version then; the
 * main screen shows the rating dialog, which keeps the user's own answer (never, later).
 */
class GoodReviewDriver(
    private val settings: Settings,
    private val version: String,
    goodCallQualityProven: Observable<Boolean>,
    private val isDebug: Boolean,
    private val licenseType: EBaseLicenseType
) {

    private val requests = BehaviorSubject.create<String>().toSerialized()

    /**
     * Emits the app version when it is time to ask for a review; a later subscriber still gets
     * it, so a request made while no screen listened is not lost.
     */
    val reviewRequests: Observable<String> get() = requests.hide()

    private var goodCalls = 0
    private var owner: String? = null
    private var asked = false

    private val subscription: Disposable = goodCallQualityProven
        .filter { it }
        .subscribe({ onGoodCall() }, { e -> CrashInDebug.with(TAG, e) })

    private val mayAsk: Boolean
        get() = !isDebug && licenseType == EBaseLicenseType.eAndroidMarket

    @Synchronized
    private fun onGoodCall() {
        if (!mayAsk || asked) return
        val currentOwner = settings.owner
        if (currentOwner != owner) {
            owner = currentOwner
            goodCalls = 0
        }
        goodCalls++
        if (goodCalls >= GOOD_CALLS_BEFORE_ASKING) {
            asked = true
            Log.i(TAG, "$goodCalls good calls, asking for a review of $version")
            requests.onNext(version)
        }
    }

    fun shutdown() {
        subscription.dispose()
        requests.onComplete()
    }

    companion object {
        private const val TAG = "GoodReviewDriver"
        const val GOOD_CALLS_BEFORE_ASKING = 3
    }
}
