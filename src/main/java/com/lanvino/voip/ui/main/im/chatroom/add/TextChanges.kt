package com.lanvino.voip.ui.main.im.chatroom.add

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

/**
 * Calls [action] with the whole text after each change of this field's text; returns the watcher,
 * so it can be removed.
 */
fun EditText.afterChange(action: (String) -> Unit): TextWatcher {
    val watcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit

        override fun afterTextChanged(s: Editable?) {
            action(s?.toString() ?: "")
        }
    }
    addTextChangedListener(watcher)
    return watcher
}
