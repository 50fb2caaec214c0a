/*
 * Orders buddies by a case-insensitive name string, built first-name-first or last-name-first
 * according to the sort setting, with nulls placed after all buddies.
 */
package com.lanvino.common.controller.contacts.buddy

import android.text.TextUtils

import com.lanvino.common.controller.contacts.ContactsSortBy

import java.util.Comparator

class BuddyComparator(private val contactSortBy: ContactsSortBy) : Comparator<Buddy> {
	
	override fun compare(l: Buddy?, r: Buddy?): Int {
		// compare(null, buddy) returns 1, so null entries sort to the end.
		if (l == null) return if (r == null) 0 else 1
		else if (r == null) return -1
		var name1 = getNameForComparison(l)
		var name2 = getNameForComparison(r)
		return name1.compareTo(name2, true)
	}
	
	/**
	 * With FirstName, Ann/Lee gives "Ann Lee"; otherwise it gives "Lee,Ann". An empty leading part
	 * falls back to the other name alone. If both are empty, displayName is used, and null becomes
	 * "".
	 */
	private fun getNameForComparison(buddy: Buddy): String {
		var name: String?
		
		name = if (contactSortBy == ContactsSortBy.FirstName) {
			val f = buddy.firstName
			if (TextUtils.isEmpty(f)) {
				buddy.lastName
			} else {
				"$f ${buddy.lastName}"
			}
		} else {
			val l = buddy.lastName
			if (TextUtils.isEmpty(l)) {
				buddy.firstName
			} else {
				"$l,${buddy.firstName}"
			}
		}
		
		if (TextUtils.isEmpty(name)) {
			name = buddy.displayName
		}
		
		return name ?: ""
	}
	
}
