package com.lanvino.common.controller.collaboration.utils

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat

/**
 * The conference mute button: the microphone can be muted here (local, shown red) and by the
 * conference on the network (shown blue), and a moderator can lock the network mute. From the
 * three states it picks the button's cutout and overlay icons, and on a click what to send:
 * - nothing muted: mute both; anything muted and not locked: unmute what is muted;
 * - locked: only the local mute can change, the network mute stays as the moderator set it.
 * Fully muted icons take the muted colour, half muted ones (one of the two) the half-mute colour;
 * overlays take the dot colour.
 */
class MuteRoulette private constructor(private val context: Context, private val icons: Builder) {

    /** The icons for a state, and for a click what to send and which mute states to send. */
    class MuteInfo(
            @JvmField val muteIcon: Drawable?,
            @JvmField val overlayIcon: Drawable?,
            @JvmField val localMuteState: Boolean,
            @JvmField val networkMuteState: Boolean,
            @JvmField val shouldSendLocal: Boolean,
            @JvmField val shouldSendNetwork: Boolean
    )

    /** The icons for the mute states as they are now; nothing is to be sent. */
    fun onMuteStateChanged(isLocalMute: Boolean, isServerMute: Boolean, isMuteLocked: Boolean): MuteInfo =
            info(isLocalMute, isServerMute, isMuteLocked, sendLocal = false, sendNetwork = false)

    /** What a click on the button changes, with the icons of the state it leads to. */
    fun onMuteClicked(isLocalMute: Boolean, isServerMute: Boolean, isMuteLocked: Boolean): MuteInfo {
        if (isMuteLocked) {
            return info(!isLocalMute, isServerMute, true, sendLocal = true, sendNetwork = false)
        }
        if (!isLocalMute && !isServerMute) {
            return info(true, true, false, sendLocal = true, sendNetwork = true)
        }
        return info(false, false, false, sendLocal = isLocalMute, sendNetwork = isServerMute)
    }

    private fun info(local: Boolean, network: Boolean, locked: Boolean, sendLocal: Boolean, sendNetwork: Boolean): MuteInfo {
        val (cutout, overlay) = when {
            locked && local -> icons.cutoutAll to icons.overlayAll
            locked -> icons.cutoutLocked to icons.overlayLocked
            local && network -> icons.cutoutRedBlue to icons.overlayRedBlue
            local -> icons.cutoutRed to icons.overlayRed
            network -> icons.cutoutBlue to icons.overlayBlue
            else -> icons.cutoutNone to 0
        }
        val cutoutColor = if (local && (network || locked)) icons.mutedColor else icons.halfMuteColor
        val muteIcon = tinted(cutout, if (local || network || locked) cutoutColor else null)
        return MuteInfo(muteIcon, tinted(overlay, icons.dotColor), local, network, sendLocal, sendNetwork)
    }

    private fun tinted(@DrawableRes res: Int, @ColorInt color: Int?): Drawable? {
        if (res == 0) return null
        val drawable = ContextCompat.getDrawable(context, res)?.mutate() ?: return null
        if (color == null) return drawable
        return DrawableCompat.wrap(drawable).also { DrawableCompat.setTint(it, color) }
    }

    /** Collects the icons and colours; every icon is optional (0 shows none). */
    class Builder internal constructor(private val context: Context) {
        internal var cutoutNone = 0; internal var cutoutRedBlue = 0; internal var cutoutAll = 0
        internal var cutoutLocked = 0; internal var cutoutRed = 0; internal var cutoutBlue = 0
        internal var overlayLocked = 0; internal var overlayRedBlue = 0; internal var overlayAll = 0
        internal var overlayRed = 0; internal var overlayBlue = 0
        internal var dotColor = 0; internal var mutedColor = 0; internal var halfMuteColor = 0

        fun setCutoutNone(@DrawableRes res: Int) = apply { cutoutNone = res }
        fun setCutoutRedBlue(@DrawableRes res: Int) = apply { cutoutRedBlue = res }
        fun setCutoutAll(@DrawableRes res: Int) = apply { cutoutAll = res }
        fun setCutoutLocked(@DrawableRes res: Int) = apply { cutoutLocked = res }
        fun setCutoutRed(@DrawableRes res: Int) = apply { cutoutRed = res }
        fun setCutoutBlue(@DrawableRes res: Int) = apply { cutoutBlue = res }
        fun setOverlayLocked(@DrawableRes res: Int) = apply { overlayLocked = res }
        fun setOverlayRedBlue(@DrawableRes res: Int) = apply { overlayRedBlue = res }
        fun setOverlayAll(@DrawableRes res: Int) = apply { overlayAll = res }
        fun setOverlayRed(@DrawableRes res: Int) = apply { overlayRed = res }
        fun setOverlayBlue(@DrawableRes res: Int) = apply { overlayBlue = res }

        /** [dot] tints the overlays, [muted] the cutout when fully muted, [halfMuted] when one mute is on. */
        fun setColors(@ColorInt dot: Int, @ColorInt muted: Int, @ColorInt halfMuted: Int) = apply {
            dotColor = dot; mutedColor = muted; halfMuteColor = halfMuted
        }

        fun create(): MuteRoulette = MuteRoulette(context, this)
    }

    companion object {
        @JvmStatic
        fun builder(context: Context): Builder = Builder(context)
    }
}
