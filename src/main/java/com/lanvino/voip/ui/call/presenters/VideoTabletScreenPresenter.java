/*
 * Shows the call screen for tablet video calls, with the call avatar, the remote video and
 * screenshare previews, and the position of the local video preview. The first subscribe picks
 * which preview is maximized, and later subscribes leave that choice alone. Each call callback
 * refreshes the photo before the base presenter handles it. `saveLastScreenPreviewLocation` stores
 * the local preview position as fractions of the preview size. `restoreLocalPreviewLocation` later
 * scales those fractions to a new screen size and pushes the result to the local container's view
 * properties.
 */
package com.lanvino.voip.ui.call.presenters;

import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.lanvino.common.controller.collaboration.CollaborationController;
import com.lanvino.common.controller.phone.callsapi.CallInfo;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.util.CrashInDebug;
import com.lanvino.common.util.Preconditions;
import com.lanvino.voip.R;
import com.lanvino.voip.ui.call.helpers.ViewProperties;

public class VideoTabletScreenPresenter extends AbstractCallPresenter {

    private final static String TAG = "VideoTabletScreenPresenter";
    /**
     * Set true at the end of the first `onSubscribe`, so the maximize layout is chosen only once
     * for each presenter instance.
     */
    private boolean mIsInitialized;
    /**
     * Null until a position is saved; while null, `restoreLocalPreviewLocation` does nothing.
     */
    private LocalPreviewRelativePosition mLocalPreviewRelativePosition;

    private CollaborationController getCollaborationController() {
        return BriaGraph.INSTANCE.getCollaborationController();
    }

    @Override
    protected void onSubscribe() {
        super.onSubscribe();

        CallInfo call = getMostImportantCall();
        // When no call is returned, the photo is not updated here.
        if (call != null) updatePhoto(call);

        if (!mIsInitialized) {
            // Each flag needs both the preview being visible and the media being active; a visible
            // but inactive screenshare counts as not shown.
            boolean screenshareShown = isMediaPreviewVisible(MediaPreview.SCREENSHARE) && getCollaborationController().isScreenshareActive();
            boolean remVideoShown = isMediaPreviewVisible(MediaPreview.VIDEO_REMOTE) && isVideoActive();
            boolean bothShown = remVideoShown && screenshareShown;

            // A visible screenshare always takes the maximized slot
            getViewProperties(MediaPreview.VIDEO_REMOTE.previewContainerId).setMaximized(!(bothShown || screenshareShown));
            // Example: screenshare visible and active with remote video also shown gives
            // screenshare maximized and remote not maximized; with no screenshare, remote video is
            // maximized even if it is not shown.
            getViewProperties(MediaPreview.SCREENSHARE.previewContainerId).setMaximized(bothShown || screenshareShown);
            requestViewPropertiesUpdate(MediaPreview.SCREENSHARE.previewContainerId, MediaPreview.VIDEO_REMOTE.previewContainerId);
        }

        mIsInitialized = true;
    }

    @Override
    public void updateViewProperties(int viewId) {
        CallInfo call = getActiveCall();

        ViewProperties props = getViewProperties(viewId);
        switch (viewId) {
            case R.id.call_screen_avatar_status_container:
                // True for an ACTIVE or OUTGOING call; the container shows only when this holds
                // and the call is not an active video call that is receiving video.
                boolean isPendingCall = call != null && (call.getState() == CallInfo.ECallState.ACTIVE || call.getState() == CallInfo.ECallState.OUTGOING);
                boolean isVideoCall = call != null && call.getState() == CallInfo.ECallState.ACTIVE && call.isVideo() && call.isReceivingVideo();
                props.setVisibility(isPendingCall && !isVideoCall ? View.VISIBLE : View.GONE);
                break;
            case R.id.call_screen_recording_icon_layout:
            case R.id.call_screen_recording_icon_outer:
            // The recording indicators are always hidden on this screen, whatever the call state.
            case R.id.call_screen_recording_icon:
                props.setVisibility(View.GONE);
                break;
            case R.id.call_screen_avatar:
                props.setImageInstance(getCallAvatar());
                // The avatar hides only while an active video call is receiving video, so a video
                // call without incoming video still shows the avatar.
                props.setVisibility(call != null && call.getState() == CallInfo.ECallState.ACTIVE && call.isVideo() && call.isReceivingVideo() ? View.GONE : View.VISIBLE);
                break;
            default:
                super.updateViewProperties(viewId);
                break;
        }
    }

