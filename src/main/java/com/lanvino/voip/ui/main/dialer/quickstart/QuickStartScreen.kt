/*
 * Shows the quick-start menu as a list inside a holding dialog and turns taps on its items into
 * presenter actions, confirmation dialogs or a star-code picker. The presenter supplies the items
 * and, while subscribed between onResume and onPause, sends back events that refresh the list,
 * show toasts, publish results or launch calendar and clipboard actions. A phone number taken from
 * the creation or configuration bundle is handed to the presenter before any item runs. Most taps
 * close the holding dialog at once, but taps that wait for an asynchronous answer keep it open
 * until the matching event arrives.
 */
package com.lanvino.voip.ui.main.dialer.quickstart

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.provider.CalendarContract
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.annotations.InjectView
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.branding.Branding
import com.lanvino.common.uiframework.branding.ColorBackgroundSolid
import com.lanvino.common.uiframework.branding.ColorTextContrasted
import com.lanvino.common.uiframework.dialogs.ScreenHolderDialog
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.uiframework.screens.IScreenEnum
import com.lanvino.common.util.AndroidUtils
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.misc.EScreenList
import kotlin.NoWhenBranchMatchedException

@Layout(R.layout.quick_start_v2)
class QuickStartScreen : AbstractScreen<QuickStartPresenter>() {

    /**
     * Built in onCreate. ITEM_LIST_CHANGED events use it, so it must exist before
     * presenter.subscribe runs in onResume.
     */
    private lateinit var adapter: QuickStartAdapter

    @InjectView(R.id.quick_start_list)
    private lateinit var recycler: RecyclerView
    /**
     * The title text and its container are coloured from the ColorNavBar setting through these
     * annotations, not in code.
     */
    @ColorTextContrasted(ESetting.ColorNavBar)
    @InjectView(R.id.dialog_screen_title)
    private lateinit var title: TextView
    @ColorBackgroundSolid(ESetting.ColorNavBar)
    @InjectView(R.id.dialog_screen_title_container)
    private lateinit var titleContainer: ViewGroup

    /**
     * Sent as the data of EXECUTION_FINISHED and passed unchanged to publishResultObject.
     */
    class Result(val ok: Boolean, val errorTitle: String, val errorMessage: String)

    /**
     * Returns null; the header text is set directly on the injected title view in onCreate.
     */
    override fun getTitle(): String? {
        return null
    }

    /**
     * Read from BriaGraph on each access, not cached in a field.
     */
    private val branding: Branding get() = BriaGraph.branding

    override fun getPresenterClass(): Class<out QuickStartPresenter> {
        return QuickStartPresenter::class.java
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        title.setText(R.string.tQuickStartMenu)

        recycler.layoutManager = LinearLayoutManager(activity)

        // The method reference sends every row tap to onItemClick.
        adapter = QuickStartAdapter(this::onItemClick, branding)
        adapter.setItems(presenter.items)
        recycler.adapter = adapter

        setConfigurationUsingBundle(savedInstanceState)
    }

    override fun onNewConfig(configuration: Bundle?) {
        super.onNewConfig(configuration)
        setConfigurationUsingBundle(configuration)
    }

    /**
     * A null bundle and a bundle without KEY_PHONE_NUMBER both pass "", so a number from an
     * earlier configuration is replaced, not kept.
     */
    private fun setConfigurationUsingBundle(bundle: Bundle?) {
        if (bundle == null) {
            presenter.setPhoneNumber("")
        } else {
            presenter.setPhoneNumber(bundle.getString(KEY_PHONE_NUMBER, ""))
        }
    }

    override fun onResume() {
        super.onResume()
        // Subscribing here and unsubscribing in onPause means presenter events reach
        // onPresenterEvent only while the screen is resumed.
        presenter.subscribe(this)
    }

    override fun onPause(finishing: Boolean) {
        super.onPause(finishing)
        presenter.unsubscribe()
    }

    override fun onDestroy(finishing: Boolean) {
        super.onDestroy(finishing)
        destroyPresenter()
    }

