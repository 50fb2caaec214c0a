package com.lanvino.common.customelements.internal

import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Spinner

/**
 * Filling a spinner with plain text entries and listening to its selection.
 */
object SpinnerUtils {

    /** Shows [entries] in [spinner], in the given order (position 0 is the first). */
    @JvmStatic
    fun populateSpinner(spinner: Spinner, vararg entries: String) {
        val adapter = ArrayAdapter(spinner.context, android.R.layout.simple_spinner_item, entries.toList())
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinner.adapter = adapter
    }

    @JvmStatic
    @JvmName("populateSpinnerWithArray")
    fun populateSpinner(spinner: Spinner, entries: Array<String>) {
        populateSpinner(spinner, *entries)
    }

    @JvmStatic
    fun setSpinnerListener(spinner: Spinner, listener: OnItemSelectedAdapter?) {
        spinner.onItemSelectedListener = listener
    }

    /**
     * A selection listener for which only the choice of an entry matters: losing the selection
     * leaves the last choice in force.
     */
    abstract class OnItemSelectedAdapter : AdapterView.OnItemSelectedListener {
        override fun onNothingSelected(parent: AdapterView<*>?) {
            // The last chosen entry stays in force.
        }
    }
}
