/*
 * Represents one directory (LDAP) contact as a sortable, indexable person entry for contact lists.
 * Names and a mobile number come from the constructor, and the other contact fields are set
 * afterwards through their public properties. Sorting and the index letter both read the
 * ContactSortOrder setting on every call, so changing that setting changes the order without
 * rebuilding the objects. Equality and hashing compare contact fields by value, not by id.
 */
package com.lanvino.common.controller.contacts.ldap

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri

import com.lanvino.common.controller.contacts.ContactsSortBy
import com.lanvino.common.controller.contacts.buddy.Buddy
import com.lanvino.common.controller.presence.BuddyPresence
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.customelements.internal.views.indexer.IndexedItem
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uireusable.datatypes.IPersonListItem

class LdapContactDataObject(
    nickName: String,
    id: Int,
    firstName: String,
    lastName: String,
    mobile: String?
) :
    Comparable<LdapContactDataObject>, IndexedItem, IPersonListItem {
    /**
     * The -1 default is replaced by the constructor's id as soon as init runs.
     */
    var id: Int = -1
    var businessPhoneNumber: String? = null
    var officePhoneNumber: String?
    var emailAddress: String? = null
    var fax: String? = null
    private var firstName: String
    var nickName: String
    var homePhoneNumber: String? = null
    private var lastName: String
    var mobile: String?
    var pager: String? = null
    var primaryContact: String?
    var softphone: String? = null

    var department: String
    var jabber: String
    var jobTitle: String?
    var city: String?

    init {
        this.mobile = mobile
        this.id = id
        this.nickName = nickName

        this.firstName = firstName
        this.lastName = lastName

        // These start as empty strings rather than null, so two freshly built contacts compare
        // equal on jobTitle, city and primaryContact until they are set.
        department = ""
        jobTitle = ""
        primaryContact = ""
        officePhoneNumber = ""
        city = ""
        jabber = ""
    }

    /**
     * Uses a 31-based polynomial over ten fields, with a null field contributing 0. Each of those
     * ten fields is also checked in equals, so contacts that are equal always get the same hash.
     */
    override fun hashCode(): Int {
        val prime = 31
        var result = 1
        result =
            prime * result + if (businessPhoneNumber == null) 0 else businessPhoneNumber.hashCode()
        result = prime * result + if (emailAddress == null) 0 else emailAddress.hashCode()
        result = prime * result + if (fax == null) 0 else fax.hashCode()
        result = prime * result + firstName.hashCode()
        result = prime * result + if (homePhoneNumber == null) 0 else homePhoneNumber.hashCode()
        result = prime * result + lastName.hashCode()
        result = prime * result + if (mobile == null) 0 else mobile.hashCode()
        result = prime * result + nickName.hashCode()
        result = prime * result + if (pager == null) 0 else pager.hashCode()
        result = prime * result + if (primaryContact == null) 0 else primaryContact.hashCode()
        return result
    }

    /**
     * Two contacts are equal only if they have the same runtime class and every compared field
     * matches, with null matching only null. id, department, jabber and softphone are not
     * compared.
     */
    override fun equals(obj: Any?): Boolean {
        if (this === obj) return true
        if (obj == null) return false
        if (javaClass != obj.javaClass) return false
        val other = obj as LdapContactDataObject
        if (businessPhoneNumber == null) {
            if (other.businessPhoneNumber != null) return false
        } else if (businessPhoneNumber != other.businessPhoneNumber) return false
        if (officePhoneNumber == null) {
            if (other.officePhoneNumber != null) return false
        } else if (officePhoneNumber != other.officePhoneNumber) return false
        if (emailAddress == null) {
            if (other.emailAddress != null) return false
        } else if (emailAddress != other.emailAddress) return false
        if (fax == null) {
            if (other.fax != null) return false
        } else if (fax != other.fax) return false
        if (firstName != other.firstName) return false
        if (homePhoneNumber == null) {
            if (other.homePhoneNumber != null) return false
        } else if (homePhoneNumber != other.homePhoneNumber) return false
        if (lastName != other.lastName) return false
        if (mobile == null) {
            if (other.mobile != null) return false
        } else if (mobile != other.mobile) return false
        if (nickName != other.nickName) return false
        if (pager == null) {
            if (other.pager != null) return false
        } else if (pager != other.pager) return false
        if (jobTitle == null) {
            if (other.jobTitle != null) return false
        } else if (jobTitle != other.jobTitle) return false
        if (city == null) {
            if (other.city != null) return false
        } else if (city != other.city) return false
        if (primaryContact == null) {
            if (other.primaryContact != null) return false
        } else if (primaryContact != other.primaryContact) return false
        return true
    }

    override fun toString(): String {
        return "LdapContactDataObject [nickName=$nickName, businessPhoneNumber=$businessPhoneNumber, officePhoneNumber= $officePhoneNumber, emailAddress=$emailAddress, fax=$fax, firstName=$firstName, " +
                "homePhoneNumber=$homePhoneNumber, lastName=$lastName, mobile=$mobile, pager=$pager, jobTitle=$jobTitle, city=$city, primaryContact=$primaryContact]"
    }

    /**
     * Compares names case-insensitively in the order the ContactSortOrder setting picks, and falls
     * back to nickName when both names tie. For example, with last-name order, "smith, Ann" and
     * "Smith, Bob" tie on last name, so "Ann" before "Bob" makes the result negative.
     */
    override fun compareTo(other: LdapContactDataObject): Int {
        if (ContactsSortBy.fromRawIntValue(
                BriaGraph.settings.getInt(ESetting.ContactSortOrder)
            ) === ContactsSortBy.LastName
        ) {
            var i: Int = lastName.compareTo(other.lastName, true)
            if (i != 0) return i
            i = firstName.compareTo(other.firstName, true)
            if (i != 0) return i
        } else {
            var i: Int = firstName.compareTo(other.firstName, true)
            if (i != 0) return i
            i = lastName.compareTo(other.lastName, true)
            if (i != 0) return i
        }
        return nickName.compareTo(other.nickName, true)
    }

    /**
     * Orders against a buddy by comparing this nickName with the buddy's display name, ignoring
     * case.
     */
    fun compareTo(buddy: Buddy): Int {
        return nickName.compareTo(buddy.getDisplayName(), true)
    }

    override fun getFirstName(): String = firstName
    override fun getLastName(): String = lastName
    override fun getDisplayName(): String?
        = nickName
    override fun getAvatarUri(): Uri?
        = null
    override fun getPresence(): BuddyPresence?
        = null

    override fun getPreloadedBitmap(context: Context): Bitmap? {
        return null
    }

    /**
     * Takes the first character of the trimmed sort name, uppercasing it only if it is a letter,
     * and returns a space for a blank name. For example, "  smith" gives 'S', "1abc" gives '1' and
     * "" gives ' '.
     */
    override fun getIndexLetter(): Char
        {
            var result = ' '
            if (ContactsSortBy.fromRawIntValue(BriaGraph.settings.getInt(ESetting.ContactSortOrder)) === ContactsSortBy.LastName) {
                // Trimming drops every character up to and including the space, so control
                // characters at the ends are removed too.
                val name = lastName.trim { it <= ' ' }
                if (name.isNotEmpty()) result = name[0]
            } else {
                val name = firstName.trim { it <= ' ' }
                if (name.isNotEmpty()) result = name[0]
            }
            return if (Character.isLetter(result)) Character.toUpperCase(result) else result
        }

    /**
     * nickName serves as the identity, so contacts sharing a nickName share an identifier.
     */
    override fun getUniqueIdentifier(): String
        = nickName
}
