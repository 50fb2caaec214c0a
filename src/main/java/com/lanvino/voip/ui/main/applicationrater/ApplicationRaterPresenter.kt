package com.lanvino.voip.ui.main.applicationrater

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.coloring.Coloring
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uiframework.presenters.IPresenterEventTypeEnum
import com.lanvino.common.util.Log

/**
 * The "rate the app" dialog: first it asks whether the user enjoys the app; on yes it asks for a
 * store rating. The answer is kept (in the rater's own preferences, [PREFS]): "no" and "no thanks"
 * stop the asking, a rating stops it after opening the store page, "remind me later" asks again
 * after [REMIND_LATER_MS] (whoever decides when to show the dialog reads these keys).
 */
class ApplicationRaterPresenter : AbstractPresenter() {

    enum class Events : IPresenterEventTypeEnum {
        UPDATE_VIEW
    }

    enum class Stage {
        AreYouEnjoying,
        Rate
    }

    companion object {
        private const val TAG = "ApplicationRaterPresenter"
        const val PREFS = "application_rater"
        const val KEY_DO_NOT_ASK = "do_not_ask"
        const val KEY_ASK_AFTER = "ask_after"
        const val REMIND_LATER_MS = 7L * 24 * 60 * 60 * 1000
    }

    private var mStage = Stage.AreYouEnjoying

    fun getCurrentStage(): Stage = mStage

    fun setStage(stage: Stage) {
        mStage = stage
    }

    /**
     * A branding colour as a colour value.
     */
    fun getColor(setting: ESetting): Int = Coloring.decodeColor(BriaGraph.settings.getStr(setting))

    fun showRate() {
        mStage = Stage.Rate
        firePresenterEvent(Events.UPDATE_VIEW)
    }

    fun handleEnjoyingNo() = doNotAskAgain()

    fun handleRateNoThanks() = doNotAskAgain()

    /**
     * Opens the app's page in the store app, or in the browser when there is no store app.
     */
    fun handleRateFiveStar() {
        doNotAskAgain()
        val packageName = context.packageName
        val market = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            context.startActivity(market)
        } catch (e: ActivityNotFoundException) {
            Log.w(TAG, "No store app, opening the store page in the browser")
            val web = Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$packageName"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            try {
                context.startActivity(web)
            } catch (e2: ActivityNotFoundException) {
                Log.w(TAG, "No browser either, the store page was not opened")
            }
        }
    }

    fun handleRateRemindMeLater() {
        prefs().edit().putLong(KEY_ASK_AFTER, System.currentTimeMillis() + REMIND_LATER_MS).apply()
    }

    private fun doNotAskAgain() {
        prefs().edit().putBoolean(KEY_DO_NOT_ASK, true).apply()
    }

    private fun prefs() = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
