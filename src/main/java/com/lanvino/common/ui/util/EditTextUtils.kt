/*
 * Gives an EditText focus without losing the caret or selection it had, which is put back if
 * requesting focus moved it.
 */
package com.lanvino.common.ui.util

import android.widget.EditText

object EditTextUtils {

	fun requestFocusAndPreserveSelection(editText: EditText) {
		val selectionStart = editText.selectionStart
		val selectionEnd = editText.selectionEnd

		editText.requestFocus()

		if (editText.selectionStart != selectionStart || editText.selectionEnd != selectionEnd) {
			editText.setSelection(selectionStart, selectionEnd)
		}
	}
}
