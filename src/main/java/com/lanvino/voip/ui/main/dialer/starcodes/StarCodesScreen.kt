/*
 * Shows the filtered star codes as a tappable list and hands the chosen one back through
 * publishResult. onCreate asks StarCodesPresenter.getStarCodes for the entries, inflates one
 * TextView per entry into the injected LinearLayout, and follows each with a thin divider view.
 * Each item's click listener publishes a bundle holding the command and whether it is DTMF.
 */
package com.lanvino.voip.ui.main.dialer.starcodes

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.os.bundleOf
import com.lanvino.common.controller.phone.PhoneController
import com.lanvino.common.uiframework.annotations.InjectView
import com.lanvino.common.uiframework.annotations.Layout
import com.lanvino.common.uiframework.presenters.PresenterEvent
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.voip.R
import com.lanvino.voip.ui.main.dialer.starcodes.StarCodesPresenter.Companion.RESULT_SELECTED_IS_DTMF
import com.lanvino.voip.ui.main.dialer.starcodes.StarCodesPresenter.Companion.RESULT_SELECTED_STAR_CODE

@Layout(R.layout.star_codes_layout)
class StarCodesScreen : AbstractScreen<StarCodesPresenter>() {

    @InjectView(R.id.star_codes_linear_layout)
    private lateinit var mLinearLayout: LinearLayout

    /**
     * Created on first use, which is the getStarCodes call in onCreate.
     */
    private val phoneController: PhoneController by lazy { createPhoneController() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Read once here, so a call that starts or ends while the screen is open does not change
        // which DTMF codes appear.
        val list = StarCodesPresenter.getStarCodes(phoneController)

        // A null list leaves the layout empty.
        if (list != null) {
            for (starCode in list) {
                val item = (View.inflate(activity, R.layout.dialog_list_item, null) as TextView).apply {
                    this.text = starCode.description
                    setOnClickListener {
                        val data = bundleOf(
                                RESULT_SELECTED_STAR_CODE to starCode.command,
                                RESULT_SELECTED_IS_DTMF to starCode.isDtmf
                        )
                        publishResult(data)
                    }
                }
                mLinearLayout.addView(item)

                // A divider follows every item, including the last, so three codes give six
                // children.
                val divider = View(activity).apply {
                    val dividerHeight = activity.resources.getDimensionPixelSize(R.dimen.divider_height)
                    val params = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dividerHeight)
                    setBackgroundColor(activity.getResources().getColor(R.color.primary_light))
                    // Added inside apply so the divider spans the full width and takes the
                    // divider_height dimension as its height.
                    mLinearLayout.addView(this, params)
                }
            }
        }
    }

    override fun getPresenterClass(): Class<out StarCodesPresenter> = StarCodesPresenter::class.java

    override fun getTitle(): String? = null

    override fun onPresenterEvent(event: PresenterEvent) {}
}
