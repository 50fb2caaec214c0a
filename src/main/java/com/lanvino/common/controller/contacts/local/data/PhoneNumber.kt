/*
 * Models one contact number: a number or address string, a main kind (phone, SIP address or IM)
 * and a numeric subtype with an optional label, and turns these into display labels.
 * getSubTypeString maps the subtype to a localized string, choosing the table by mainType, and
 * getCombinedNumberLabel joins that with a label for the main kind. getNumber trims the stored
 * string for display. Instances travel between components as a Parcelable, whose write and read
 * steps must keep the same field order.
 */
package com.lanvino.common.controller.contacts.local.data

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import android.provider.ContactsContract
import android.text.TextUtils
import com.lanvino.common.R

class PhoneNumber : Parcelable {
    /**
     * Each entry carries the ContactsContract item MIME type of its data row, and toString returns
     * that type rather than the entry name.
     */
    enum class MainType(private val mType: String) {
        PHONE_NUMBER(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE),
        SIP_ADDRESS(ContactsContract.CommonDataKinds.SipAddress.CONTENT_ITEM_TYPE),
        IM_CUSTOM(ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE);

        override fun toString(): String {
            return mType
        }
    }

    var mainType: MainType = MainType.PHONE_NUMBER
    var subType = -1
    var subtypeLabel: String? = null
        private set
    var number: String = ""
    /**
     * Copied by the copy constructor but neither written to nor read from the parcel, so a
     * parcelled copy keeps the default false.
     */
    var sipNumberStoredInAndroid = false
    @JvmOverloads constructor(
        mainType: MainType,
        subType: Int,
        number: String,
        subTypeLabel: String? = null
    ) {
        this.mainType = mainType
        this.subType = subType
        subtypeLabel = subTypeLabel
        this.number = number
    }

    constructor(other: PhoneNumber) {
        mainType = other.mainType
        subType = other.subType
        subtypeLabel = other.subtypeLabel
        number = other.number
        sipNumberStoredInAndroid = other.sipNumberStoredInAndroid
    }

    protected constructor(`in`: Parcel) {
        // The enum ordinal is what gets parcelled, so reordering MainType entries changes how
        // earlier parcels decode.
        mainType = MainType.values()[`in`.readInt()]
        subType = `in`.readInt()
        // The !! throws on a null string; writeToParcel always writes the non-null number here,
        // matching the write order int, int, number, label.
        number = `in`.readString()!!
        subtypeLabel = `in`.readString()
    }

    fun getNumber(showDomain: Boolean): String {
        // Without the domain the number is cut at `@`; with the domain only the `;` parameters are cut off
        if (!TextUtils.isEmpty(number)) {
            if (!showDomain) {
                // A match at index 0 is not cut (i > 0), so the whole string is returned; for
                // "100@h;p" this branch gives "100".
                val i: Int = number.indexOf("@") // return number just before `@`
                if (i > 0) return number.substring(0, i)
            } else {
                // For "100@h;p" this gives "100@h"; a string with no ';' comes back unchanged.
                val i: Int = number.indexOf(";") // return number just before `;` - skip tag
                if (i > 0) return number.substring(0, i)
            }
        }
        return number
    }

    fun setSubTypeLabel(subTypeLabel: String?) {
        this.subtypeLabel = subTypeLabel
    }

    /**
     * Example: SIP_ADDRESS with a home subtype gives "Softphone/Home" in the strings' language;
     * PHONE_NUMBER has an empty type, so only the subtype label is returned.
     */
    fun getCombinedNumberLabel(context: Context): String {
        var subtype = getSubTypeString(context)
        if (TextUtils.isEmpty(subtype)) {
            subtype = ""
        }
        var type: String? = ""
        when (mainType) {
            MainType.PHONE_NUMBER -> type = ""
            MainType.IM_CUSTOM -> type = context.resources.getString(R.string.tPhoneTypeCustom)
            MainType.SIP_ADDRESS -> type = context.resources.getString(R.string.tPhoneTypeSoftphone)
        }
        /*
			No need of combining string: skip ("type/subtype")
			display just subtype
		 */
        if (type == subtype) {
            return type!!
        }
        return if (type!!.length == 0) subtype else "$type/$subtype"
    }

