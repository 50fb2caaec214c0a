/*
 * Contract a screen gives its coordinator. Lifecycle callbacks receive saved or outgoing Bundles;
 * pause and stop learn whether the next screen is transparent, and destroy learns whether a
 * configuration change caused it. Queries report the layout, menu id and whether the screen lives
 * in a dialog, pager or call screen. Input hooks cover keys, back presses, the soft keyboard and
 * activity results. Accessors link the screen to its descriptor, parent, holding dialog or pager,
 * and an AbstractScreen.EScreenState value.
 */
package com.lanvino.common.uiframework.screens;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.ViewGroup;

import com.lanvino.common.uiframework.dialogs.ScreenHolderDialog;
import com.lanvino.common.uireusable.ScreenPagerAdapter;

/**
 * Lists methods available for the coordinator to manipulate the screen.
 */
public interface IScreenActions {

	void onCreate(Bundle savedInstanceState);

	void onStart(Bundle savedInstanceState);

	void onResume();

	void onRestoreState(Bundle savedInstanceState);

	void onSaveState(Bundle outBundle);

	void onPause(boolean nextScreenTransparent);

	void onStop(boolean nextScreenTransparent);

	void onDestroy(boolean configurationChange);

	ViewGroup getLayout();

	void onSoftKeyboardOpen(int keyboardHeight);

	void onSoftKeyboardClosed();

	int getMenuId();

	boolean onBackPressed(boolean introInProgress);

	boolean isInsideDialog();

	boolean isInsidePager();

	boolean isInsideCallScreen();

	boolean shouldStayUnderKeyboard();

	boolean onKeyDown(int keyCode, KeyEvent event);

	void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);

	void setDescriptor(IScreenEnum descriptor);

	IScreenEnum getDescriptor();

	String getName();

	void onNewConfig(Bundle bundle);

	void onNewMessage(Bundle bundle, IScreenEnum from);

	void setParent(IScreenEnum ise);

	IScreenEnum getParent();

	void setScreenHolderDialog(ScreenHolderDialog screenHolderDialog);

	void setScreenHolderPager(ScreenPagerAdapter screenPagerAdapter);

	void setState(AbstractScreen.EScreenState state);

	AbstractScreen.EScreenState getState();

	boolean isStateRestored();

	boolean isVisible();

	void onPictureInPictureModeChanged(boolean entering, Configuration newConfig);
}
