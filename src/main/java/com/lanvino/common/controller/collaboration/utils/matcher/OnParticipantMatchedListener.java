package com.lanvino.common.controller.collaboration.utils.matcher;

/**
 * Told on the main thread when a conference participant has been matched to a contact (or to the
 * fallback name when none matches).
 */
public interface OnParticipantMatchedListener {
    void onParticipantMatched(ParticipantMatch match);
}
