package com.lanvino.common.ui

import android.widget.ImageView

/** [loadAvatar] for callers that pass the view as an argument rather than as the receiver. */
fun loadAvatar(imageView: ImageView, avatar: Avatar) = imageView.loadAvatar(avatar)
