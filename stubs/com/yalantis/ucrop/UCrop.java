// Stand-in for the uCrop library (com.yalantis.ucrop); the served 2.2.0 is built on the pre-AndroidX support library.
package com.yalantis.ucrop;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

/**
 * Crops an image with the system's crop activity when the device has one. Without one, the
 * source image comes back as the output, uncropped, through the same REQUEST_CROP result.
 */
public class UCrop {

    public static final int REQUEST_CROP = 69;

    private static final String TAG = "UCrop";
    private static final String ACTION_CROP = "com.android.camera.action.CROP";
    private static final String EXTRA_OUTPUT_URI = "com.yalantis.ucrop.OutputUri";

    /** Where the crop activity was asked to write, for results that do not name it. */
    private static volatile Uri sRequestedOutput;

    private final Uri mSource;
    private final Uri mDestination;
    private float mAspectX;
    private float mAspectY;

    private UCrop(Uri source, Uri destination) {
        mSource = source;
        mDestination = destination;
    }

    public static UCrop of(Uri source, Uri destination) {
        return new UCrop(source, destination);
    }

    public UCrop withAspectRatio(float x, float y) {
        mAspectX = x;
        mAspectY = y;
        return this;
    }

    public void start(Activity activity) {
        final Intent crop = new Intent(ACTION_CROP)
                .setDataAndType(mSource, "image/*")
                .putExtra("crop", "true")
                .putExtra(MediaStore.EXTRA_OUTPUT, mDestination)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        if (mAspectX > 0 && mAspectY > 0) {
            crop.putExtra("aspectX", Math.round(mAspectX * 100)).putExtra("aspectY", Math.round(mAspectY * 100));
        }
        if (crop.resolveActivity(activity.getPackageManager()) != null) {
            try {
                sRequestedOutput = mDestination;
                activity.startActivityForResult(crop, REQUEST_CROP);
                return;
            } catch (ActivityNotFoundException | SecurityException e) {
                Log.w(TAG, "The crop activity could not start", e);
            }
        }
        // No crop activity: the source itself is the result.
        final Intent result = new Intent().putExtra(EXTRA_OUTPUT_URI, mSource);
        final PendingIntent pending = activity.createPendingResult(REQUEST_CROP, result, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        try {
            pending.send(Activity.RESULT_OK);
        } catch (PendingIntent.CanceledException e) {
            Log.w(TAG, "The crop result could not be delivered", e);
        }
    }

    /** The cropped image: the output this stand-in put in the result, or the crop activity's one. */
    public static Uri getOutput(Intent result) {
        final Uri output = result.getParcelableExtra(EXTRA_OUTPUT_URI);
        if (output != null) {
            return output;
        }
        final Uri cropped = result.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        if (cropped != null) {
            return cropped;
        }
        return result.getData() != null ? result.getData() : sRequestedOutput;
    }
}