    @Override
    protected CallInfo getActiveCall() {
        CallInfo outgoingCall = getOutgoingCall();
        // Prefers the outgoing call over the base presenter's choice, so the view properties and
        // avatar above follow an outgoing call while one exists.
        return outgoingCall == null ? super.getActiveCall() : outgoingCall;
    }

    private Drawable getCallAvatar() {
        return super.getCallAvatar(getContext(), getActiveCall());
    }

    @Override
    public void onActiveCallChanged(CallInfo aCallInfo) {
        updatePhoto(aCallInfo);
        super.onActiveCallChanged(aCallInfo);
    }

    @Override
    public void onCallUpdated(CallInfo aCallInfo) {
        updatePhoto(aCallInfo);
        super.onCallUpdated(aCallInfo);
    }

    @Override
    public void onNewCall(CallInfo aCall, boolean aInvite) {
        updatePhoto(aCall);
        super.onNewCall(aCall, aInvite);
    }

    public void saveLastScreenPreviewLocation(int previewWidth, int previewHeight, float absoluteX, float absoluteY) {
        // A zero width or height would make the float division give Infinity or NaN, and a
        // position at exactly (0,0) is also skipped; in these cases the stored position stays as
        // it was.
        if (previewWidth == 0 || previewHeight == 0 || (absoluteX == 0 && absoluteY == 0)) {
            return;
        }
        try {
            // Example: a 1000x500 preview with the view at (250, 100) stores 0.25 and 0.2.
            mLocalPreviewRelativePosition = new LocalPreviewRelativePosition(absoluteX / previewWidth,
                    absoluteY / previewHeight);
        } catch (Throwable e) {
            // If the constructor's range check throws, the error is reported and the earlier
            // position is kept, because the field is never assigned.
            CrashInDebug.with(TAG, e);
        }
    }

    public void restoreLocalPreviewLocation(int screenWidth, int screenHeight) {
        try {
            if (mLocalPreviewRelativePosition != null) {
                ViewProperties props = getViewProperties(R.id.video_screen_local_container);
                float restoredXPosAbsolute = mLocalPreviewRelativePosition.getXPercent() * screenWidth;
                // Example: stored 0.25 and 0.2 on a 2000x1000 screen give (500, 200), which is
                // used for both the current and the next position.
                float restoredYPosAbsolute = mLocalPreviewRelativePosition.getYPercent() * screenHeight;
                props.setAbsolutePosition(new PointF(restoredXPosAbsolute, restoredYPosAbsolute));
                props.setNextAbsolutePosition(new PointF(restoredXPosAbsolute, restoredYPosAbsolute));
                // Listeners are told about the change only after both positions are set.
                fireOnViewPropertiesUpdated(R.id.video_screen_local_container);
            }
        } catch (Throwable e) {
            CrashInDebug.with(TAG, e);
        }
    }

    /**
     * Holds the local preview position as two fractions of the preview size; each value is
     * range-checked against 0 to 100 when the object is built.
     */
    static class LocalPreviewRelativePosition {
        private float xPercent;
        private float yPercent;

        LocalPreviewRelativePosition(float xPercent, float yPercent) {
            Preconditions.checkArgumentInRange(xPercent, 0.0F, 100.0F, "xPercent");
            Preconditions.checkArgumentInRange(yPercent, 0.0F, 100.0F, "yPercent");
            this.xPercent = xPercent;
            this.yPercent = yPercent;
        }

        public float getXPercent() {
            return this.xPercent;
        }

        public float getYPercent() {
            return this.yPercent;
        }
    }
}
