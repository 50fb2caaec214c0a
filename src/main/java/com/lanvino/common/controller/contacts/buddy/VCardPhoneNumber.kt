package com.lanvino.common.controller.contacts.buddy

import android.content.Context
import com.lanvino.common.R

/**
 * One TEL entry of a buddy's vCard: the number, its TEL types in the order written, and whether it
 * is marked preferred.
 */
data class VCardPhoneNumber(
    val number: String,
    val phoneTypes: List<Type> = emptyList(),
    val isPreferred: Boolean = false
) {
    /** vCard TEL types (RFC 2426) that name a kind of phone. */
    enum class Type(private val label: Int) {
        Home(R.string.vcard_phone_type_home),
        Work(R.string.vcard_phone_type_work),
        Cell(R.string.vcard_phone_type_cell),
        Voice(R.string.vcard_phone_type_voice),
        Fax(R.string.vcard_phone_type_fax),
        Pager(R.string.vcard_phone_type_pager),
        Video(R.string.vcard_phone_type_video),
        Msg(R.string.vcard_phone_type_msg);

        fun getName(context: Context): String = context.getString(label)

        companion object {
            /** The type for a TEL type parameter, in any case; null for ones that name no phone kind (PREF, INTERNET...). */
            fun fromVCardName(name: String): Type? = values().firstOrNull { it.name.equals(name.trim(), ignoreCase = true) }
        }
    }
}
