/*
 * Builds one clickable row per presenter item inside itemsContainer, in the order the presenter
 * gives. The row for the presenter's resolved device gets an icon tinted with the brand tint
 * color, and every other row shows the plain icon. Tapping a row saves that device through the
 * presenter and dismisses the dialog that holds the screen.
 */
package com.lanvino.voip.ui.ptt

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.lanvino.common.controller.phone.EPhoneAudioOutput
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.ui.tintWithColorProper
import com.lanvino.common.uiframework.annotations.InjectView
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.branding.Branding
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.voip.R

@Layout(R.layout.ptt_audio_device_choice)
class PttAudioDeviceChoiceScreen : AbstractScreen<PttAudioDeviceChoicePresenter>() {

    @InjectView(R.id.ptt_audio_device_choice_items)
    private lateinit var itemsContainer: LinearLayout

    private val branding: Branding get() = BriaGraph.branding

    override fun getPresenterClass(): Class<PttAudioDeviceChoicePresenter> {
        return PttAudioDeviceChoicePresenter::class.java
    }

    @Suppress("IMPLICIT_CAST_TO_ANY")
    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)

        // Read once before the loop, so every row is compared against the same resolved device.
        val resolvedAudioDevice = presenter.resolvedAudioDevice

        val layoutInflater = LayoutInflater.from(activity)

        // Brand tint is read once and used only for the highlighted row's icon.
        val colorBrandTint = BriaGraph.brandColors().colorBrandTint

        presenter.items.forEach { item ->
            val device = item.phoneAudioOutput

            // Inflated with the container as parent so the row gets its layout params, but not
            // attached yet, because addView attaches it below.
            val itemLayout: View = layoutInflater.inflate(R.layout.ptt_audio_device_choice_item, itemsContainer, false)
            val image = itemLayout.findViewById<View>(R.id.ptt_audio_device_choice_item_image) as ImageView
            if (resolvedAudioDevice == device) {
                // The drawable is loaded and tinted directly rather than set by resource id, so
                // the highlighted icon gets the brand tint.
                val drawable = image.context.getDrawable(item.icon)!!
                image.setImageDrawable(tintWithColorProper(drawable, colorBrandTint))
            } else {
                image.setImageResource(item.icon)
            }
            val name = itemLayout.findViewById<View>(R.id.ptt_audio_device_choice_item_name) as TextView
            name.text = item.text

            // Adds a bounded touch ripple styled by the ColorSelection setting.
            branding.rippleOnTouchBounded(itemLayout, ESetting.ColorSelection)
            // Each listener captures its own row's device.
            itemLayout.setOnClickListener { handleDeviceChosen(device) }

            itemsContainer.addView(itemLayout)
        }
    }

    /**
     * Stores the choice first, then closes the dialog holding this screen.
     */
    private fun handleDeviceChosen(device: EPhoneAudioOutput) {
        presenter.saveUserChoice(device)
        dismissScreenHolderDialog()
    }

    /**
     * The screen reacts to no presenter events.
     */
    override fun onPresenterEvent(event: PresenterEvent) = Unit

    override fun getTitle(): String? = null
}
