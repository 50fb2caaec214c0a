/*
 * Wraps one Glide RequestManager so that every load hands back the app's own GlideRequest type.
 * asBitmap and asDrawable pick the resource class together with the matching builder. Each load
 * overload gives its model to the manager's load of the same parameter type, and the private
 * drawable helper wraps the resulting Drawable builder.
 */
package com.lanvino.common.modules.glide

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.view.View
import androidx.annotation.DrawableRes
import com.bumptech.glide.RequestManager
import java.io.File

/**
 * The app's request manager: Glide's RequestManager for a context, view or activity (and so tied
 * to its lifecycle), whose loads answer [GlideRequest]s.
 */
class GlideRequests internal constructor(private val manager: RequestManager) {

    /**
     * Hands the view straight to the manager, which drops any load aimed at it.
     */
    fun clear(view: View) = manager.clear(view)

    fun asBitmap(): GlideRequest<Bitmap> = GlideRequest(Bitmap::class.java, manager.asBitmap())

    fun asDrawable(): GlideRequest<Drawable> = GlideRequest(Drawable::class.java, manager.asDrawable())

    /**
     * Null models are passed to Glide unchanged; each overload only picks the manager's load of
     * the matching type.
     */
    fun load(string: String?): GlideRequest<Drawable> = drawable(manager.load(string))

    fun load(uri: Uri?): GlideRequest<Drawable> = drawable(manager.load(uri))

    fun load(bitmap: Bitmap?): GlideRequest<Drawable> = drawable(manager.load(bitmap))

    fun load(drawable: Drawable?): GlideRequest<Drawable> = drawable(manager.load(drawable))

    fun load(file: File?): GlideRequest<Drawable> = drawable(manager.load(file))

    fun load(@DrawableRes resourceId: Int?): GlideRequest<Drawable> = drawable(manager.load(resourceId))

    /**
     * Catch-all for any other model type, resolved by whatever loaders Glide has registered for
     * it.
     */
    fun load(model: Any?): GlideRequest<Drawable> = drawable(manager.load(model))

    /**
     * Every load overload ends here, so the class token always matches the builder's Drawable
     * type.
     */
    private fun drawable(builder: com.bumptech.glide.RequestBuilder<Drawable>) =
            GlideRequest(Drawable::class.java, builder)
}
