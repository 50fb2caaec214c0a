/*
 * Runs the in-call screen for a phone call: it binds the layout's header, info bars, control
 * buttons and answer panel as branded views, and leaves most call handling to the inherited
 * call-screen code. The presenter drives view state through applyViewProperties, where this class
 * adds two extras: blinking for the recording icon and an alternate icon for the menu button.
 * Swipes on the answer panel arrive through a listener that is registered in onCreate and cleared
 * in onDestroy. Keypad clicks send DTMF digits through the presenter and echo them into the
 * display-name field. A REQUEST_DTMF presenter event and the DTMF button both navigate to the DTMF
 * dialer screen.
 */
package com.lanvino.voip.ui.call.screens;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.customelements.answer.AnswerView;
import com.lanvino.common.customelements.internal.views.BlinkImageView;
import com.lanvino.common.customelements.internal.views.buttons.TwoStateImageView;
import com.lanvino.common.uiframework.annotations.Clickable;
import com.lanvino.common.uiframework.annotations.InjectView;
import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.common.uiframework.branding.ColorAnswerView;
import com.lanvino.common.uiframework.branding.ColorBackgroundDrawable;
import com.lanvino.common.uiframework.branding.ColorBackgroundSolid;
import com.lanvino.common.uiframework.branding.ColorImageView;
import com.lanvino.common.uiframework.branding.ColorText;
import com.lanvino.common.uiframework.branding.RippleOnTouchUnbounded;
import com.lanvino.common.uiframework.presenters.PresenterEvent;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.call.helpers.ECallScreenList;
import com.lanvino.voip.ui.call.helpers.ViewProperties;
import com.lanvino.voip.ui.call.presenters.AbstractCallPresenter;
import com.lanvino.voip.ui.call.presenters.CallPhoneScreenPresenter;

@Layout(R.layout.call_activity_call_screen_v2)
public class CallPhoneScreen<Presenter extends CallPhoneScreenPresenter> extends AbstractCallScreen<Presenter> {

	@InjectView(R.id.call_control_panel_layout) public ViewGroup	mCallPanelContainer;
	@InjectView(R.id.call_screen_top_bar_layout) @ColorBackgroundSolid(ESetting.ColorCallBackground) public ViewGroup mHeaderContainer;
	
	@InjectView(R.id.call_screen_footer_container) public ViewGroup mFooter;
	@InjectView(R.id.call_screen_account_bar) @ColorBackgroundSolid(ESetting.ColorCallBackground) @ColorText(ESetting.ColorCallText) public TextView mInfoBarsAccount;
	@InjectView(R.id.call_screen_call_quality_layout) @ColorBackgroundDrawable(ESetting.ColorCallBackground) public LinearLayout mInfoBarsCallQualityContainer;
	@InjectView(R.id.call_screen_call_quality_text) public TextView mInfoBarsCallQualityText;
	@InjectView(R.id.call_screen_call_quality_icon) public ImageView mInfoBarsCallQualityIcon;

	@InjectView(R.id.call_screen_encrypted_img) @ColorBackgroundDrawable(ESetting.ColorCallBackground)    public ImageView mInfoBarsEncrypted;
	
	@InjectView(R.id.call_screen_recording_icon_layout) @ColorBackgroundDrawable(ESetting.ColorCallBackground) public ViewGroup mInfoBarsRecordingLayout;
	@InjectView(R.id.call_screen_recording_icon) public BlinkImageView mInfoBarsRecordingIcon;
	@InjectView(R.id.call_screen_recording_icon_outer) public ImageView mInfoBarsRecordingIconOuter;

	@InjectView(R.id.call_screen_call_state) @ColorText(ESetting.ColorCallText) public TextView mCallState;
	@InjectView(R.id.call_screen_timer) @ColorText(ESetting.ColorCallText) public TextView mCallTimer;
	@InjectView(R.id.call_screen_display_name) @ColorText(ESetting.ColorCallText) public TextView mCallDisplayName;
	@InjectView(R.id.call_screen_conf_participants) @ColorText(ESetting.ColorCallText) public TextView mCallConferenceParticipants;
	@Clickable @InjectView(R.id.call_screen_contact_button) @ColorImageView(ESetting.ColorCallText) @RippleOnTouchUnbounded(ESetting.ColorBrandDefault) public ImageView mChevron;
	
	@Clickable @InjectView(R.id.padlock_button) @ColorImageView(ESetting.ColorCallText) public ImageView mPadlock;
	@Clickable @InjectView(R.id.button_mute) public TwoStateImageView mCallMute;
	@Clickable @InjectView(R.id.button_mute_vccs_container) private ViewGroup mVccsMuteContainer;
	@InjectView(R.id.button_mute_vccs_icon) private ImageView mVccsMuteMainIcon;
	@InjectView(R.id.button_mute_vccs_overlay) private ImageView mVccsMuteOverlayIcon;
	
