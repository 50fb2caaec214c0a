/*
 * Returns Glide requests bound to the view. If that lookup throws, it reports the error through
 * CrashInDebug and falls back to requests tied to the application.
 */
@file:JvmName("SafeGlideKt")

package com.lanvino.common.ui

import android.view.View
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.modules.glide.GlideApp
import com.lanvino.common.modules.glide.GlideRequests
import com.lanvino.common.util.CrashInDebug

fun getGlideSafe(view: View): GlideRequests =
    try {
        GlideApp.with(view)
    } catch (e: Exception) {
        CrashInDebug.with("SafeGlide", e)
        // WARN unsupported in case of different Context
        GlideApp.with(BriaGraph.application)
    }
