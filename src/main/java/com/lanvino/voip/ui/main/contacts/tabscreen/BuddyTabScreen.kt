package com.lanvino.voip.ui.main.contacts.tabscreen

private const val CONTACT_EDIT_OVERLAY = 13_500_418
private const val TAG="BuddyTabScreen"
/**
 * Renaming this string loses any state saved under the old value.
 */
private const val RECYCLER_LAYOUT_STATE="BUDDY_TAB_RECYCLER_LAYOUT_STATE"
