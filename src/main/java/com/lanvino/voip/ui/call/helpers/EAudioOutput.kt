package com.lanvino.voip.ui.call.helpers

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.annotation.DrawableRes
import androidx.annotation.IdRes
import androidx.core.content.ContextCompat
import com.lanvino.common.controller.phone.EPhoneAudioOutput
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.controller.settings.ISettingsReader
import com.lanvino.common.uiframework.coloring.Coloring
import com.lanvino.voip.R

/**
 * An audio output of a call as the call screen shows it: the phone's output it stands for, its
 * item in the audio output menu, and its icon, plain (a single choice) or with the spinner mark
 * (several to choose from), tinted with a branding colour.
 */
enum class EAudioOutput(
    val mediaInfo: EPhoneAudioOutput,
    @IdRes private val menuId: Int,
    @DrawableRes private val plainIconResId: Int,
    @DrawableRes private val spinnerIconResId: Int
) {
    EARPIECE(EPhoneAudioOutput.eHandsetEarpiece, R.id.audio_output_earpiece, R.drawable.ic_audio_earpiece, R.drawable.ic_audio_earpiece_spinner),
    SPEAKER(EPhoneAudioOutput.eSpeakerPhone, R.id.audio_output_speaker, R.drawable.ic_audio_speaker, R.drawable.ic_audio_speaker_spinner),
    HEADSET(EPhoneAudioOutput.eWiredHeadset, R.id.audio_output_headset, R.drawable.ic_audio_headset, R.drawable.ic_audio_headset_spinner),
    BLUETOOTH(EPhoneAudioOutput.eBluetooth, R.id.audio_output_bluetooth, R.drawable.ic_audio_bluetooth, R.drawable.ic_audio_bluetooth_spinner);

    @IdRes
    fun getMenuId(): Int = menuId

    fun loadPlainIcon(context: Context, color: ESetting, coloring: Coloring, settings: ISettingsReader<ESetting>): Drawable? =
        loadTinted(context, plainIconResId, color, coloring, settings)

    fun loadSpinnerIcon(context: Context, color: ESetting, coloring: Coloring, settings: ISettingsReader<ESetting>): Drawable? =
        loadTinted(context, spinnerIconResId, color, coloring, settings)

    private fun loadTinted(context: Context, @DrawableRes resId: Int, color: ESetting, coloring: Coloring, settings: ISettingsReader<ESetting>): Drawable? {
        val drawable = ContextCompat.getDrawable(context, resId) ?: return null
        return coloring.colorDrawable(drawable.mutate(), Coloring.decodeColor(settings.getStr(color)))
    }

    companion object {
        /**
         * The output standing for the phone's [mediaInfo]; null for none (no output known).
         */
        @JvmStatic
        fun findByMediaInfo(mediaInfo: EPhoneAudioOutput?): EAudioOutput? = values().firstOrNull { it.mediaInfo == mediaInfo }
    }
}
