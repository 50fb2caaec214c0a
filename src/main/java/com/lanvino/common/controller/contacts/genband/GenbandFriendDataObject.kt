/*
 * A mutable contact record that feeds person lists, the alphabetical indexer and chip entries with
 * names, phone numbers, presence and an avatar. The display name, index letter and sort order are
 * worked out on every call from the current display-order and sort-order settings, so the same
 * object can show or sort differently once a setting changes. The avatar is fetched by
 * loadPhotoBitmapOnDifferentThread on a background thread. The photoBitmap getter waits on this
 * object's monitor for that thread's notifyAll, so loadedPhotoBitmap and loadingPhotoInProgress
 * are shared between the calling thread and the loader. setUniqueIdentifier must run before
 * getUniqueIdentifier.
 */
package com.lanvino.common.controller.contacts.genband

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.text.TextUtils
import com.lanvino.common.controller.contacts.ContactNamesArrangement
import com.lanvino.common.controller.contacts.ContactsSortBy
import com.lanvino.common.controller.presence.BuddyPresence
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.customelements.internal.views.indexer.IndexedItem
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uireusable.datatypes.IPersonListItem
import com.lanvino.common.uireusable.datatypes.IdentifiableChipEntry
import com.lanvino.common.util.genband.FriendUtils

/**
 * compareTo looks only at first name, last name and nickname, while equals compares every contact
 * field, so two unequal objects can compare as 0.
 */
