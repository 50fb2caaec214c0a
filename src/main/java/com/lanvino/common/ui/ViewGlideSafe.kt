package com.lanvino.common.ui

import android.view.View
import com.lanvino.common.modules.glide.GlideRequests

/** [getGlideSafe] with the view as the receiver. */
fun View.getGlideSafe(): GlideRequests = getGlideSafe(this)
