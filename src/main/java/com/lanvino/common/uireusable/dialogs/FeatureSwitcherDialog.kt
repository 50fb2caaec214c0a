/*
 * Shows a developer dialog that lists boolean feature settings and flips one each time its row
 * button is pressed. onCreate builds the list from getFeatures, gives it to Adapter and feeds the
 * same names to the letter indexer. A click goes through onClick, which writes the negated value
 * to settings and rebinds every row, so labels and button texts are re-read from settings. The
 * adapter only reads settings; all writes happen in the dialog.
 */
package com.lanvino.common.uireusable.dialogs

import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import androidx.appcompat.app.AppCompatDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lanvino.common.R
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader
import com.lanvino.common.controller.settings.core.Settings
import com.lanvino.common.controller.settings.core.types.SettingType
import com.lanvino.common.customelements.IndexLettersAZ
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.lists.recycler.inflateForRecycler
import com.lanvino.common.util.Utils

/**
 * Developer-only dialog allowing developers to quickly switch feature flags on and off.
 */
class FeatureSwitcherDialog(context: Context) : AppCompatDialog(context) {

    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: Adapter

    /**
     * Re-read from BriaGraph on every access instead of being cached in a field.
     */
    private val settings: Settings get() = BriaGraph.settings

    /** Simple data item for the list */
    class Item(val name: String, val setting: ESetting)

    init {
        setCanceledOnTouchOutside(true)
        setCancelable(true)
        setTitle(R.string.dev_features_title)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val contentView = View.inflate(context, R.layout.dev_features, null)
        setContentView(contentView)

        recyclerView = contentView.findViewById(R.id.dev_features_recycler)
        // getFeatures is called again for the indexer below; it is deterministic, so both lists
        // have the same order and positions.
        adapter = Adapter(settings = settings, items = getFeatures(), onClick = ::onClick)
        recyclerView.adapter = adapter

        val indexerView: IndexLettersAZ = contentView.findViewById(R.id.dev_features_indexer)
        // The cast throws ClassCastException unless the recycler's layout manager is a
        // LinearLayoutManager.
        indexerView.setRecyclerLayoutManager(recyclerView.layoutManager as LinearLayoutManager)
        indexerView.updateClusters(items = getFeatures()) { it.name }
    }

    override fun show() {
        super.show()
        // The layout is set after super.show(), so the dialog fills the screen in both directions.
        window!!.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
    }

    /**
     * Keeps settings whose enum name starts with "feature" in any case and whose type is Boolean,
     * adds VideoShowFps, sorts by enum name, then drops "Feature" (case-sensitive) from the
     * display name, e.g. FeatureAddGpsSipHeader becomes "AddGpsSipHeader".
     */
    private fun getFeatures(): List<Item> = ESetting.values()
            .filter { it.name.startsWith("feature", true) }
            .filter { it.type == SettingType.Boolean() }
            .plus(ESetting.VideoShowFps)
            .sortedBy { it.name }
            .map { Item(it.name.replace("Feature", ""), it) }

    private fun onClick(setting: ESetting) {
        val value = settings.getBool(setting)
        settings.set(setting, !value)
        // A full refresh is needed because the adapter keeps no state and each bind reads the new
        // value from settings.
        adapter.notifyDataSetChanged()
    }

    /** Class definitions, ViewHolder and Adapter as needed by [RecyclerView] */

    class Adapter(
        val items: List<Item>,
        private val settings: ISettingsReader<ESetting>,
        private val onClick: (ESetting) -> Unit
    ) : RecyclerView.Adapter<Adapter.ViewHolder>() {

        override fun getItemCount() = items.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = inflateForRecycler(parent, R.layout.dev_feature_item)
            // The listener is attached once per holder and reads holder.item at click time, so a
            // recycled holder toggles whatever item it is currently bound to.
            return ViewHolder(view).apply { button.setOnClickListener { onClick(item.setting) } }
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val item = items[position]
            // Storing the item here is what the click listener later uses; it must happen on every
            // bind.
            holder.item = item

            val isOn = settings.getBool(item.setting)
            holder.label.text = Utils.Text.splitCamelCase(item.name)

            holder.label.setTextColor(if (isOn) 0xFF388E3C.toInt() else 0x88E65100.toInt())
            holder.button.setText(if (isOn) R.string.dev_feature_disable else R.string.dev_feature_enable)
        }

        class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            lateinit var item: Item
            val label: TextView = itemView.findViewById(R.id.dev_feature_item_label)
            val button: TextView = itemView.findViewById(R.id.dev_feature_item_button)
        }
    }
}