class GenbandFriendDataObject : Comparable<GenbandFriendDataObject>, IndexedItem, IdentifiableChipEntry,
    IPersonListItem {
    enum class ContactType {
        ePab, eGab, eSip, eXmpp
    }

    /**
     * Null means no nickname; getDisplayName and compareTo both test for null before using it.
     */
    var nickName: String? = null
    var isBuddy = false
    var isSubscribed = false
    /**
     * These contact fields start as "" but accept null, and equals and hashCode treat null and ""
     * as different values.
     */
    var businessPhoneNumber: String? = ""
    var emailAddress: String? = ""
    var fax: String? = ""
    /**
     * firstName and lastName are never null and default to "", so trim and compareTo need no null
     * checks on them.
     */
    private var firstName = ""
    var homePhoneNumber: String? = ""
    /**
     * Stays null until setUniqueIdentifier is called.
     */
    private var uniqueIdentifierValue: String? = null
    var loadedPhotoBitmap: Bitmap? = null
        private set
    private var lastName = ""
    /**
     * Set by the caller before the loader starts and cleared by the loader thread under this
     * object's lock.
     */
    private var loadingPhotoInProgress = false
    var mobile: String? = ""
    var pager: String? = ""
    var avatarUrl: String? = ""
    var softphone: String? = ""
    private var presenceValue: BuddyPresence? = null
    var type: ContactType? = null
    var group: String? = ""
    /**
     * In first-then-last order, first "Ann", last "Lee" and a null nickname give "Ann Lee". Empty
     * names with nickname "Al" give just "Al".
     */
    override fun getDisplayName(): String {
        val arrangement = ContactNamesArrangement.fromRawIntValue(BriaGraph.settings.getInt(
            ESetting.ContactDisplayOrder))
        var result = ""
        // This branch tests the nickname only for null, so an empty nickname is still appended
        // with its separator.
        if (arrangement == ContactNamesArrangement.LastNameThenFirstName) {
            // Trimming drops the joining space when one name is empty, e.g. last "Doe", first ""
            // gives "Doe ", which trims to "Doe".
            result = (lastName + " " + firstName).trim { it <= ' ' }
            if (nickName != null) {
                result += " | $nickName"
            }
            return result
        } else {
            if (!TextUtils.isEmpty(firstName)) {
                result = "${firstName.trim { it <= ' ' }} "
            }
            if (!TextUtils.isEmpty(lastName)) {
                result += lastName.trim { it <= ' ' }
            }
            if (!TextUtils.isEmpty(nickName)) {
                result += if (result.isEmpty()) {
                    nickName
                } else { " | $nickName" }
            }
        }
        return result
    }

    override fun getUniqueIdentifier(): String {
        // Throws NullPointerException if setUniqueIdentifier has not been called yet.
        return uniqueIdentifierValue!!
    }

    override fun getAvatarUri(): Uri? {
        // A null or empty avatarUrl gives a null Uri; any other text is passed to Uri.parse as it
        // is.
        return if (TextUtils.isEmpty(avatarUrl)) null else Uri.parse(avatarUrl)
    }

    override fun getFirstName(): String {
        return firstName
    }

    override fun getLastName(): String {
        return lastName
    }

    override fun getPresence(): BuddyPresence? {
        return presenceValue
    }

    fun setFirstName(firstName: String) {
        this.firstName = firstName
    }

    fun setLastName(lastName: String) {
        this.lastName = lastName
    }

    /**
     * Reading returns the cached bitmap at once if there is one. Otherwise it starts a load and blocks the
     * calling thread for up to 5000 ms, waiting for the loader's notifyAll. It returns null if the
     * load fails or is still running when the wait ends.
     */
    var photoBitmap: Bitmap? get() {
        // A cached bitmap is returned at once and no thread is started.
        loadedPhotoBitmap?.let { return it }
        // With an empty avatarUrl nothing starts and the flag stays false, so the getter skips the
        // wait and returns null.
        loadPhotoBitmapOnDifferentThread()
        if (loadingPhotoInProgress) {
            try {
                // The flag is checked again inside the lock because the loader may already have
                // cleared it and called notifyAll; waiting then would miss the wake-up and block
                // for the full 5000 ms.
                synchronized(this) { if (loadingPhotoInProgress) (this as Object).wait(5000) }
            } catch (e: InterruptedException) {
                // An interrupt is only logged, and the getter returns whatever has been loaded,
                // possibly null.
                e.printStackTrace()
            }
        }
        return loadedPhotoBitmap
    }
        // A bitmap set from outside (a buddy's avatar) is kept as the loaded one.
        set(value) { loadedPhotoBitmap = value }

    /**
     * Returns loadedPhotoBitmap as it stands when the call returns, which is still null right
     * after a new load starts; callers that need the finished bitmap use photoBitmap.
     */
    fun loadPhotoBitmapOnDifferentThread(): Bitmap? {
        // A load starts only when no bitmap is cached, a URL is set and no earlier load is marked
        // as running.
        if (loadedPhotoBitmap == null && !TextUtils.isEmpty(avatarUrl) && !loadingPhotoInProgress) {
            loadingPhotoInProgress = true
            val runnable = Runnable {
                try {
                    // If the fetch throws, the exception is swallowed and loadedPhotoBitmap keeps
                    // its earlier value.
                    loadedPhotoBitmap = FriendUtils.getBitmapFromURLv2(avatarUrl)
                } catch (e: Exception) {
                }
                // Clearing the flag and waking waiters under the same lock the getter waits on
                // lets a waiting getter resume as soon as the load ends, whether it worked or
                // failed.
                synchronized(this@GenbandFriendDataObject) {
                    loadingPhotoInProgress = false
                    (this@GenbandFriendDataObject as Object).notifyAll()
                }
            }
            // Each load runs on its own new thread, named "GetPhotoThread".
            val t = Thread(runnable, "GetPhotoThread")
            t.start()
        }
        return loadedPhotoBitmap
    }

    fun setPresence(presenceValue: BuddyPresence?) {
        this.presenceValue = presenceValue
    }

    /**
     * With last-name sorting, "Smith, Ann" against "smith, Bob" ties on last name because case is
     * ignored, then "Ann" before "Bob" gives a negative result.
     */
    override fun compareTo(other: GenbandFriendDataObject): Int {
        var resultSorting = 0
        val unifiedSorting =
            ContactsSortBy.fromRawIntValue(BriaGraph.settings.getInt(ESetting.ContactSortOrder))
        if (unifiedSorting == ContactsSortBy.LastName) {
            resultSorting = lastName.compareTo(other.lastName, ignoreCase = true)
            if (resultSorting == 0) {
                resultSorting = firstName.compareTo(other.firstName, ignoreCase = true)
            }
        } else {
            resultSorting = firstName.compareTo(other.firstName, ignoreCase = true)
            if (resultSorting == 0) {
                resultSorting = lastName.compareTo(other.lastName, ignoreCase = true)
            }
        }
        // The nickname breaks a tie only when both sides have one; if either is null the result
        // stays 0.
        if (resultSorting == 0) {
            val firstNN = nickName
            val secondNN = other.nickName
            if (firstNN != null && secondNN != null) {
                resultSorting = firstNN.compareTo(secondNN, ignoreCase = true)
            }
        }
        return resultSorting
    }

    fun setUniqueIdentifier(id: String) {
        uniqueIdentifierValue = id
    }


    /**
     * Uses the same fields as equals, so equal objects hash alike. Presence, isSubscribed and the
     * bitmap are left out, while changing any included field changes the hash of an object already
     * stored in a hash-based collection.
     */
    override fun hashCode(): Int {
        val prime = 31
        var result = 1
        // 1231 and 1237 are the values Java's Boolean.hashCode gives for true and false.
        result = prime * result + if (isBuddy) 1231 else 1237
        result = prime * result + if (businessPhoneNumber == null) 0 else businessPhoneNumber.hashCode()
        result = prime * result + if (emailAddress == null) 0 else emailAddress.hashCode()
        result = prime * result + if (fax == null) 0 else fax.hashCode()
        result = prime * result + firstName.hashCode()
        result = prime * result + if (homePhoneNumber == null) 0 else homePhoneNumber.hashCode()
        result = prime * result + if (uniqueIdentifierValue == null) 0 else uniqueIdentifierValue.hashCode()
        result = prime * result + lastName.hashCode()
        result = prime * result + if (mobile == null) 0 else mobile.hashCode()
        result = prime * result + if (nickName == null) 0 else nickName.hashCode()
        result = prime * result + if (pager == null) 0 else pager.hashCode()
        result = prime * result + if (avatarUrl == null) 0 else avatarUrl.hashCode()
        result = prime * result + if (softphone == null) 0 else softphone.hashCode()
        result = prime * result + if (type == null) 0 else type.hashCode()
        result = prime * result + if (group == null) 0 else group.hashCode()
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null) return false
        // Requires the exact same runtime class, so a subclass instance never equals a
        // GenbandFriendDataObject.
        if (javaClass != other.javaClass) return false
        val another = other as GenbandFriendDataObject
        if (isBuddy != another.isBuddy) return false
        if (businessPhoneNumber == null) {
            if (another.businessPhoneNumber != null) return false
        } else if (businessPhoneNumber != another.businessPhoneNumber) return false
        if (emailAddress == null) {
            if (another.emailAddress != null) return false
        } else if (emailAddress != another.emailAddress) return false
        if (fax == null) {
            if (another.fax != null) return false
        } else if (fax != another.fax) return false
        if (firstName != another.firstName) return false
        if (homePhoneNumber == null) {
            if (another.homePhoneNumber != null) return false
        } else if (homePhoneNumber != another.homePhoneNumber) return false
        if (uniqueIdentifierValue == null) {
            if (another.uniqueIdentifierValue != null) return false
        } else if (uniqueIdentifierValue != another.uniqueIdentifierValue) return false
        if (lastName != another.lastName) return false
        if (mobile == null) {
            if (another.mobile != null) return false
        } else if (mobile != another.mobile) return false
        if (nickName == null) {
            if (another.nickName != null) return false
        } else if (nickName != another.nickName) return false
        if (pager == null) {
            if (another.pager != null) return false
        } else if (pager != another.pager) return false
        if (avatarUrl == null) {
            if (another.avatarUrl != null) return false
        } else if (avatarUrl != another.avatarUrl) return false
        if (softphone == null) {
            if (another.softphone != null) return false
        } else if (softphone != another.softphone) return false
        // Kotlin's == on the nullable enum covers the null case, so no separate null branch is
        // needed here.
        if (type != another.type) return false
        if (group == null) {
            if (another.group != null) return false
        } else if (group != another.group) return false
        return true
    }

    /**
     * The output includes presence and the loading flag but not the bitmap.
     */
    override fun toString(): String {
        val sb = StringBuilder()
        sb.append("GenbandFriendDataObject [")
        sb.append("uniqueIdentifier=")
            .append(uniqueIdentifierValue)
            .append(", ")
        sb.append("nickName=")
            .append(nickName)
            .append(", ")
        sb.append("buddy=")
            .append(isBuddy)
            .append(", ")
        sb.append("subscribed=")
            .append(isSubscribed)
            .append(", ")
        sb.append("businessPhoneNumber=")
            .append(businessPhoneNumber)
            .append(", ")
        sb.append("emailAddress=")
            .append(emailAddress)
            .append(", ")
        sb.append("fax=")
            .append(fax)
            .append(", ")
        sb.append("firstName=")
            .append(firstName)
            .append(", ")
        sb.append("homePhoneNumber=")
            .append(homePhoneNumber)
            .append(", ")
        sb.append("lastName=")
            .append(lastName)
            .append(", ")
        sb.append("mobile=")
            .append(mobile)
            .append(", ")
        sb.append("pager=")
            .append(pager)
            .append(", ")
        sb.append("photoURL=")
            .append(avatarUrl)
            .append(", ")
        sb.append("softPhone=")
            .append(softphone)
            .append(", ")
        sb.append("presence=")
            .append(presenceValue)
            .append(", ")
        sb.append("type=")
            .append(type)
            .append(", ")
        sb.append(", ")
        sb.append("group=")
            .append(group)
            .append(", ")
        sb.append("loadingPhotoInProgress=")
            .append(loadingPhotoInProgress)
        sb.append("]")
        return sb.toString()
    }

    /**
     * With last-then-first order, a last name of "  doe" trims to "doe" and gives 'D'. An empty
     * name gives ' ', and a non-letter such as '1' is returned unchanged.
     */
    override fun getIndexLetter(): Char {
        val arrangement = ContactNamesArrangement.fromRawIntValue(BriaGraph.settings.getInt(
            ESetting.ContactDisplayOrder))
        var letter = ' '
        if (arrangement == ContactNamesArrangement.LastNameThenFirstName) {
            if (!TextUtils.isEmpty(lastName)) {
                // firstOrNull covers a name of only whitespace, which trims to "" and falls back
                // to ' '.
                letter = lastName.trim { it <= ' ' }.firstOrNull() ?: ' '
            }
        } else {
            if (!TextUtils.isEmpty(firstName)) {
                letter = firstName.trim { it <= ' ' }.firstOrNull() ?: ' '
            }
        }
        if (Character.isLetter(letter)) {
            letter = Character.toUpperCase(letter)
        }
        return letter
    }

    /**
     * Only for compatibility with IPersonListItem, nothing to preload in genband
     */
    override fun getPreloadedBitmap(context: Context): Bitmap? {
        return null
    }
}
