/*
 * Loads a contact photo URI into a Bitmap with Glide, blocking the caller until done.
 */
@file:JvmName("ContactKt")

package com.lanvino.common.controller.contacts.local

import android.content.Context
import android.graphics.Bitmap
import com.lanvino.common.modules.glide.GlideApp
import com.lanvino.common.util.CrashInDebug
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers

/**
 * Waits on Glide's future, so it must not run on the main thread.
 */
fun getBitmapFromContactPhotoUriOnBackgroundThread(context: Context, uri: String): Bitmap? {
    return GlideApp.with(context)
        .asBitmap()
        .load(uri)
        .submit()
        .get()

}

/**
 * Blocks the caller while the computation scheduler loads; failures go to CrashInDebug and yield
 * null.
 */
internal fun getBitmapFromUri(context: Context, uri: String): Bitmap? =
    try {
        Observable.just(1)
            .observeOn(Schedulers.computation())
            .map { getBitmapFromContactPhotoUriOnBackgroundThread(context, uri) }
            .blockingFirst()
    } catch (e: Exception) {
        CrashInDebug.with("Contact", e)
        null
    }
