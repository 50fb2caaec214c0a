/*
 * Shows a dialog list of one buddy's numbers and returns the one the user taps. `onCreate` reads
 * the encoded buddy key and the SIP flag from the bundle, initialises the presenter, and then adds
 * one text row and one divider for each number in `presenter.numbers`. A tap builds a result
 * bundle with the re-encoded buddy key, the number string and, when it can be resolved, a
 * `PhoneNumber`. It then publishes that bundle and dismisses the dialog, in that order.
 */
package com.lanvino.voip.ui.main.contacts

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import com.lanvino.common.controller.im.ChatParticipantBundler
import com.lanvino.common.controller.im.SipChatParticipantKey
import com.lanvino.common.controller.im.XmppChatParticipantKey
import com.lanvino.common.controller.im.toBundle
import com.lanvino.common.uiframework.annotations.InjectView
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.util.CrashInDebug
import com.lanvino.voip.R

@Layout(R.layout.buddy_number_chooser)
class ChooseNumberOfBuddyScreen : AbstractScreen<ChooseNumberOfBuddyPresenter>() {

    @InjectView(R.id.buddy_number_chooser_linear_layout)
    private lateinit var  mLinearLayout: LinearLayout

    override fun getTitle(): String? = null
    override fun getPresenterClass() = ChooseNumberOfBuddyPresenter::class.java

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The input arguments arrive through this bundle. Without `IN_BUDDY_KEY` the presenter is
        // never initialised, `numbers` stays empty, and the dialog has no rows.
        if (savedInstanceState != null && savedInstanceState.containsKey(IN_BUDDY_KEY)) {
            val key = savedInstanceState.getBundle(IN_BUDDY_KEY)
            // A missing `IS_SIP_BUDDY` means the key is decoded as an XMPP key.
            var isSipBuddy = false
            if (savedInstanceState.containsKey(IS_SIP_BUDDY)) {
                isSipBuddy = savedInstanceState.getBoolean(IS_SIP_BUDDY)
            }
            val chatParticipantKey = if (isSipBuddy) {
                ChatParticipantBundler.fromBundleSip(key)
            } else {
                ChatParticipantBundler.fromBundle(key)
            }

            // On a fresh presenter, every failing path leaves `numbers` empty, so the loop below
            // adds nothing after the screen is aborted.
            if (!presenter.init(chatParticipantKey, isSipBuddy)) {
                abortScreenCreation()
                CrashInDebug.with(TAG, "init presenter failed")
            }
        }

        // Each row is followed by a divider, which means the last row also gets one.
        presenter.numbers.forEach { number ->
            val textView = View.inflate(activity, R.layout.dialog_list_item, null) as TextView
            textView.text = number
            textView.setOnClickListener {
                val resultBundle = Bundle()
                // The key is encoded again based on its runtime type. A key of any other type is
                // published as an empty bundle.
                val key = if (presenter.buddyKey is XmppChatParticipantKey) {
                    (presenter.buddyKey as XmppChatParticipantKey).toBundle()
                } else if (presenter.buddyKey is SipChatParticipantKey) {
                    (presenter.buddyKey as SipChatParticipantKey).toBundle()
                } else {
                    Bundle()
                }
                resultBundle.putBundle(RESULT_BUDDY_KEY, key)
                resultBundle.putString(RESULT_SELECTED_NUMBER, number)
                // Only SIP buddies can resolve to a `PhoneNumber`, so XMPP results carry just the
                // number string.
                val phoneNumber = ChooseNumberOfBuddyPresenter.getPhoneNumber(number, presenter.buddy)
                    if (phoneNumber != null) {
                        resultBundle.putParcelable(RESULT_SELECTED_PHONE_NUMBER, phoneNumber)
                    }
                publishResult(resultBundle)
                dismissScreenHolderDialog()
            }
            mLinearLayout.addView(textView)

            val view = View(activity)
            // The divider spans the full width, with its height taken from the `divider_height`
            // dimension.
            val paddingInPixels = activity.resources.getDimensionPixelSize(R.dimen.divider_height)
            val lp = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, paddingInPixels)
            view.setBackgroundColor(activity.resources.getColor(R.color.primary_light))
            mLinearLayout.addView(view, lp)
        }
    }

    override fun onPresenterEvent(event: PresenterEvent) {}

    companion object {
        private const val TAG = "ChooseNumberOfBuddyScreen"
        /**
         * `IN_BUDDY_KEY` and `IS_SIP_BUDDY` are input keys. The `RESULT_*` keys name entries in
         * the published result bundle.
         */
        const val IN_BUDDY_KEY = "IN_BUDDY_KEY"
        const val RESULT_BUDDY_KEY = "RESULT_BUDDY_KEY"
        const val RESULT_SELECTED_NUMBER = "RESULT_SELECTED_NUMBER"
        const val RESULT_SELECTED_PHONE_NUMBER = "RESULT_SELECTED_PHONE_NUMBER"
        const val IS_SIP_BUDDY = "IS_SIP_BUDDY"
    }
}
