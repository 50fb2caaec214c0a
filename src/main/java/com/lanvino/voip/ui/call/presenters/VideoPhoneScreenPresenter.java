package com.lanvino.voip.ui.call.presenters;

/**
 * The presenter of the video page of the phone call screen (video previews, screen share and the
 * collaboration toolbar), all of which the call presenter base provides.
 */
public class VideoPhoneScreenPresenter extends AbstractCallPresenter {
}
