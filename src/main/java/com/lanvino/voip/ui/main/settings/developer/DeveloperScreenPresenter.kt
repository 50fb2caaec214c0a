package com.lanvino.voip.ui.main.settings.developer

import android.os.SystemClock
import android.widget.Toast
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.lists.iconized.IconizedListItem
import com.lanvino.common.uiframework.presenters.AbstractPresenter
import com.lanvino.common.uireusable.dataprovider.ISimpleDataProvider
import com.lanvino.common.util.Log
import com.lanvino.voip.R

/**
 * The developer screen's list: a first row that runs a settings read benchmark, then one row per
 * setting with its current value, which the screen moves and removes to try the list widgets.
 */
class DeveloperScreenPresenter : AbstractPresenter() {

    companion object {
        private const val TAG = "DeveloperScreenPresenter"
        private const val BENCHMARK_ROUNDS = 100
        const val BENCHMARK_ITEM_ID = "settings_benchmark"
    }

    private val mItems: MutableList<IconizedListItem> = ArrayList()

    val dataProvider: ISimpleDataProvider<IconizedListItem> = object : ISimpleDataProvider<IconizedListItem> {
        override fun getItemsCount(): Int = mItems.size

        override fun getItemAt(position: Int): IconizedListItem = mItems[position]

        override fun clean() = mItems.clear()
    }

    /**
     * Builds the list again: the benchmark row, then the settings in name order.
     */
    fun initData() {
        mItems.clear()
        mItems.add(IconizedListItem(BENCHMARK_ITEM_ID, getString(R.string.tDeveloperSettingsBenchmark), 0))
        ESetting.values().sortedBy { it.name }.forEach {
            mItems.add(IconizedListItem(it, it.name, 0, readAsText(it)))
        }
    }

    fun removeItemAt(position: Int): IconizedListItem = mItems.removeAt(position)

    fun addItemAt(position: Int, item: IconizedListItem) {
        mItems.add(position.coerceIn(0, mItems.size), item)
    }

    /**
     * Reads every setting [BENCHMARK_ROUNDS] times and reports the average time of one full read
     * (in a toast and the log); returns it in microseconds.
     */
    fun doSettingsBenchmark(): Long {
        val settings = ESetting.values()
        val start = SystemClock.elapsedRealtimeNanos()
        repeat(BENCHMARK_ROUNDS) {
            settings.forEach { readAsText(it) }
        }
        val averageMicros = (SystemClock.elapsedRealtimeNanos() - start) / BENCHMARK_ROUNDS / 1000
        val message = getString(R.string.tDeveloperSettingsBenchmarkResult, settings.size, averageMicros)
        Log.d(TAG, message)
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
        return averageMicros
    }

    /**
     * The setting's value as the settings store keeps it (text for every type).
     */
    private fun readAsText(setting: ESetting): String = BriaGraph.settings.getStr(setting)
}
