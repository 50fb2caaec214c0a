package com.lanvino.voip.ui.main.contacts

import android.graphics.Bitmap

/**
 * Told by the contact edit avatar helper when the user picked (and cropped) a photo for the
 * contact, or removed it (null).
 */
interface IContactEditAvatarHelperObserver {
    fun onContactImageSelected(photo: Bitmap?)
}
