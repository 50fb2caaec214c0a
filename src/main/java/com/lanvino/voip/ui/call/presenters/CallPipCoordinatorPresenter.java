package com.lanvino.voip.ui.call.presenters;

/**
 * The coordinator presenter of the call shown picture-in-picture. The small window has no call
 * controls: it shows the remote video, the screen share or the avatar of the most important call,
 * all of which the coordinator base keeps up to date, so it adds nothing to it.
 */
public class CallPipCoordinatorPresenter extends AbstractCallCoordinatorPresenter {
}
