/*
 * Provides a contact avatar taken from either the camera or the gallery. The camera writes into a
 * temp file that `imageCaptureUri` exposes, while the gallery returns a URI in the result intent.
 * `onActivityResult` sends both to a square UCrop crop written into the cache directory. The crop
 * output is loaded through Glide, bounded by `avatarSize`, while the caller blocks. Every observer
 * registered via `getObservable` then receives the bitmap, or null if loading failed.
 */
package com.lanvino.voip.ui.main.contacts

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Environment

import androidx.core.content.FileProvider
import androidx.core.os.BuildCompat

import com.lanvino.common.mdm.Factories
import com.lanvino.common.modules.glide.GlideApp
import com.lanvino.common.uiframework.activities.StartActivityForResultRequestCode.GET_CONTACT_PHOTO_CAMERA
import com.lanvino.common.uiframework.activities.StartActivityForResultRequestCode.GET_CONTACT_PHOTO_GALLERY
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.INotificationAction
import com.lanvino.common.util.IObservable
import com.lanvino.common.util.Log
import com.lanvino.common.util.SyncObservableDelegate
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy
import com.yalantis.ucrop.UCrop

import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers

import java.io.File
import java.io.IOException

/**
 * Flow: a camera or gallery result goes to a 1:1 UCrop crop. The cropped image is downscaled and
 * pushed to the observers.
 */
class ContactEditAvatarHelper(private val mContext: Context) {

    private val mObservers = SyncObservableDelegate<IContactEditAvatarHelperObserver>()
    /**
     * This is cached after the first successful build, so the camera request and its later result
     * use the same URI.
     */
    private var mImageCaptureUri: Uri? = null
    val imageCaptureUri: Uri?
        get() {
            // If external storage is not mounted, no file is made and the URI stays null. Creation
            // is tried again on the next access.
            if (mImageCaptureUri == null) {
                getTempFile()?.let {
                    mImageCaptureUri = if (BuildCompat.isAtLeastN()) {
                        FileProvider.getUriForFile(mContext, mContext.packageName, it)
                    } else {
                        Uri.fromFile(it)
                    }
                }
            }
            return mImageCaptureUri
        }

    private val isExternalStorageMounted: Boolean
        get() = Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED

    private fun getTempFile(): File? {
        var file: File? = null
        // Returns null when external storage is not mounted.
        if (isExternalStorageMounted) {
            val ioFactory = Factories.getIOFactory()
            // The folder sits under the app's external Pictures directory. If it already exists,
            // `mkdir` simply returns false.
            val tempFolder = ioFactory.newFile(mContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "BriaImages").apply {
                this.mkdir()
            }
            // `createNewFile` returns false when the file exists, so the same file is reused. An
            // `IOException` is only logged and the `File` is still returned.
            file = ioFactory.newFile(tempFolder, getTempCamperaFile()).apply {
                try {
                    this.createNewFile()
                } catch (e: IOException) {
                    Log.e(TAG, "create new file was unsuccessful.", e)
                }
            }
        }
        return file
    }

    /**
     * Blocks the calling thread until Glide finishes on the computation scheduler. Glide's
     * `submit().get()` cannot run on the main thread, so the work is moved off it. Any exception,
     * including a failed load, yields null.
     */
    fun getSmallerImage(uri: Uri?, imgSize: Int): Bitmap? {
        return try {
            return Observable.just(1)
                    .observeOn(Schedulers.computation())
                    .map {
                        return@map GlideApp.with(mContext)
                                .asBitmap()
                                .load(uri)
                                .downsample(DownsampleStrategy.AT_MOST)
                                .submit(imgSize, imgSize)
                                .get()
                    }
                    .blockingFirst()
        } catch (e: Exception) {
            // Null is passed on, so observers receive a null avatar rather than an error.
            CrashInDebug.with(TAG, "getSmallerImage2 could not get smaller image from ${uri?.path} error message:${e.message}", e)
            null
        }
    }

    /**
     * Results that are not OK, and request codes other than these three, are ignored.
     */
    fun onActivityResult(mainActivity: Activity, requestCode: Int, resultCode: Int, intent: Intent?) {
        Log.d(TAG, "respondToIntent, requestCode=$requestCode resultCode=$resultCode")
        when (requestCode) {
            // picture taken with the camera
            GET_CONTACT_PHOTO_CAMERA -> if (resultCode == Activity.RESULT_OK) startCropApp(mainActivity, imageCaptureUri!!)
            // picture picked from the gallery
            GET_CONTACT_PHOTO_GALLERY -> if (resultCode == Activity.RESULT_OK) startCropApp(mainActivity, intent?.data!!)

            UCrop.REQUEST_CROP ->
                if (resultCode == Activity.RESULT_OK) {
                    // The cropped file is downscaled to at most `avatarSize` (350 px) before the
                    // observers are notified.
                    val selectedImageUri: Uri? = UCrop.getOutput(intent!!)
                    fireOnContactImageSelected(getSmallerImage(selectedImageUri, avatarSize))
                }
        }
    }

    fun startCropApp(activity: Activity, sourceUri: Uri) {
        // Each crop writes to a new timestamped file in the cache directory. The 1:1 ratio makes
        // the crop square.
        UCrop.of(sourceUri, Uri.fromFile(File(activity.cacheDir, getTempGalleryUri()))).apply {
            this.withAspectRatio(1f, 1f)
            start(activity)
        }
    }

    private fun fireOnContactImageSelected(avatar: Bitmap?) {
        mObservers.notifyObservers(object : INotificationAction<IContactEditAvatarHelperObserver> {
            override fun execute(observer: IContactEditAvatarHelperObserver?) {
                observer?.onContactImageSelected(avatar)
            }
        })
    }

    /**
     * The millisecond timestamp keeps cropped names distinct between calls made in different milliseconds.
     * The camera file name is constant so a recreated helper resolves the same file.
     */
    fun getTempGalleryUri() = "CROPPED_IMAGE${System.currentTimeMillis()}"
    fun getTempCamperaFile() = "BriaTempContactPhoto.jpg"
    fun getObservable(): IObservable<IContactEditAvatarHelperObserver> = mObservers

    companion object {
        private val TAG = ContactEditAvatarHelper::class.java.simpleName
        /**
         * The pixel bound for both dimensions, passed to `getSmallerImage` for cropped avatars.
         */
        private const val avatarSize = 350
    }
}
