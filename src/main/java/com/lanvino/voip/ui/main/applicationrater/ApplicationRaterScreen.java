/*
 * Shows a two-stage rating dialog: the first stage asks whether the user enjoys the app, and the
 * second asks for a rating. The presenter owns the current stage. This screen sets it in onCreate
 * from the saved bundle and writes it back in onSaveState, so the stage survives recreation. The
 * "yes" button only asks the presenter to move on to the rate stage. UPDATE_VIEW events, received
 * while subscribed between onStart and onStop, re-run updateView to swap the visible group. Every
 * other button reports the choice to the presenter and then dismisses the host dialog.
 */
package com.lanvino.voip.ui.main.applicationrater;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.uiframework.annotations.Clickable;
import com.lanvino.common.uiframework.annotations.InjectView;
import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.common.uiframework.coloring.Coloring;
import com.lanvino.common.uiframework.presenters.PresenterEvent;
import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.common.util.CrashInDebug;
import com.lanvino.common.util.LocalString;
import com.lanvino.common.util.Utils;
import com.lanvino.voip.R;

import java.io.Serializable;

@Layout(R.layout.application_rater_dialog)
public class ApplicationRaterScreen<Presenter extends ApplicationRaterPresenter> extends AbstractScreen<Presenter> {

	private final static String TAG = "ApplicationRaterScreen";
	/**
	 * Bundle key for the saved stage, prefixed with TAG so it reads
	 * ApplicationRaterScreenCURRENT_STAGE in the shared state bundle.
	 */
	private static final String KEY_CURRENT_STAGE = TAG + "CURRENT_STAGE";
	
	@InjectView(R.id.are_you_enjoying_logo)
	public View mViewGroupAreYouEnjoyingLogo;
	@InjectView(R.id.group_are_you_enjoying)
	public View mViewGroupAreYouEnjoying;
	@InjectView(R.id.are_you_enjoying_bria)
	public TextView mTvAreYouEnjoyingBria;
	@Clickable
	@InjectView(R.id.btn_are_you_enjoying_no)
	public Button mBtnAreYouEnjoyingNo;
	@Clickable
	@InjectView(R.id.btn_are_you_enjoying_yes_i_am)
	public Button mBtnAreYouEnjoyingYesIAm;
	
	@InjectView(R.id.group_rate)
	public View mViewGroupRate;
	@InjectView(R.id.rate_image_stars)
	public ImageView mImgRateStars;
	@InjectView(R.id.rate_assist_us)
	public TextView mTvRateAssistUs;
	@Clickable
	@InjectView(R.id.btn_rate_five_star)
	public Button mBtnRateFiveStar;
	@Clickable
	@InjectView(R.id.btn_rate_no_thanks)
	public Button mBtnRateNoThanks;

	@Clickable
	@InjectView(R.id.tx_rate_remind_me_later)
	public TextView mTxRateRemindMeLater;
	
	
    @Override
    public Class<Presenter> getPresenterClass() {
        return (Class<Presenter>) ApplicationRaterPresenter.class;
    }

	@Override
	public void onCreate(Bundle savedState) {
		super.onCreate(savedState);
		Bundle state = savedState;
		
		// The stage must be set before updateView below, because updateView reads getCurrentStage
		// to decide which group to show.
		getPresenter().setStage(parseStage(state));


		// Both texts go through LocalString.getBrandedString before display, rather than being set
		// straight from resources.
		String areYouEnjoyingBria = LocalString.getBrandedString(getActivity(), getString(R.string.tAppRatingAreYouEnjoyingBria));
		mTvAreYouEnjoyingBria.setText(areYouEnjoyingBria);

		String howAboutRatingIt = LocalString.getBrandedString(getActivity(), getString(R.string.tAppRatingPositiveReviewsHelpUs));
		mTvRateAssistUs.setText(howAboutRatingIt);


		colorize();

		updateView();
		
		
	}
	