	@Clickable @InjectView(R.id.output_button) @ColorImageView(ESetting.ColorCallText) public ImageView mCallOutput;
	@Clickable @InjectView(R.id.add_call_button) @ColorImageView(ESetting.ColorCallText) public ImageView mCallAddCall;
	@Clickable @InjectView(R.id.merge_call_button) @ColorImageView(ESetting.ColorCallText) public ImageView mCallMergeCalls;
	@Clickable @InjectView(R.id.split_call_button) @ColorImageView(ESetting.ColorCallText) public ImageView mCallSplitConference;
	@Clickable @InjectView(R.id.button_hold) public TwoStateImageView mCallHold;
	@Clickable @InjectView(R.id.dtmf_button) @ColorImageView(ESetting.ColorCallText) public ImageView mCallDtmf;
	@Clickable @InjectView(R.id.menu_button) @ColorImageView(ESetting.ColorCallText) public ImageView mCallMenu;
	
	@Clickable @InjectView(R.id.call_screen_hangup) public ImageView mCallHangup;
	@Clickable @InjectView(R.id.call_screen_swap) public ImageView mSwapCalls;
	@InjectView(R.id.call_screen_answer_view) @ColorAnswerView(backColor=ESetting.ColorCallBackground, foreColor=ESetting.ColorCallText) public AnswerView mAnswerPanel;
	
	@Override
	public void onPresenterEvent(PresenterEvent event) {
		super.onPresenterEvent(event);
		if (event.getType() == AbstractCallPresenter.Events.REQUEST_DTMF ){
			getCoordinator().flow().goTo(ECallScreenList.DIALER_DTMF);
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The listener is a field initializer, so it already exists here; it must be paired with
		// the null registration in onDestroy.
		mAnswerPanel.setOnStateChangedListener(mAnswerListener);
	}
	@Override
	protected void applyViewProperties(int id) {
		// The base class applies the generic properties first; the same ViewProperties object is
		// then read again to add behaviour those generic properties cannot express.
		super.applyViewProperties(id);
		ViewProperties props = getPresenter().getViewProperties(id);

		switch(id){
			case R.id.call_screen_recording_icon:
				// Blinking follows visibility, so INVISIBLE and GONE both stop it, and
				// stopBlinking is called with true in both cases.
				if(props.getVisibility() == View.VISIBLE){
					mInfoBarsRecordingIcon.startBlinking();
				}
				else{
					mInfoBarsRecordingIcon.stopBlinking(true);
				}
				break;
			case R.id.menu_button:
				// The props object comes from the presenter, so setting the transfer drawable here
				// changes the stored properties for the menu button.
				if ( getPresenter().shouldReplaceMoreOptionsWithTransfer() ) {
					props.setImageResource(R.drawable.btn_onestep_calltransfer);
				} 
				break;
			default:
				// handled in callscreen
		}
		
	}
	@Override
	public void onDestroy(boolean activityDestroyed) {
		super.onDestroy(activityDestroyed);
		// Removes the listener registered in onCreate so the answer panel no longer calls back
		// into this destroyed screen.
		mAnswerPanel.setOnStateChangedListener(null);		
	}

	/**
	 * Maps answer panel states to call actions: 6 declines, 7 answers and 8 declines with a
	 * message. Values outside 0 to 8 are ignored because the switch has no default.
	 */
	private AnswerView.OnAnswerViewStateChangedListener mAnswerListener = new AnswerView.OnAnswerViewStateChangedListener() {
		@Override
		public void onAnswerViewStateChanged(AnswerView view, int state) {
			switch (state) {
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
				// intermediate swipe states are only logged
				debug("Changed answer state to: " + state);
				break;
			case 6:
				// The panel itself is handed to the decline and answer helpers, while the
				// decline-with-message path takes no view.
				startCallDecline(mAnswerPanel);
				break;
			case 7:
				startCallAnswer(mAnswerPanel);
				break;
			case 8:
				startCallDeclineWithMessage();
				break;
			}
		}
	};


	@Override
	public Class<Presenter> getPresenterClass() {
		// A class literal cannot carry the type variable, so the cast goes through the raw Class
		// type and is unchecked.
		return (Class<Presenter>) (Class) CallPhoneScreenPresenter.class;
	}

	@Override
	public String getTitle() {
		return "REPORT THIS BUG!";
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.dtmf0:
			case R.id.dtmf1:
			case R.id.dtmf2:
			case R.id.dtmf3:
			case R.id.dtmf4:
			case R.id.dtmf5:
			case R.id.dtmf6:
			case R.id.dtmf7:
			case R.id.dtmf8:
			case R.id.dtmf9:
			case R.id.dtmf_ast:
			case R.id.dtmf_hash:
				// While the field still shows the presenter's text, the first digit clears it. For
				// example, with the name Alice shown, pressing 5 gives "5", and pressing 3 next
				// gives "53" because the text no longer matches.
				if( mCallDisplayName.getText().toString().equals( getPresenter().getViewProperties(mCallDisplayName.getId()).getText() ) ) {
					mCallDisplayName.setText("");
				}
				// The button's tag holds the digit string; a tag that is not a String would throw
				// ClassCastException here before anything is sent.
				getPresenter().sendDtmf((String) v.getTag());
				mCallDisplayName.append((String) v.getTag());
				break;
			case R.id.dtmf_button:
				getCoordinator().flow().goTo(ECallScreenList.DIALER_DTMF);
				break;
			default:
				// Every other id goes to the base class click handling.
				super.onClick(v);
				break;
		}
	}
}
