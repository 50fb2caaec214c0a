/*
 * Draws an Avatar into an ImageView, choosing a path by avatar kind and by view type. A
 * CircleImageView already renders round, so a None or Bitmap avatar is set on it directly and its
 * Glide request has no circleCrop. Any other ImageView loads through getGlideSafe with circleCrop.
 * Glide paths use the default avatar drawable as the placeholder.
 */
@file:JvmName("AvatarKt")

package com.lanvino.common.ui

import android.widget.ImageView
import com.lanvino.common.R
import com.lanvino.common.kotlin.ensure
import com.bumptech.glide.load.engine.DiskCacheStrategy
import de.hdodenhof.circleimageview.CircleImageView

fun ImageView.loadAvatar(avatar: Avatar) {
    ensure exhaustive when (avatar) {
        Avatar.None -> when (this) {
            is CircleImageView -> setImageResource(R.drawable.default_avatar)

            else -> getGlideSafe(this)
                .load(R.drawable.default_avatar)
                .placeholder(R.drawable.default_avatar)
                .circleCrop()
                .into(this)
        }
        is Avatar.Uri -> when (this) {
            is CircleImageView -> getGlideSafe(this)
                .load(avatar.uri)
                .skipMemoryCache(true)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .placeholder(R.drawable.default_avatar)
                .fallback(R.drawable.default_avatar)
                .into(this)

            else -> getGlideSafe(this)
                .load(avatar.uri)
                .skipMemoryCache(true)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .placeholder(R.drawable.default_avatar)
                .fallback(R.drawable.default_avatar)
                .circleCrop()
                .into(this)
        }
        is Avatar.Bitmap -> when (this) {
            is CircleImageView -> setImageBitmap(avatar.bitmap)

            else -> getGlideSafe(this)
                .load(avatar.bitmap)
                .fallback(R.drawable.default_avatar)
                .placeholder(R.drawable.default_avatar)
                .circleCrop()
                .into(this)
        }
    }
}