    override fun onPresenterEvent(event: PresenterEvent) {
        // event.type must be a QuickStartPresenter.Events value, or the cast throws
        // ClassCastException. Every enum constant has a branch, so the when needs no else.
        when (event.type as QuickStartPresenter.Events) {
            QuickStartPresenter.Events.ITEM_LIST_CHANGED -> {
                adapter.setItems(presenter.items)
            }
            QuickStartPresenter.Events.NOTIFICATION -> {
                // Expects at least two strings, a heading then a message. For example, ["Error",
                // "Timeout"] shows "Error: Timeout".
                val strings = event.data as Array<String>
                toastLong("${strings[0]}: ${strings[1]}")
            }
            QuickStartPresenter.Events.EXECUTION_FINISHED -> {
                val result = event.data as Result
                publishResultObject(result)
            }
            QuickStartPresenter.Events.CALENDAR_INFO_READY -> {
                // Answer to executeScheduleCollabConference. The holding dialog, left open by
                // onItemClick, is closed before the calendar insert screen opens.
                dismissScreenHolderDialog()
                addEventToCalendar(getString(R.string.comm_log_vccs_call), event.data as String)
            }
            QuickStartPresenter.Events.COPY_VCCS_URL_READY -> {
                dismissScreenHolderDialog()
                // Answer to executeCopyConferenceLinkToClipboard. The data string is copied under
                // the join-link label.
                AndroidUtils.copyTextToClipboard(activity, event.data as String, getString(R.string.tCollab_JoinCollabLink))
                toastLong(R.string.tCollab_JoinLinkCopiedToClipboard)
            }
            QuickStartPresenter.Events.SHOW_MAX_CALLS_REACHED_DIALOG -> {
                showDialog(DIALOG_MAX_NUM_OF_CALLS_REACHED)
            }
            QuickStartPresenter.Events.DISMISS_ACTIONS_DIALOG -> {
                dismissScreenHolderDialog()
            }
        }
    }

    private fun onItemClick(item: QuickStartDataProvider.Item) {
        // Starts true, so the holding dialog closes after the tap. Branches that open another
        // screen or dialog, or that wait for a presenter event, set it to false.
        var finishActivity = true

        when (val coreItem = item.coreItem) {
            is QuickStartDataProvider.Item.CoreItem.EnumItem -> {
                when (coreItem.value) {
                    QuickStartDataProvider.EQuickStartItem.StarCodes -> {
                        showScreenForResult(EScreenList.STAR_CODES)
                        finishActivity = false
                    }
                    QuickStartDataProvider.EQuickStartItem.StartCollabConference -> {
                        // When a conference already exists, the user must confirm in
                        // DIALOG_VCCS_HOST_CONFIRM first. Otherwise the conference starts at once
                        // and the dialog closes.
                        if (presenter.hasConference()) {
                            showDialog(DIALOG_VCCS_HOST_CONFIRM)
                            finishActivity = false
                        } else {
                            presenter.executeStartCollabConference()
                        }
                    }
                    QuickStartDataProvider.EQuickStartItem.ScheduleCollabConference -> {
                        // The holding dialog stays open until CALENDAR_INFO_READY arrives with the
                        // text for the calendar event.
                        presenter.executeScheduleCollabConference()
                        toastLong(R.string.tCollab_PleaseWaitToGetConferenceInfo)
                        finishActivity = false
                    }
                    QuickStartDataProvider.EQuickStartItem.CopyConferenceLinkToClipboard -> {
                        // The holding dialog stays open until COPY_VCCS_URL_READY arrives with the
                        // link.
                        presenter.executeCopyConferenceLinkToClipboard()
                        toastLong(R.string.tCollab_PleaseWaitToGetConferenceInfo)
                        finishActivity = false
                    }
                    else -> {
                        // Every other enum item runs through the presenter's generic path, then
                        // the dialog is closed.
                        presenter.executeQuickStartItem(coreItem.value)
                    }
                }
            }
            is QuickStartDataProvider.Item.CoreItem.CustomItem -> {
                presenter.executeCustomQuickStartItem(coreItem.value)
            }
            else -> throw NoWhenBranchMatchedException()
        }

        if (finishActivity) {
            dismissScreenHolderDialog()
        }
    }

