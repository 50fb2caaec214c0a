package com.lanvino.common.uiframework.screens;

/**
 * Maps a screen descriptor to the descriptor of the screen a brand shows in its place (or to the
 * same descriptor when the brand does not replace it).
 */
public interface IScreenBranding {

	IScreenEnum brand(IScreenEnum screen);
}
