/*
 * Checks under Robolectric that a photo chosen for a new device contact reaches the contacts
 * provider. The test opens the add-contact screen, picks the gallery option, and answers the
 * gallery request with a PNG written by png. It registers a resolvable crop activity so the app
 * starts a crop, writes the crop's output file, and answers that request as well. Finally it saves
 * the contact with a number and reads back a Photo row. Results are handed in with receiveResult,
 * in the order the app started its activities.
 */
package com.lanvino.voip.ui.main.contacts

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.net.Uri
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.ContactsContract.CommonDataKinds.Photo
import android.provider.MediaStore
import android.widget.EditText
import com.lanvino.common.controller.contacts.local.DeviceContacts
import com.lanvino.common.controller.contacts.local.DeviceContacts.Companion.values
import com.lanvino.voip.Launcher
import com.lanvino.voip.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

/** The photo: a new contact's photo is picked from the gallery, cropped and stored with the contact. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp")
class ContactPhotoJobTest {

    /**
     * Writes a 40 by 40 single-colour PNG at quality 100. Both the picked picture and the crop
     * output are made this way, so each file the app reads is a decodable image.
     */
    private fun png(file: File) = file.outputStream().use {
        Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF3366CC.toInt()) }.compress(Bitmap.CompressFormat.PNG, 100, it)
    }

    @Test
    fun aGalleryPictureCroppedBecomesTheNewContactsPhoto() {
        val app = RuntimeEnvironment.getApplication()
        // Granted before the launch so that no permission request interrupts the photo or save
        // steps.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
            Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_EXTERNAL_STORAGE)
        val device = DeviceContacts.install()
        val a = Launcher.launch()
        Ui.described(a, "Contacts").performClick()
        Ui.settle()
        Ui.shownId(a, R.id.contact_tab_screen_add_button).performClick()
        Ui.settle()
        a.findViewById<EditText>(R.id.contact_edit_p_name).setText("Cy")

        Ui.shownId(a, R.id.contact_edit_p_contact_image).performClick()
        Ui.popup(app.getString(R.string.menu_photo_chooser_option_gallery))
        // The gallery answers with a picture; the device's crop app (a resolvable activity) crops it.
        val picture = File(app.cacheDir, "picked.png").also(::png)
        // The resolve entry is keyed on the crop action together with the picture's file URI and
        // an image type, so a matching intent from the app resolves to this activity.
        shadowOf(app.packageManager).addResolveInfoForIntent(
            Intent("com.android.camera.action.CROP").setDataAndType(Uri.fromFile(picture), "image/*"),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.example.gallery"; name = "Crop" } })
        // The first started-for-result intent is the gallery request. Answering it with the
        // picture's URI lets the app go on to start the crop.
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))
        val crop = shadowOf(a).nextStartedActivityForResult.intent
        // The cropped image is read from the file named by the crop intent's EXTRA_OUTPUT, so an
        // image is written there before success is reported.
        png(File(crop.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!.path!!))
        shadowOf(a).receiveResult(crop, Activity.RESULT_OK, Intent())
        Ui.settle()

        Ui.shownId(a, R.id.contact_edit_p_phone_add).performClick()
        Ui.settle()
        (Ui.shownId(a, R.id.contacts_edit_item_etNumber) as EditText).setText("5550333")
        Ui.menu(a, R.id.mi_edit_save)
        Ui.waitFor("the saved contact", a) { "Add contact" !in Ui.texts(a) }
        // Exactly one photo row must exist, and it is identified by its mimetype column.
        assertEquals(listOf(Photo.CONTENT_ITEM_TYPE), device.values(Photo.CONTENT_ITEM_TYPE, "mimetype"))
    }
}