    /**
     * Only the two ids from the companion object are built here. Any other id falls through to
     * super.createDialog.
     */
    override fun createDialog(dialogId: Int, bundle: Bundle?): Dialog? {
        when (dialogId) {
            DIALOG_VCCS_HOST_CONFIRM -> {
                return AlertDialog.Builder(activity)
                        .setTitle(R.string.tCollab_AnotherConferenceTitle)
                        .setMessage(R.string.tCollab_AnotherConferenceText)
                        .setPositiveButton(R.string.tCollab_AnotherConferencePositive) { _, _ ->
                            presenter.startCollabAsHost()
                            // Confirming starts the conference as host, then closes the holding
                            // dialog. Cancelling only closes it.
                            dismissScreenHolderDialog() }
                        .setNegativeButton(R.string.tCollab_AnotherConferenceNegative) { _, _ -> dismissScreenHolderDialog() }
                        .setCancelable(true)
                        .create()
            }
            DIALOG_MAX_NUM_OF_CALLS_REACHED -> {
                return AlertDialog.Builder(activity)
                        .setMessage(R.string.msgTooManyCalls)
                        .setPositiveButton(android.R.string.ok) { _, _ -> dismissScreenHolderDialog() }
                        .create()
            }
        }
        return super.createDialog(dialogId, bundle)
    }

    override fun createDialogForResult(screenId: IScreenEnum, bundle: Bundle): ScreenHolderDialog? {
        // STAR_CODES opens in a ScreenHolderDialog with style 0 and no title, and the caller's
        // bundle is forwarded. The choice comes back through onNewMessage.
        if (screenId == EScreenList.STAR_CODES) {
            return ScreenHolderDialog.builder(activity)
                    .screen(EScreenList.STAR_CODES)
                    .style(0)
                    .showTitle(false)
                    .bundle(bundle)
                    .build()
        }
        return super.createDialogForResult(screenId, bundle)
    }

    override fun onNewMessage(bundle: Bundle, senderScreen: IScreenEnum) {
        super.onNewMessage(bundle, senderScreen)
        if (senderScreen == EScreenList.STAR_CODES) {
            // These keys must match the ones the star-code screen puts in its reply. A missing
            // code gives null and a missing flag gives false, and both are passed to callStarCode
            // as they are.
            val code = bundle.getString("RESULT_SELECTED_STAR_CODE")
            val isDTMF = bundle.getBoolean("RESULT_SELECTED_IS_DTMF")
            presenter.callStarCode(code, isDTMF)
        }
    }

    private fun addEventToCalendar(title: String, description: String) {
        // Begin and end are both read from the clock here, so the proposed event starts and ends
        // at the moment of insertion.
        val beginTime = System.currentTimeMillis()
        val endTime = System.currentTimeMillis()
        val intent = Intent(Intent.ACTION_INSERT)
                .setData(CalendarContract.Events.CONTENT_URI)
                .putExtra(CalendarContract.Events.TITLE, title)
                .putExtra(CalendarContract.Events.DESCRIPTION, description)
                .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, beginTime)
                .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endTime)
        // resolveActivity returns null when no app handles the insert intent. In that case a toast
        // appears instead of a crash from startActivity.
        if (intent.resolveActivity(activity.packageManager) != null) {
            activity.startActivity(intent)
        } else {
            toastLong(R.string.tCollab_MissingCalendarAppOnDevice)
        }
    }

    companion object {
        private const val TAG = "QuickStartScreen"

        /**
         * Key read from the creation and configuration bundles in setConfigurationUsingBundle.
         */
        const val KEY_PHONE_NUMBER: String = "KEY_PHONE_NUMBER"

        /**
         * Ids for createDialog and showDialog. They must stay different from each other and from
         * ids handled by super.createDialog.
         */
        private const val DIALOG_VCCS_HOST_CONFIRM = 0xD00001
        private const val DIALOG_MAX_NUM_OF_CALLS_REACHED = 0xD00002
    }
}
