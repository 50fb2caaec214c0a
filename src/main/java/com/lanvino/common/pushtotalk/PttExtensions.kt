package com.lanvino.common.pushtotalk

import android.graphics.PointF
import com.lanvino.common.controller.phone.EPhoneAudioOutput
import com.lanvino.common.pushtotalk.PttConversations.PttSession

/**
 * Idle when there is no session, Active while one is being set up or is going on. An ongoing
 * session's own state (talking, ending, ...) stays its member `state`.
 */
val PttSession.state: PttSession.State
    get() = if (this is PttSession.None) PttSession.State.Idle else PttSession.State.Active

/** [PttSession.isLocalUserTalking] read as a property. */
val PttSession.isLocalUserTalking: Boolean
    get() = isLocalUserTalking()

/** [PttAudioDevice.resolvedAudioDevice] called as a function. */
fun PttAudioDevice.getResolvedAudioDevice(): EPhoneAudioOutput = resolvedAudioDevice

/** The straight-line distance between two screen points, in pixels. */
fun distance(from: PointF, to: PointF): Float {
    val dx = (to.x - from.x).toDouble()
    val dy = (to.y - from.y).toDouble()
    return Math.sqrt(dx * dx + dy * dy).toFloat()
}
