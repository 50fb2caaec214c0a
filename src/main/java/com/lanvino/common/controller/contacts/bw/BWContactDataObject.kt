/*
 * Holds one BroadWorks directory entry in read-only fields and exposes it for sorting, indexed
 * lists and person-list views. Ordering and the index letter both read the contact sort order
 * setting on every call, so a list sorted under one setting must be re-sorted after that setting
 * changes. Avatar URI and presence are always null.
 */
package com.lanvino.common.controller.contacts.bw

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.text.TextUtils

import com.lanvino.common.R
import com.lanvino.common.controller.contacts.ContactsSortBy
import com.lanvino.common.controller.presence.BuddyPresence
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.customelements.internal.views.indexer.IndexedItem
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uireusable.datatypes.IPersonListItem
import com.lanvino.common.util.AndroidUtils

class BWContactDataObject
(val userID: String, private val mFirstName: String, private val mLastName: String,
 val number: String, val extension: String, val impId: String, val bridgeId: String, val roomId: String, val email: String,
 val zip: String, val location: String, val mobileNumber: String) : Comparable<BWContactDataObject>, IndexedItem, IPersonListItem {

	override fun getFirstName(): String
		= mFirstName

	override fun getLastName(): String
		= mLastName

	// Compares case-insensitively on the name chosen by the setting and falls back to the other
	// name on a tie, so under FirstName order "ann Smith" sorts before "Ann Taylor".
	override fun compareTo(another: BWContactDataObject): Int {
		var result: Int
		// sort depending on what is in the preferences
		if (ContactsSortBy.fromRawIntValue(BriaGraph.settings.getInt(ESetting.ContactSortOrder)) == ContactsSortBy.FirstName) {
			result = mFirstName.compareTo(another.mFirstName, ignoreCase = true)
			if (result == 0) {
				result = mLastName.compareTo(another.mLastName, ignoreCase = true)
			}
		} else {
			result = mLastName.compareTo(another.mLastName, ignoreCase = true)
			if (result == 0) {
				result = mFirstName.compareTo(another.mFirstName, ignoreCase = true)
			}
		}
		return result
	}

	// Any sort order other than LastName uses the first name. An empty name gives a space, and
	// only a letter is upper-cased, so "émile" gives 'É' and "3com" gives '3'.
	override fun getIndexLetter(): Char
		{
			var index = ' '
			if (ContactsSortBy.fromRawIntValue(BriaGraph.settings.getInt(ESetting.ContactSortOrder)) == ContactsSortBy.LastName) {
				if (!TextUtils.isEmpty(lastName)) {
					index = lastName[0]
				}
			} else {
				if (!TextUtils.isEmpty(firstName)) {
					index = firstName[0]
				}
			}
			return if (Character.isLetter(index)) Character.toUpperCase(index) else index
		}

	override fun getUniqueIdentifier(): String?
		= userID

	override fun getDisplayName(): String
		= "$mFirstName $mLastName".trim()

	override fun getPreloadedBitmap(context: Context): Bitmap {
		return AndroidUtils.drawableToBitmap(AndroidUtils.getDrawable(context, R.drawable.more_broadband), 100, 100)
	}

	override fun getAvatarUri(): Uri? {
		return null
	}

	override fun getPresence(): BuddyPresence? {
		return null
	}
}
