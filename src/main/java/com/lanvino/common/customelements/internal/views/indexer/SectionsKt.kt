/*
 * Picks a name's index label: its first character if regular, "&" for punctuation, "#" for
 * numbers.
 */
@file:JvmName("SectionsKt")

package com.lanvino.common.customelements.internal.views.indexer

import com.lanvino.common.controller.contacts.NameCategory

internal fun getSectionLetter(s: String) =
    when (NameCategory.getCategory(s)) {
        NameCategory.Regular -> s.substring(0, 1)
        NameCategory.Punctuation -> "&"
        NameCategory.Number -> "#"
    }
