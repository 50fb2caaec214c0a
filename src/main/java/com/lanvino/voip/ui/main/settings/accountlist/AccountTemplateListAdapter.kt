/*
 * Shows a list of account templates as a RecyclerView, mixing header rows (some with a progress
 * spinner), clickable template rows and info rows. getItemViewType turns each item's subtype into
 * a layout resource id. onCreateViewHolder inflates that layout and uses the same id to pick the
 * holder class. onBindViewHolder then casts the item back to the type that holder expects. These
 * three mappings must stay in step, because a new data subtype missing from any of them throws.
 */
package com.lanvino.voip.ui.main.settings.accountlist

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.kotlin.ensure
import com.lanvino.common.ui.getGlideSafe
import com.lanvino.common.ui.setVisible
import com.lanvino.common.uiframework.branding.Branding
import com.lanvino.common.uiframework.lists.recycler.inflateForRecycler
import com.lanvino.common.uireusable.datatypes.AccountTemplateListItemData
import com.lanvino.voip.R

class AccountTemplateListAdapter(
	private val dataProvider: List<AccountTemplateListItemData>,
	private val onTemplateClicked: (AccountTemplateListItemData.Template) -> Unit,
	private val branding: Branding
) : RecyclerView.Adapter<AccountTemplateListAdapter.ViewHolder>() {

	override fun getItemCount(): Int = dataProvider.size

	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
		inflateForRecycler(parent, viewType).let { view ->
			when (viewType) {
				R.layout.account_template_header_p -> ViewHolder.Header(view, branding)
				R.layout.account_template_item_p -> ViewHolder.Template(view).apply {
					// The click listener and ripple are attached once, when the holder is created,
					// rather than on every bind.
					itemView.setOnClickListener {
						// Reads the template bound most recently, because the holder is reused for
						// different positions and the field is replaced on each bind.
						onTemplateClicked(this.template)
					}
					branding.rippleOnTouchBounded(itemView, ESetting.ColorSelection)
				}
				R.layout.account_template_item_info -> ViewHolder.Info(view)
				else -> throw RuntimeException("Unknown viewType $viewType")
			}
		}

	override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
		val data = dataProvider[position]
		// The when is used as an expression, so the else Unit branch gives the Header case a value
		// when the item is neither header type.
		when (viewHolder) {
			is ViewHolder.Header -> {
				if (data is AccountTemplateListItemData.Header)
					viewHolder.bind(data)
				else if (data is AccountTemplateListItemData.HeaderWithProgress)
					viewHolder.bind(data)
				else Unit
			}
			is ViewHolder.Template -> viewHolder.bind(data as AccountTemplateListItemData.Template)
			is ViewHolder.Info -> viewHolder.bind(data as AccountTemplateListItemData.Info)
		}.ensure
	}

	/**
	 * The layout id itself serves as the view type. Header and HeaderWithProgress share one layout
	 * and so share the Header holder, and onBindViewHolder picks the matching bind overload.
	 */
	override fun getItemViewType(position: Int): Int =
		when (val data = dataProvider[position]) {
			is AccountTemplateListItemData.Header -> R.layout.account_template_header_p
			is AccountTemplateListItemData.HeaderWithProgress -> R.layout.account_template_header_p
			is AccountTemplateListItemData.Info -> R.layout.account_template_item_info
			is AccountTemplateListItemData.Template -> R.layout.account_template_item_p
			else -> throw RuntimeException("$data")
		}

	sealed class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

		class Template(itemView: View) : ViewHolder(itemView) {
			val icon: ImageView = itemView.findViewById(R.id.account_template_item_icon)
			val name: TextView = itemView.findViewById(R.id.account_template_item_name)
			lateinit var template: AccountTemplateListItemData.Template
			
			fun bind(template: AccountTemplateListItemData.Template) {
				this.template = template

				getGlideSafe(icon).apply {
					// Two fixed names load drawables bundled with the app. Any other value is
					// passed to Glide as a URI, with the loading drawable shown until the image
					// arrives.
					when (template.iconUri) {
						"account_template_generic" -> load(R.drawable.account_template_generic).into(icon)
						"account_template_generic_xmpp" -> load(R.drawable.account_template_generic_xmpp).into(icon)
						else -> load(template.iconUri).placeholder(R.drawable.account_template_loading).into(icon)
					}
				}

				name.text = template.text
			}
		}

		class Header(itemView: View, branding: Branding) : ViewHolder(itemView) {
			val title: TextView = itemView.findViewById(R.id.account_template_header_title)
			val progressBar: ProgressBar = itemView.findViewById(R.id.account_template_header_progress)

			/**
			 * The progress bar is tinted once per holder, so rebinding does not repeat the call.
			 */
			init {
				branding.colorProgressBar(progressBar, ESetting.ColorBrandTint)
			}

			fun bind(item: AccountTemplateListItemData.Header) {
				title.text = item.text
				// The spinner is hidden explicitly because a reused holder may still show it from
				// an earlier HeaderWithProgress.
				progressBar.setVisible(false)
			}

			fun bind(item: AccountTemplateListItemData.HeaderWithProgress) {
				title.text = item.text
				progressBar.setVisible(item.showProgressIndicator)
			}
		}

		class Info(itemView: View) : ViewHolder(itemView) {
			val text: TextView = itemView.findViewById(R.id.account_template_item_info_text)

			fun bind(info: AccountTemplateListItemData.Info) {
				text.text = info.text
			}

		}

	}

}
