/*
 * Shows a searchable list of account templates from the presenter and returns the one the user
 * picks to whoever opened the screen. The presenter owns both the item list and the filter. The
 * screen hands presenter.items to the adapter, sends search text to presenter.filterBy, and
 * redraws when the presenter posts LIST_RELOADED. Presenter events are handled only between
 * onResume and onPause, where it subscribes and unsubscribes. The list's layout state and the
 * search view state go into the saved bundle and are restored in onCreate.
 */
package com.lanvino.voip.ui.main.settings.accountlist

import android.content.Context
import android.os.Bundle
import android.view.MenuItem

import androidx.recyclerview.widget.RecyclerView

import com.lanvino.common.controller.settings.branding.AccountTemplate
import com.lanvino.common.kotlin.ensure
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.annotations.InjectView
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.annotations.Menu
import com.lanvino.common.uiframework.branding.Branding
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.common.uireusable.CustomSearchView
import com.lanvino.common.uireusable.PatchedLinearLayoutManager
import com.lanvino.common.uireusable.datatypes.AccountTemplateListItemData
import com.lanvino.voip.R

@Layout(R.layout.account_template_list_screen_p)
@Menu(R.menu.account_template_list_menu)
class AccountTemplateListScreen : AbstractScreen<AccountTemplateListPresenter>() {

	companion object {
		/**
		 * Entire list state after screen rotation
		 * Identyfikator stanu zapamiętywania widoku listy (Poziom przewinięcia listy po
		 * obróceniu urządzenia)
		 */
		private const val KEY_LAYOUT_STATE = "KEY_LAYOUT_STATE"
		/**
		 * Search view state
		 */
		private const val SEARCH_VIEW_STATE = "SEARCH_VIEW_STATE"
	}


	@InjectView(R.id.account_templates_list)
	private lateinit var mList: RecyclerView

	@InjectView(R.id.account_template_list_screen_search_view)
	private lateinit var mSearchView: CustomSearchView

	private lateinit var mAdapter: AccountTemplateListAdapter

	private val branding: Branding
		get() = BriaGraph.branding


	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		// The adapter is given presenter.items once. Filtered results reach the screen only
		// through LIST_RELOADED calling notifyDataSetChanged, not through passing a new list.
		mAdapter = AccountTemplateListAdapter(presenter.items, ::onTemplateClicked, branding)

		mList.run {
			layoutManager = PatchedLinearLayoutManager(activity as Context, RecyclerView.VERTICAL, false)
			layoutManager?.onRestoreInstanceState(savedInstanceState?.getParcelable(KEY_LAYOUT_STATE))
			adapter = mAdapter
		}

		initSearchView(savedInstanceState?.getBundle(SEARCH_VIEW_STATE))
	}

	override fun getPresenterClass(): Class<out AccountTemplateListPresenter> = AccountTemplateListPresenter::class.java

	override fun onResume() {
		super.onResume()
		// Subscribe here and unsubscribe in onPause, so presenter events reach onPresenterEvent
		// only while the screen is resumed.
		presenter.subscribe(this)
	}

	override fun onPause(finishing: Boolean) {
		super.onPause(finishing)
		presenter.unsubscribe()
	}

	override fun onSaveState(outState: Bundle) {
		super.onSaveState(outState)
		outState.putBundle(SEARCH_VIEW_STATE, mSearchView.saveState())
		outState.putParcelable(KEY_LAYOUT_STATE, mList.layoutManager?.onSaveInstanceState())
	}

	override fun onStop(finishing: Boolean) {
		super.onStop(finishing)
		// The search handler is cleared only when the screen is finishing. A screen that is
		// stopped but kept still forwards search text to the presenter.
		if (finishing) {
			mSearchView.close()
			mSearchView.setEventHandler(null)
		}
	}

	override fun getTitle(): String {
		return getString(R.string.tAccountTypes)
	}

	override fun onMenuItemClick(item: MenuItem): Boolean {
		when (item.itemId) {
			R.id.account_template_list_menu_search -> {
				mSearchView.open(true)
				return true
			}
		}
		return super.onMenuItemClick(item)
	}

	/**
	 * Wrapper passed through dismissWithObjectResult, so the caller receives the chosen
	 * AccountTemplate.
	 */
	class Result(private val accountTemplate: AccountTemplate) {
		fun getAccountTemplate() = accountTemplate
	}

	override fun onPresenterEvent(which: PresenterEvent) {
		// The event type is cast to the presenter's Events. A PresenterEvent carrying any other
		// type throws ClassCastException here.
		ensure exhaustive when (which.type as AccountTemplateListPresenter.Events) {
			is AccountTemplateListPresenter.Events.LIST_RELOADED -> {
				mAdapter.notifyDataSetChanged()
			}
			AccountTemplateListPresenter.Events.ITSP_LOADING_FAILED -> {
				toastLong(R.string.tAccTemplates_ITSPFailed)
			}
		}
	}

	private fun onTemplateClicked(item: AccountTemplateListItemData.Template) {
		// The presenter decides whether the tapped template may be used. Only Verified closes the
		// screen with a result; Error shows its text and leaves the list open.
		ensure exhaustive when (val result = presenter.verifySelection(item)) {
			is AccountTemplateListPresenter.VerifySelectionResult.Verified -> {
				dismissWithObjectResult(Result(result.template))
			}
			is AccountTemplateListPresenter.VerifySelectionResult.Error -> {
				toastLong(result.text)
			}
		}
	}

	private fun initSearchView(savedSearchState: Bundle?) {
		mSearchView.setEventHandler(object : CustomSearchView.EventHandler {
			override fun searchFor(searchString: String) {
				presenter.filterBy(searchString)
			}

			override fun onOpened() {}
			override fun onClear() {}
			override fun onClosed() {}
		})
		mSearchView.setDelayedSearchInterval(0)
		// Both resets run on every onCreate, including recreation after rotation. They run before
		// the saved search view state is restored.
		presenter.resetRetryCount()
		presenter.resetFilter()
		mSearchView.restoreState(savedSearchState)
	}
}
