package com.lanvino.voip.ui.call.presenters;

import android.view.View;

import com.lanvino.voip.R;
import com.lanvino.voip.ui.call.helpers.ViewProperties;

import java.util.ArrayList;
import java.util.List;

/**
 * The presenter of the video page of the phone call screen (video previews, screen share and the
 * collaboration toolbar), all of which the call presenter base provides. The toolbar's items have
 * no views: their properties are kept here under the items' ids and say whether each is offered,
 * by the same rules as the call options menu (the moderator's items only to the moderator).
 */
public class VideoPhoneScreenPresenter extends AbstractCallPresenter {
    /** The view properties the collaboration toolbar shows: one per item of its menu. */
    public static final int[] TOOLBAR_PROPERTY_IDS = {
            R.id.collab_toolbar_participants, R.id.collab_toolbar_chat, R.id.collab_toolbar_hold,
            R.id.collab_toolbar_unhold, R.id.collab_toolbar_add_video, R.id.collab_toolbar_remove_video,
            R.id.collab_toolbar_video_settings, R.id.collab_toolbar_recording_on,
            R.id.collab_toolbar_recording_off, R.id.collab_toolbar_network_recording_on,
            R.id.collab_toolbar_network_recording_off, R.id.collab_toolbar_chime_enable,
            R.id.collab_toolbar_chime_disable, R.id.collab_toolbar_lock_conference,
            R.id.collab_toolbar_unlock_conference, R.id.collab_toolbar_assign_video_floor_to_me,
            R.id.collab_toolbar_remove_video_floor, R.id.collab_toolbar_copy_vccs_link};

    @Override
    public void initializeViewProperties(List<ViewProperties> viewProperties) {
        List<ViewProperties> all = new ArrayList<>(viewProperties);
        for (int id : TOOLBAR_PROPERTY_IDS) all.add(new ViewProperties(id));
        super.initializeViewProperties(all);
    }

    @Override
    public void updateViewProperties(int viewId) {
        ViewProperties properties = getViewProperties(viewId);
        Boolean offered = isToolbarItemOffered(viewId);
        if (offered == null || properties.isArtificial()) {
            super.updateViewProperties(viewId);
        } else {
            properties.setVisibility(offered ? View.VISIBLE : View.GONE);
        }
    }

    /** Whether the toolbar item is offered now; null for an id that is no toolbar item. */
    private Boolean isToolbarItemOffered(int id) {
        boolean inCall = isCollabCall();
        boolean moderator = inCall && isCurrentUserModerator();
        switch (id) {
            case R.id.collab_toolbar_participants: return inCall;
            case R.id.collab_toolbar_chat: return isCollabChatAvailable();
            case R.id.collab_toolbar_hold: return inCall && !isLocalHold();
            case R.id.collab_toolbar_unhold: return inCall && isLocalHold();
            case R.id.collab_toolbar_add_video: return inCall && canStartVideo();
            case R.id.collab_toolbar_remove_video: return inCall && canStopVideo();
            case R.id.collab_toolbar_recording_on: return inCall && isRecordingPossible() && canStartRecording();
            case R.id.collab_toolbar_recording_off: return inCall && isRecordingPossible() && canStopRecording();
            case R.id.collab_toolbar_network_recording_on: return moderator && isNetworkRecordingPossible() && !isNetworkRecording();
            case R.id.collab_toolbar_network_recording_off: return moderator && isNetworkRecordingPossible() && isNetworkRecording();
            case R.id.collab_toolbar_chime_enable: return moderator && !getChimeStatus();
            case R.id.collab_toolbar_chime_disable: return moderator && getChimeStatus();
            case R.id.collab_toolbar_lock_conference: return moderator && !isConferenceLocked();
            case R.id.collab_toolbar_unlock_conference: return moderator && isConferenceLocked();
            case R.id.collab_toolbar_assign_video_floor_to_me: return moderator && !hasAssignedVideoFloor();
            case R.id.collab_toolbar_remove_video_floor: return moderator && hasAssignedVideoFloor();
            case R.id.collab_toolbar_video_settings:
            case R.id.collab_toolbar_copy_vccs_link: return moderator;
            default: return null;
        }
    }
}
