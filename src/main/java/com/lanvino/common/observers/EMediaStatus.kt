package com.lanvino.common.observers

/**
 * The state of one media stream (audio or video) of a call, as negotiated in SDP: NONE before
 * any media is set up, then the direction the stream flows in. Only ACTIVE carries media both ways.
 */
enum class EMediaStatus {
    NONE,
    ACTIVE,
    SEND_ONLY,
    RECEIVE_ONLY,
    INACTIVE
}
