/*
 * Lets the user answer during a call with either a preset response or a custom typed message.
 * onCreate reads a chat-info Bundle from savedInstanceState and fills the list from the presenter.
 * It also wires the text field's watcher and editor action. Tapping a row or sending custom text
 * writes the chosen text under "INPUT_TEXT" into that shared Bundle and publishes a copy as the
 * screen's result. While the keyguard is locked, the window is set to show over it and the custom
 * field is disabled, which leaves only the preset responses.
 */
package com.lanvino.voip.ui.call.screens

import android.app.KeyguardManager
import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.view.KeyEvent
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.annotations.Clickable
import com.lanvino.common.uiframework.annotations.InjectView
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.branding.RippleOnTouchUnbounded
import com.lanvino.common.uiframework.lists.recycler.RecyclerToolkit
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.util.TextWatcherAdapter
import com.lanvino.common.util.im.SdkStringCutter
import com.lanvino.voip.R

@Layout(R.layout.call_quick_responses)
class QuickResponseScreen : AbstractScreen<QuickResponsePresenter>() {

    /**
     * Holds the chat info read in onCreate. It is required by onItemClick and sendResponse, and
     * onDestroy sets it back to null.
     */
    private var mChatInfo:Bundle? = null
    private val recyclerToolkit: RecyclerToolkit
        get() = BriaGraph.recyclerToolkit

    @InjectView(R.id.quick_responses_list)
    private lateinit var mList:RecyclerView

    @InjectView(R.id.quick_responses_custom)
    private lateinit var mCustomMessageField: EditText

    @Clickable
    @RippleOnTouchUnbounded(ESetting.ColorCallSelection)
    @InjectView(R.id.quick_responses_send)
    private lateinit var mSendButton: ImageView

    override fun getPresenterClass(): Class<out QuickResponsePresenter>? {
        return QuickResponsePresenter::class.java
    }

    override fun getTitle(): String? {
        return getString(R.string.tQuickResponses)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val kgManager = getActivity().getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
        if (kgManager.isKeyguardLocked) {
            // Uses the holder dialog's window only when the screen is in a dialog and that dialog
            // exists; otherwise it uses the activity's window.
            val wnd: Window? =
                if (isInsideDialog && screenHolderDialog != null) screenHolderDialog!!.window else getActivity().window

            if (wnd != null) {
                wnd.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                wnd.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD)
                wnd.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED)

            }
        }

        // Without a state bundle there is no chat info, so the screen sets up nothing, dismisses
        // its dialog if it is in one, and returns.
        if (savedInstanceState == null) {
            if (isInsideDialog) dismissScreenHolderDialog()
            return
        }

        // A missing chat-info Bundle stops setup with an exception instead of leaving mChatInfo
        // null for the send paths.
        mChatInfo = savedInstanceState.getParcelable<Bundle>(KEY_CHAT_INFO) ?:
            throw IllegalArgumentException("Place an android.os.Bundle with chat info into the 'CHAT_INFO' value")

        val adapter = QuickResponseAdapter(getPresenter().responses, ::onItemClick, recyclerToolkit)
        mList.adapter = adapter
        mList.layoutManager = LinearLayoutManager(activity)
        updateSendButton()
        mCustomMessageField.addTextChangedListener(mCustomMessageWatcher)
        mCustomMessageField.setOnEditorActionListener { _, actionId, event ->
            var handled = false
            // Counts only the ENTER key-down, so the matching key-up does not send a second time.
            val clickKeyPressed = event != null && event.keyCode == KeyEvent.KEYCODE_ENTER &&
                    event.action == KeyEvent.ACTION_DOWN
            if(actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT
                    || clickKeyPressed) {
                val fieldStr = mCustomMessageField.text.toString()
                // Text made only of spaces or control characters is not sent, and the action is
                // returned as unhandled.
                if (fieldStr.trim { it <= ' ' }.isNotEmpty()) {
                    sendResponse()
                    hideKeyboard()

                    handled = true
                }
            }
            handled
        }

        // Checked again after setup, so the disabled field and error hint apply only while the
        // device is locked.
        if (kgManager.isKeyguardLocked) {
            mCustomMessageField.isEnabled = false
            mCustomMessageField.setHint(R.string.tCallQuickResponsesErrorHint)
        }
    }

    override fun onClick(view: View) {
        super.onClick(view)

        when (view.id) {
            R.id.quick_responses_send -> sendResponse()
        }
    }

    private val mCustomMessageWatcher: TextWatcherAdapter = object : TextWatcherAdapter() {
        override fun onTextChanged(text: CharSequence, start: Int, before: Int, count: Int) {
            // Example: pasting 1005 characters shows the toast here, and afterTextChanged then
            // cuts the text.
            if (mCustomMessageField.getText().length > 1000) {
                toastLong(R.string.tMaxMeassage)
            }
        }

        override fun afterTextChanged(s: Editable) {
            if (s.length > 1000) {
                // Passes the editable to SdkStringCutter.truncate with the same 1000 limit that
                // triggers the toast.
                SdkStringCutter.truncate(s, 1000)
            }
            // Runs after any truncation, so the button state matches the final text.
            updateSendButton()
        }
    }

    private fun onItemClick(item:String) {
        mChatInfo!!.putString("INPUT_TEXT", item)
        // Publishes a copy of the Bundle, so later writes of INPUT_TEXT to mChatInfo do not alter
        // a result that was already sent.
        val data = Bundle(mChatInfo!!)
        publishResult(data)
    }

    private fun sendResponse() {
        val customText = mCustomMessageField.getText().toString()
        // Overwrites any INPUT_TEXT left by an earlier send or row tap on the same Bundle.
        mChatInfo!!.putString("INPUT_TEXT", customText)
        val data = Bundle(mChatInfo!!)

        publishResult(data)
    }

    private fun updateSendButton() {
        val fieldStr = mCustomMessageField.getText().toString()
        // The send button is enabled only for text that is not blank after trimming.
        mSendButton.setEnabled(fieldStr.trim().isNotEmpty())
    }

    override fun onDestroy(isFinishing: Boolean) {
        super.onDestroy(isFinishing)

        // Detaches the watcher before the screen is torn down, so it stops calling into the
        // destroyed views.
        mCustomMessageField.removeTextChangedListener(mCustomMessageWatcher)
        mChatInfo = null
        destroyPresenter()
    }

    override fun onPresenterEvent(event: PresenterEvent) {
    }

    override fun onSaveState(stateBundle: Bundle) {
        // Keeps the typed custom text so it can be restored into the field.
        stateBundle.putString(KEY_TEXT_STATE, mCustomMessageField.getText().toString())
        super.onSaveState(stateBundle)
    }

    override fun onRestoreState(stateBundle: Bundle) {
        super.onRestoreState(stateBundle)

        // A missing key yields null, which leaves the field empty.
        val strText = stateBundle.getString(KEY_TEXT_STATE)
        mCustomMessageField.setText(strText)
    }

    companion object {

        private const val KEY_TEXT_STATE = "KEY_TEXT_STATE"
        /**
         * The key under which onCreate expects the chat-info Bundle in the incoming state.
         */
        const val KEY_CHAT_INFO:String = "CHAT_INFO"
    }
}
