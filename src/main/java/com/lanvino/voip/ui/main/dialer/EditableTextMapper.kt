package com.lanvino.voip.ui.main.dialer

import com.jakewharton.rxbinding2.widget.TextViewAfterTextChangeEvent

import io.reactivex.functions.Function

// Maps a text change event to its text, or a single space when there is no editable
object EditableTextMapper : Function<TextViewAfterTextChangeEvent, String> {
    override fun apply(e: TextViewAfterTextChangeEvent): String {
        // A null editable yields a single space, never null or an empty string.
        return if (e.editable() == null) " " else e.editable().toString()
    }
}