    fun getSubTypeString(context: Context): String {
        var subTypeString = ""
        if (mainType === MainType.PHONE_NUMBER) {
            // Negative codes such as SOFTPHONE_CODE lie outside the ContactsContract type values,
            // so they get their own branches; unknown values fall back to the "other" label.
            subTypeString = when (subType) {
                ContactsContract.CommonDataKinds.Phone.TYPE_MAIN -> context.getString(R.string.tPhoneTypeMain)
                ContactsContract.CommonDataKinds.Phone.TYPE_HOME -> context.getString(R.string.tHome)
                ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE -> context.getString(R.string.tPhoneTypeMobile)
                ContactsContract.CommonDataKinds.Phone.TYPE_WORK -> context.getString(R.string.tPhoneTypeWork)
                ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK -> context.getString(R.string.tWorkFax)
                ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME -> context.getString(R.string.tHomeFax)
                ContactsContract.CommonDataKinds.Phone.TYPE_PAGER -> context.getString(R.string.tPager)
                // Only the TYPE_CUSTOM case uses subtypeLabel, through the platform getTypeLabel.
                ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM -> ContactsContract.CommonDataKinds.Phone.getTypeLabel(
                    context.resources, subType, subtypeLabel
                ).toString()
                SOFTPHONE_CODE -> context.getString(R.string.tPhoneTypeSoftphone)
                else -> context.getString(R.string.tPhoneTypeOther)
            }
        } else if (mainType === MainType.IM_CUSTOM) {
            subTypeString = when (subType) {
                -1, ContactsContract.CommonDataKinds.Im.TYPE_CUSTOM -> context.getString(R.string.tPhoneTypeCustom)
                SIP_ADDRESS_TYPE_JABBER -> context.getString(R.string.tPhoneTypeJabber)
                SOFTPHONE_CODE -> context.getString(R.string.tPhoneTypeSoftphone)
                else -> context.getString(R.string.tPhoneTypeOther)
            }
        } else if (mainType === MainType.SIP_ADDRESS) {
            // Any SIP subtype other than home, work or other, including TYPE_CUSTOM, shows the
            // generic SIP address label, not subtypeLabel.
            subTypeString =
                if (subType == ContactsContract.CommonDataKinds.SipAddress.TYPE_HOME || subType == ContactsContract.CommonDataKinds.SipAddress.TYPE_WORK || subType == ContactsContract.CommonDataKinds.SipAddress.TYPE_OTHER) {
                    ContactsContract.CommonDataKinds.SipAddress.getTypeLabel(
                        context.resources, subType, subtypeLabel
                    ).toString()
                } else {
                    context.getString(R.string.tSipAddressLabel)
                }
        }
        return subTypeString
    }

    /**
     * && binds tighter than ||, so this is three alternatives, and every SIP_ADDRESS counts as
     * custom whatever its subtype.
     */
    val isCustom: Boolean
        get() = (mainType === MainType.PHONE_NUMBER
                && subType == ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM
                || mainType === MainType.IM_CUSTOM
                && (subType == -1 || subType == ContactsContract.CommonDataKinds.Im.TYPE_CUSTOM)
                || mainType === MainType.SIP_ADDRESS)

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // Must stay in the same order as the Parcel constructor reads: ordinal, subType, number,
        // subtypeLabel.
        dest.writeInt(mainType.ordinal)
        dest.writeInt(subType)
        dest.writeString(number)
        dest.writeString(subtypeLabel)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<PhoneNumber> = object : Parcelable.Creator<PhoneNumber> {
            override fun createFromParcel(source: Parcel): PhoneNumber {
                return PhoneNumber(source)
            }

            override fun newArray(size: Int): Array<PhoneNumber?> {
                return arrayOfNulls(size)
            }
        }

        /**
         * App-defined subtype codes, negative so they stay apart from the non-negative
         * ContactsContract type constants used in the same subType field.
         */
        const val SIP_ADDRESS_TYPE_JABBER = -555
        const val SOFTPHONE_CODE = -999
        const val SIP_ADDRESS_CODE = -888
        private const val TAG = "PhoneNumber"
    }
}
