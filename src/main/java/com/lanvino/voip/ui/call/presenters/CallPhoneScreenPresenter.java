package com.lanvino.voip.ui.call.presenters;

/**
 * The presenter of the call page of the phone call screen (name, avatar, timer and the call
 * controls), all of which the call presenter base provides.
 */
public class CallPhoneScreenPresenter extends AbstractCallPresenter {
}
