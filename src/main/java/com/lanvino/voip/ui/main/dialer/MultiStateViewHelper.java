/*
 * Wraps a view inflated from a layout that holds a MultiStateView, a progress bar and a
 * FastScrollerRecyclerView, giving list screens one place to reach those views and to switch
 * between empty and content states. Fields marked @InjectView are filled by AnnotationParser from
 * the given view, and construction fails if any of the three is missing. The two-argument
 * constructor also installs a missing-permission error layout with its text and request button,
 * and sets up the list's layout manager and index bar styling through setBriaTheme.
 */
package com.lanvino.voip.ui.main.dialer;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.customelements.internal.views.indexer.FastScrollerRecyclerView;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.uiframework.annotations.AnnotationParser;
import com.lanvino.common.uiframework.annotations.InjectView;
import com.lanvino.common.uiframework.branding.ColorProgressBar;
import com.lanvino.common.util.AndroidUtils;
import com.lanvino.voip.R;
import com.kennyc.view.MultiStateView;

public class MultiStateViewHelper
{

	@InjectView(R.id.template_multi_state_progress_bar) @ColorProgressBar(ESetting.ColorBrandTint)
	private ProgressBar			mProgressBar;
	@InjectView(R.id.template_multi_state_view)
	private MultiStateView 		mMultiStateView;
	@InjectView(R.id.fast_scroller_recycler)
	FastScrollerRecyclerView 	mFastScrollerRecyclerView;
	/**
	 * Set only by the two-argument constructor, and only when the error-state view could be
	 * obtained; otherwise both stay null and getPermissionErrorButton returns null.
	 */
	private TextView 			mPermissionErrorTextView;
	private Button 				mPermissionErrorButton;

	/**
	 * Injection must run before the null check: a field still null afterwards means the view lacks
	 * the expected IDs, and construction aborts with a RuntimeException.
	 */
	public MultiStateViewHelper(View pView)
	{
		AnnotationParser.injectViews(this, pView);
		AnnotationParser.recolorViews(this);

		if (mMultiStateView == null || mFastScrollerRecyclerView == null || mProgressBar == null)
		{
			throw new RuntimeException
					("If you are using this class, you have to use the template_multi_state_recycler_view layout. " +
							"If you are using a different layout, you cannot use this class."
					);
		}
	}

	public MultiStateViewHelper(View pView, Context context)
	{
		AnnotationParser.injectViews(this, pView);
		AnnotationParser.recolorViews(this);

		if (mMultiStateView == null || mFastScrollerRecyclerView == null || mProgressBar == null)
		{
			throw new RuntimeException
					("If you are using this class, you have to use the template_multi_state_recycler_view layout. " +
							"If you are using a different layout, you cannot use this class."
					);
		}

		initRequestPermissionButton(context);
		initFastScrollerUI(context);
	}

	private void initRequestPermissionButton(Context context)
	{
		// Setting the layout for the error screen
		mMultiStateView.setViewForState(R.layout.missing_permission_error_state, MultiStateView.VIEW_STATE_ERROR);

		// Inflating the error screen, to extract the views from it
		View permissionErrorLayout = mMultiStateView.getView(MultiStateView.VIEW_STATE_ERROR);
		if(permissionErrorLayout != null)
		{
			mPermissionErrorTextView = permissionErrorLayout.findViewById(R.id.missing_permission_error_state_text_view);
			mPermissionErrorTextView.setText(context.getString(R.string.tContactsListPermissionError));
			mPermissionErrorButton = permissionErrorLayout.findViewById(R.id.missing_permission_error_state_request_button);
		}
	}

	public ProgressBar getLoadingView()
	{
		return mProgressBar;
	}

	/**
	 * Casts the MultiStateView's empty-state view, so that view must be a TextView or the cast
	 * throws ClassCastException.
	 */
	public TextView getNoDataView()
	{
		return (TextView) mMultiStateView.getView(MultiStateView.VIEW_STATE_EMPTY);
	}

	public FastScrollerRecyclerView getFastScrollerRecyclerView()
	{
		return mFastScrollerRecyclerView;
	}

	public MultiStateView getMultiStateView()
	{
		return mMultiStateView;
	}

	/**
	 * Shows the empty view when isEmpty is true and the list content otherwise; this method never
	 * selects the loading or error state.
	 */
	public void setStateForNewData(boolean isEmpty)
	{
		if(isEmpty)
		{
			getMultiStateView().setViewState(MultiStateView.VIEW_STATE_EMPTY);
		}
		else
		{
			getMultiStateView().setViewState(MultiStateView.VIEW_STATE_CONTENT);
		}
	}

	public Button getPermissionErrorButton()
	{
		return mPermissionErrorButton;
	}

	/**
	 * A LinearLayoutManager built from only a context lays items out vertically; the alphabet
	 * indexer starts hidden.
	 */
	private void initFastScrollerUI(Context context)
	{
		mFastScrollerRecyclerView.setLayoutManager(new LinearLayoutManager(context));
		setBriaTheme(mFastScrollerRecyclerView);
		mFastScrollerRecyclerView.setAlphabetIndexerVisibility(false);
	}

	/**
	 * Usable on any FastScrollerRecyclerView, not only this helper's. It gives a transparent,
	 * square-cornered, margin-free index bar with brand-tinted bold letters, and a brand-colored
	 * preview with white text whose size comes from R.integer.alpha_indexer_box.
	 */
	public static void setBriaTheme(FastScrollerRecyclerView mRecyclerView) {
		Context context = mRecyclerView.getContext();

		int brandColor = BriaGraph.INSTANCE.brandColors().getColorBrandTint();
		int transparentColor = context.getResources().getColor(R.color.transparent);
		int whiteColor = context.getResources().getColor(R.color.white);

		int alphaIndexBox = context.getResources().getInteger(R.integer.alpha_indexer_box);
		int textSize = context.getResources().getInteger(R.integer.alpha_indexer_textSize);

		mRecyclerView.setIndexTextSize(textSize);
		mRecyclerView.setTypeface(Typeface.DEFAULT_BOLD);

		mRecyclerView.setIndexBarColor(transparentColor);
		mRecyclerView.setIndexBarCornerRadius(0);
		mRecyclerView.setIndexbarMargin(0);
		// The 20dp width is converted to pixels for the current display density.
		mRecyclerView.setIndexbarWidth(AndroidUtils.convertDpsToPixels(context, 20));
		mRecyclerView.setIndexBarTextColor(brandColor);
		mRecyclerView.setPreviewTextSize(alphaIndexBox);
		mRecyclerView.setPreviewTextColor(whiteColor);
		mRecyclerView.setPreviewColor(brandColor);
	}

}
