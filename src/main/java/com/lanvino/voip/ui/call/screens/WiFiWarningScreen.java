/*
 * Shows a WiFi warning dialog screen. On each start the description text is passed through the
 * branding helper. OK closes the holding dialog when the screen is inside one, and the
 * don't-ask-again checkbox passes its checked state to the presenter.
 */
package com.lanvino.voip.ui.call.screens;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.lanvino.common.uiframework.annotations.Clickable;
import com.lanvino.common.uiframework.annotations.InjectView;
import com.lanvino.common.uiframework.annotations.Layout;
import com.lanvino.common.uiframework.presenters.PresenterEvent;
import com.lanvino.common.uiframework.screens.AbstractScreen;
import com.lanvino.common.util.LocalString;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.call.presenters.WiFiWarningPresenter;

@Layout( R.layout.wifi_warning_dialog )
public class WiFiWarningScreen extends AbstractScreen<WiFiWarningPresenter> {

	@InjectView( R.id.btn_ok )
	@Clickable
	private TextView mBtnOk;
	
	/**
	 * Declared as a TextView, but onClick casts the clicked view to CheckBox, so the layout must
	 * hold a CheckBox under this id.
	 */
	@InjectView( R.id.dont_ask_again )
	@Clickable
	private TextView mDontAskCheckBox;
	
	@InjectView( R.id.txt_description )
	private TextView mDescription;
	

	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate(savedInstanceState);

		
	}

	@Override
	public void onStart( Bundle extras ) {
		super.onStart(extras);

		// The layout's text is read and replaced with its branded form.
		mDescription.setText(LocalString.getBrandedString(getActivity(), mDescription.getText().toString()));
	}

	@Override
	public void onStop( boolean pauseScreenAnimations ) {
		super.onStop(pauseScreenAnimations);
	}

	@Override
	public Class<? extends WiFiWarningPresenter> getPresenterClass() {
		return WiFiWarningPresenter.class;
	}

	
	@Override
	public void onPresenterEvent( PresenterEvent event ) {
		
	}

	@Override
	public void onSaveState( Bundle b ) {
		super.onSaveState(b);
	}

	@Override
	public void onRestoreState( Bundle b ) {
		super.onRestoreState(b);
	}
	
	@Override
	public void onClick( View v ) {
		super.onClick(v);
		switch( v.getId() ) {
		case R.id.btn_ok:
			// Outside a dialog, OK does nothing beyond the base click handling.
			if(isInsideDialog()) {
				dismissScreenHolderDialog();
			}
			break;
		case R.id.dont_ask_again:
			// A CheckBox toggles before its click listener runs, so isChecked already gives the
			// new state.
			CheckBox checkBox = (CheckBox) v;
			getPresenter().dontShowDialogAgain(checkBox.isChecked());
			break;
		}
	}
	
	@Override
	public String getTitle() {
		return "WiFi Warning";
	}
}
