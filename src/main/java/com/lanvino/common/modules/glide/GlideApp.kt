// Stand-in for the GlideApp class that Glide's annotation processor generates, which does not run in
// this build: it hands out Glide's own request managers.
package com.lanvino.common.modules.glide

import android.app.Activity
import android.content.Context
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.bumptech.glide.Glide

/**
 * Entry to Glide for the app, in place of the class Glide's annotation processor would generate:
 * each call answers Glide's request manager for the given owner, wrapped as [GlideRequests].
 */
object GlideApp {
    @JvmStatic
    fun with(context: Context): GlideRequests = GlideRequests(Glide.with(context))

    @JvmStatic
    fun with(activity: Activity): GlideRequests = GlideRequests(Glide.with(activity))

    @JvmStatic
    fun with(activity: FragmentActivity): GlideRequests = GlideRequests(Glide.with(activity))

    @JvmStatic
    fun with(fragment: Fragment): GlideRequests = GlideRequests(Glide.with(fragment))

    @JvmStatic
    fun with(view: View): GlideRequests = GlideRequests(Glide.with(view))
}