	/**
	 * Returns the saved stage, or AreYouEnjoying when the bundle is null, the key is absent, or
	 * the stored value is not a Stage. For example, a first open with a null bundle shows the
	 * question, while recreation after onSaveState stored Rate shows the rate group again.
	 */
	private ApplicationRaterPresenter.Stage parseStage(Bundle state) {
		try {
			if(null != state){
				Serializable stage = state.getSerializable(KEY_CURRENT_STAGE);
				
				if(null != stage) {
	        		return (ApplicationRaterPresenter.Stage) stage;
	        	}
			}
		} catch (Exception e) {
			// A failed cast or lookup is reported through CrashInDebug and then falls through to
			// the default stage.
			CrashInDebug.with(TAG, e);
		}
		
		return ApplicationRaterPresenter.Stage.AreYouEnjoying;
	}

	private void colorize() {
		// Only under the brand checked here does the logo get the circle drawable as its
		// background; otherwise the layout's background is kept.
		if (Utils.Brands.isBriaTeamsBrand(this.getActivity())){														/* Bria Teams Branding */
			mViewGroupAreYouEnjoyingLogo.setBackground(this.getActivity().getResources().getDrawable(R.drawable.circle));
		}
		
		// Only the two positive-action buttons are recolored; the "no" buttons keep their layout
		// colors.
		colorize(mBtnAreYouEnjoyingYesIAm);
		colorize(mBtnRateFiveStar);
	}
	private void colorize(Button button)
	{
		// Text color is Coloring.getContrastColor applied to the presenter's ColorBrandDefault
		// setting.
		button.setTextColor(Coloring.getContrastColor(getPresenter().getColor(ESetting.ColorBrandDefault)));		
	}
	@Override
	public void onStart(Bundle savedState) {
		super.onStart(savedState);
		// Pairs with unsubscribe in onStop, so presenter events reach this screen only while it is
		// started.
		getPresenter().subscribe(this);	
		
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	
	
	@Override
	public void onStop(boolean isFinishing) {
		super.onStop(isFinishing);
		getPresenter().unsubscribe();
	}
	

	@Override
	public void onDestroy(boolean isFinishing) {
		super.onDestroy(isFinishing);
	}
	
    @Override
    public void onSaveState(Bundle out) {
        super.onSaveState(out);
        
        // Stores the presenter's stage under KEY_CURRENT_STAGE for parseStage to read back in
        // onCreate.
        out.putSerializable(KEY_CURRENT_STAGE, getPresenter().getCurrentStage());
        	
    }

	@Override
	public void onClick(View view) {
		super.onClick(view);
		
		ApplicationRaterPresenter presenter = getPresenter();
		
		// The presenter handler always runs before dismissal, so each choice is recorded before
		// the dialog closes; the "yes" case does not dismiss, because the dialog stays open for
		// the rate stage.
		switch(view.getId()) {
		case R.id.btn_are_you_enjoying_no:
			presenter.handleEnjoyingNo();
			dismissScreenHolderDialog();				
			break;
		case R.id.btn_are_you_enjoying_yes_i_am:
			presenter.showRate();
			break;
		case R.id.btn_rate_five_star:
			presenter.handleRateFiveStar();
			dismissScreenHolderDialog();			
			break;
		case R.id.btn_rate_no_thanks:
			presenter.handleRateNoThanks();
			dismissScreenHolderDialog();			
			break;
		case R.id.tx_rate_remind_me_later:
			presenter.handleRateRemindMeLater();
			dismissScreenHolderDialog();			
			break;
		}
	}

	@Override
	public void onPresenterEvent(PresenterEvent event) {
		// Event types are cast to ApplicationRaterPresenter.Events, and only UPDATE_VIEW triggers
		// any work.
		ApplicationRaterPresenter.Events type = (ApplicationRaterPresenter.Events) event.getType();
		switch (type) {
		case UPDATE_VIEW:
			updateView();
			break;
		}
	}
	
	private void updateView() {
		// Each group is visible only for its own stage, so at most one shows; a stage other than
		// these two would hide both.
		mViewGroupAreYouEnjoying.setVisibility(getPresenter().getCurrentStage() == ApplicationRaterPresenter.Stage.AreYouEnjoying ? View.VISIBLE : View.GONE);
		mViewGroupRate.setVisibility(getPresenter().getCurrentStage() == ApplicationRaterPresenter.Stage.Rate ? View.VISIBLE : View.GONE);
	}

	@Override
	public String getTitle() {
		return null;
	}

}
