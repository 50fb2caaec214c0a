/*
 * Wraps the device contacts provider and turns contact changes into one stream of Uris. Each write
 * builds a fresh ContactManager with the ContactsDB that the lambda returns at that moment. Each
 * successful write pushes the contact's Uri into the same serialized subject that the provider's
 * ContentObserver feeds. The observer is registered at construction if READ_CONTACTS is already
 * held, or later when the permission stream emits true. destroy() completes the subject, so
 * subscribers receive onComplete and later emissions are not delivered.
 */
package com.lanvino.common.controller.contacts.local

import android.Manifest
import android.content.ContentUris
import android.content.Context
import android.database.ContentObserver
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.ContactsContract
import com.lanvino.common.controller.contacts.local.data.ContactsDB
import com.lanvino.common.permission.PermissionHandler
import com.lanvino.common.permission.PermissionsObservable
import com.lanvino.common.util.CrashInDebug
import com.lanvino.common.util.Log
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject

class ContactsApiImpl(
    private val context: Context,
    private val permissionsObservable: PermissionsObservable,
    private val contactsDB: () -> ContactsDB
) {

    /**
     * Serialized because onNext is called both from the main-thread observer and from whatever
     * thread runs the write callables, and those calls must not overlap.
     */
    private val mBridgeObservable: Subject<Uri> = PublishSubject.create<Uri>().toSerialized()
    private var mContactsObserver: ContentObserver? = null
    private val mPermissionsObservableDisposable: Disposable

    val observable: Observable<Uri> get() = mBridgeObservable

    init {
        // Only true emissions pass the filter. Repeated grants do no harm because registerObserver
        // returns early once an observer exists.
        mPermissionsObservableDisposable = permissionsObservable.readContacts
            .subscribeOn(Schedulers.io())
            .filter { it }
            .subscribe(
                { registerObserver() },
                { e -> CrashInDebug.with(TAG, e) }
            )

        // Covers a permission that was already granted before this object was built, when the
        // permission stream may never emit true.
        registerObserver()
    }

    fun count(): Int {
        if (!PermissionHandler.checkPermission(context, Manifest.permission.READ_CONTACTS)) {
            Log.w(TAG, "READ_CONTACTS permission is not granted")
            return 0
        }

        return try {
            // Only _ID is projected because only the row count is read. A null cursor yields 0,
            // and any exception is reported through CrashInDebug and also yields 0.
            context.contentResolver.query(
                ContactsContract.Contacts.CONTENT_URI,
                arrayOf(ContactsContract.Contacts._ID),
                null,
                null,
                null
            )?.use {
                it.count
            } ?: 0
        } catch (e: Exception) {
            CrashInDebug.with(TAG, e)
            0
        }
    }

    fun createContact(newContact: Contact): Single<String> {
        // The work runs only when the Single is subscribed to. An empty id from ContactManager
        // becomes an error, and no Uri is emitted in that case.
        return Single.fromCallable {
            val contactManager = ContactManager(context, contactsDB())
            val contactId = contactManager.createContact(newContact)
            if (contactId.isEmpty()) throw Exception("Create contact failed")
            mBridgeObservable.onNext(getContactUri(contactId))
            contactId
        }
    }

    fun updateContact(updatedContact: Contact): Single<String> {
        return Single.fromCallable {
            val contactManager = ContactManager(context, contactsDB())
            val success = contactManager.updateContact(updatedContact)
            if (!success) throw Exception("Update contact [id = ${updatedContact.id}] failed")
            mBridgeObservable.onNext(getContactUri(updatedContact.id))
            updatedContact.id
        }
    }

    fun removeContact(contactId: String): Completable {
        return Completable.fromAction {
            val contactManager = ContactManager(context, contactsDB())
            val success = contactManager.removeContact(contactId)
            if (!success) throw Exception("Remove contact [id = $contactId] failed")
            // getContactUri parses the id as a Long, so a non-numeric id makes the Completable
            // fail even though the removal has already succeeded.
            mBridgeObservable.onNext(getContactUri(contactId))
        }
    }

    /**
     * Tells the subscribers that any contact may have changed (a change of the whole contacts
     * table), so that what they keep of the contacts is read again.
     */
    fun invalidateCachedContacts() {
        mBridgeObservable.onNext(ContactsContract.Contacts.CONTENT_URI)
    }

    fun destroy() {
        mPermissionsObservableDisposable.dispose()
        unregisterObserver()
    }

    private fun registerObserver() {
        if (!PermissionHandler.checkPermission(
                context,
                Manifest.permission.READ_CONTACTS
            )
        ) {
            Log.d(TAG, "READ_CONTACTS permission is not granted yet")
            return
        }

        if (mContactsObserver != null) {
            Log.d(TAG, "Contacts observer already registered")
            return
        }

        // Callbacks are posted through the main looper. The one-argument onChange forwards the
        // whole-table Uri, so subscribers always receive a non-null Uri.
        mContactsObserver = object : ContentObserver(Handler(Looper.getMainLooper())) {
            override fun onChange(selfChange: Boolean) {
                onChange(selfChange, ContactsContract.Contacts.CONTENT_URI)
            }

            override fun onChange(selfChange: Boolean, uri: Uri) {
                mBridgeObservable.onNext(uri)
            }
        }

        // With notifyForDescendants set to false, only notifications for this exact Uri reach the
        // observer.
        context.contentResolver.registerContentObserver(
            ContactsContract.Contacts.CONTENT_URI,
            false,
            mContactsObserver!!
        )
        Log.d(TAG, "Contacts observer successfully registered")
    }

    private fun unregisterObserver() {
        // Completion is permanent, so an observer registered afterwards would push into a subject
        // that has already finished.
        mBridgeObservable.onComplete()

        mContactsObserver?.let {
            context.contentResolver.unregisterContentObserver(it)
            mContactsObserver = null
        }
    }

    companion object {
        private const val TAG = "ContactsApiImpl"

        /**
         * For id "42" this returns CONTENT_URI with /42 appended. A non-numeric id throws
         * NumberFormatException.
         */
        private fun getContactUri(contactId: String): Uri {
            return contactId.toLong().let {
                ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, it)
            }
        }
    }

}
