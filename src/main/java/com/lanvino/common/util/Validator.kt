/*
 * Provides stateless checks and cleanups for the strings a SIP client handles: ports, IPv4 and
 * IPv6 addresses with or without a port, host names, user and auth names, phone numbers, emergency
 * numbers and call intents. Most checks are full matches against regex patterns that are compiled
 * once into immutable fields. The object keeps no mutable state, so calls can come in any order.
 * Phone handling is layered: isValidPhoneNumber gates getSanitizedPhoneNumber and
 * getNumericPhoneNumber, which return an empty string for anything it rejects. cleanSipUri and the
 * number formatter both build on those two. Most nullable inputs give false or an empty string
 * rather than throwing.
 */
package com.lanvino.common.util

import android.content.Context
import android.content.Intent
import android.telephony.PhoneNumberUtils
import android.text.TextUtils
import com.lanvino.common.R
import java.util.Locale
import java.util.regex.Pattern

/**
 * Every Pattern below is compiled once, when the object is first initialized, and every call
 * reuses it.
 */
object Validator {
    // group accepting any phone|name@domain|ip_address/hostname
    const val REGEXP_USER_AT_DOMAIN = "(^(.+)@(.+)$)"
    /**
     * Inclusive bounds for a non-zero SIP port; isValidSipPort accepts 0 separately and rejects
     * everything from 1 to 1023.
     */
    const val SIP_PORT_RANGE_START = 1024
    const val SIP_PORT_RANGE_END = 65535
    /**
     * Inclusive bounds for a non-zero RTP port; isValidRtpPort also demands an even value and
     * accepts 0 on its own.
     */
    const val RTP_PORT_RANGE_START = 1024
    const val RTP_PORT_RANGE_END = 65535
    /**
     * Non-alphanumeric characters that isValidPhoneNumber tolerates; any other symbol makes the
     * whole number invalid.
     */
    const val strPhoneNumAllow = "-_+*#.,@()pw /$:"
    private const val strDisplayNameAllow = "_-. +"
    /**
     * Formatting characters that getSanitizedPhoneNumber strips; dial symbols such as '+', '*',
     * '#' and '@' are not in this set and survive.
     */
    private const val strPhoneNumTrim = "-.() /"
    private const val LOG_TAG = "Validator"
    /**
     * An optional sign followed by one or more ASCII digits, with no spaces or decimal point, so
     * "+42" and "-7" match but "4.2" and "" do not.
     */
    private val patternNumeric: Pattern = Pattern.compile("^[+-]?\\d+$")
    private val patternIpAddr: Pattern = Pattern.compile("^(?:(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)$")
    /**
     * The full IPv6 form: exactly eight groups of one to four hex digits.
     */
    private val patternIpv6StdAddr: Pattern = Pattern.compile("^(?:[0-9a-fA-F]{1,4}:){7}[0-9a-fA-F]{1,4}$")
    /**
     * IPv6 with a single "::" and zero or more groups on each side, so "::", "::1" and "fe80::1"
     * all match.
     */
    private val patternIpv6CompressedAddr: Pattern = Pattern.compile("^((?:[0-9A-Fa-f]{1,4}(?::[0-9A-Fa-f]{1,4})*)?)::((?:[0-9A-Fa-f]{1,4}(?::[0-9A-Fa-f]{1,4})*)?)$")
    /**
     * Case-insensitive host name that must contain at least one letter, must not start with a dot
     * and must end with a letter or digit; an all-digit dotted quad therefore fails here and is
     * left to patternIpAddr.
     */
    private val patternHostName: Pattern = Pattern.compile("(?i)^(?=.*?[a-z])(?!\\.)[a-z\\d.-]*[a-z\\d]$")
    private val patternIPAddressPort: Pattern = Pattern.compile("^(?:(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.){3}(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?):(6553[0-5]|655[0-2]\\d|65[0-4]\\d{2}|6[0-4]\\d{3}|[1-5]\\d{4}|[1-9]\\d{0,3})$")
    private val patternIpv6StdAddressPort: Pattern = Pattern.compile("^(?:[0-9a-fA-F]{1,4}:){7}[0-9a-fA-F]{1,4}:(6553[0-5]|655[0-2]\\d|65[0-4]\\d{2}|6[0-4]\\d{3}|[1-5]\\d{4}|[1-9]\\d{0,3})$")
    /**
     * A compressed IPv6 address followed by ":port"; in "fe80::1:5060" the final 5060 is read as
     * the port, while "fe80::1" without a port does not match.
     */
    private val patternIpv6HexAddressPort: Pattern = Pattern.compile("^((?:[0-9A-Fa-f]{1,4}(?::[0-9A-Fa-f]{1,4})*)?)::((?:[0-9A-Fa-f]{1,4}(?::[0-9A-Fa-f]{1,4})*)?):(6553[0-5]|655[0-2]\\d|65[0-4]\\d{2}|6[0-4]\\d{3}|[1-5]\\d{4}|[1-9]\\d{0,3})$")
    /**
     * An optional host, with the same rules as patternHostName, then a colon and a port from 1 to
     * 65535; because the host group is optional, a bare ":5060" also matches.
     */
    private val patternHostPort: Pattern = Pattern.compile("^(?i)^(((?=.*?[a-z])(?!\\.)[a-z\\d.-]*[a-z\\d]+)?)(\\:)(6553[0-5]|655[0-2]\\d|65[0-4]\\d{2}|6[0-4]\\d{3}|[1-5]\\d{4}|[1-9]\\d{0,3})$")
    val OTHER: Pattern = Pattern.compile("(ftp|file|jar)://.*", Pattern.CASE_INSENSITIVE)
    val PATTERN_SIP_URI = Pattern.compile("\"(.+?)\" <sip:\\+(.+?)@(.+?)>", Pattern.CASE_INSENSITIVE)
    /**
     * The groups are greedy, so the split happens at the last '@': "a@b@c" gives inner groups
     * "a@b" and "c".
     */
    val PATTERN_USER_AT_DOMAIN = Pattern.compile(REGEXP_USER_AT_DOMAIN, Pattern.CASE_INSENSITIVE)

    /**
     * Null gives false instead of throwing; otherwise this is a full match of patternNumeric with
     * no range check, so a 30-digit string still counts as numeric.
     */
    @JvmStatic
    fun isNumeric(strMaybeNumber: String?): Boolean {
        if (strMaybeNumber == null) {
            return false
        }
        return patternNumeric.matcher(strMaybeNumber).matches()
    }

    /**
     * Accepts signed decimal text whose value lies in nMin..nMax, inclusive. Text can pass
     * isNumeric and still overflow Int, e.g. "99999999999"; toInt then throws
     * NumberFormatException, the exception is passed to CrashInDebug, and the method returns
     * false.
     */
    @JvmStatic
    fun isValidInteger(strMaybeInt: String, nMin: Int, nMax: Int): Boolean {
        if (isNumeric(strMaybeInt)) {
            try {
                val nValue = strMaybeInt.toInt()
                if (nValue >= nMin && nValue <= nMax) return true
            } catch (e: Exception) { // should have matched a numeric
                CrashInDebug.with(LOG_TAG, e)
            }
        }
        return false
    }

    /**
     * Inclusive at both ends; if nMin is greater than nMax, every value is rejected.
     */
    fun isValidInteger(value: Int, nMin: Int, nMax: Int): Boolean {
        return value in nMin..nMax
    }

    /**
     * Covers the full 0 to 65535 range, including 0; the SIP and RTP variants apply narrower
     * rules.
     */
    fun isValidPort(strMaybePort: String): Boolean {
        return isValidInteger(strMaybePort, 0, 65535)
    }

    fun isValidPort(nPort: Int): Boolean {
        return isValidInteger(nPort, 0, 65535)
    }

    /**
     * Accepts even values from 1024 to 65535, or the exact text "0". "5004" passes. "5005" is in
     * range but odd, so it returns false at once. "80" fails the range and is not "0". "00" and
     * "+0" also fail, because only the literal "0" is compared.
     */
    @JvmStatic
    fun isValidRtpPort(strMaybePort: String): Boolean {
        if (isValidInteger(strMaybePort, RTP_PORT_RANGE_START, RTP_PORT_RANGE_END)) { // must be even for RTP
            return strMaybePort.toInt() % 2 == 0
        }

        // 0 is considered valid for RTP
        return "0" == strMaybePort
    }

    /**
     * Accepts any value from 1024 to 65535, or exactly "0". Because isNumeric allows a sign,
     * "+5060" also passes.
     */
    @JvmStatic
    fun isValidSipPort(strMaybePort: String): Boolean {
        return (isValidInteger(strMaybePort, SIP_PORT_RANGE_START, SIP_PORT_RANGE_END)
                || "0" == strMaybePort)
    }

    @JvmStatic
    fun isValidIpAddress(strMaybeIpAddr: String?): Boolean {
        return strMaybeIpAddr != null && patternIpAddr.matcher(strMaybeIpAddr).matches()
    }

    /**
     * Tries the eight-group form first and the "::" form second; each result is passed to Log.d
     * together with the input.
     */
    @JvmStatic
    fun isValidIpv6Address(strMaybeIpAddr: String?): Boolean {
        if (strMaybeIpAddr == null) {
            return false
        }
        val isValid = patternIpv6StdAddr.matcher(strMaybeIpAddr).matches() ||
                patternIpv6CompressedAddr.matcher(strMaybeIpAddr).matches()
        Log.d(LOG_TAG, "Valid IPV6 $strMaybeIpAddr = $isValid")
        return isValid
    }

    @JvmStatic
    fun isValidHostName(strMaybeHostname: String?): Boolean {
        return strMaybeHostname != null && patternHostName.matcher(strMaybeHostname).matches()
    }

    /**
     * The parameter holds the whole "address:port" text, not just the port.
     */
    @JvmStatic
    fun isValidIPAddressPortCombination(strMaybePort: String?): Boolean {
        return strMaybePort != null && patternIPAddressPort.matcher(strMaybePort).matches()
    }

    /**
     * The eight-group address with a port is tried before the compressed form; the result is
     * logged in the same way as in isValidIpv6Address.
     */
    @JvmStatic
    fun isValidIPv6AddressPortCombination(
        strMaybePort: String?
    ): Boolean {
        if (strMaybePort == null) {
            return false
        }
        val isValid: Boolean = (patternIpv6StdAddressPort.matcher(strMaybePort).matches()
                || patternIpv6HexAddressPort.matcher(strMaybePort).matches())
        Log.d(LOG_TAG, "Valid IPV6 addr port for $strMaybePort = $isValid")
        return isValid
    }

    @JvmStatic
    fun isValidHostPortCombination(strMaybePort: String?): Boolean {
        return strMaybePort != null && patternHostPort.matcher(strMaybePort).matches()
    }

    fun isValidHostv6PortCombination(strMaybePort: String?): Boolean {
        return strMaybePort != null && patternHostPort.matcher(strMaybePort).matches()
    }

    /**
     * Accepts either a dotted-quad IPv4 address or a host name; IPv6 literals and any text
     * carrying a port are rejected.
     */
    fun isValidServer(strMaybeServer: String?): Boolean {
        return isValidIpAddress(strMaybeServer) || isValidHostName(strMaybeServer)
    }

    /**
     * Matches by text prefix only, covering 10., 127., 172.16. through 172.31. and 192.168. The
     * rest of the string is not parsed, so callers that need a well-formed address should also
     * check isValidIpAddress.
     */
    @JvmStatic
    fun isPrivateIpv4(strDotted: String?): Boolean {
        if (strDotted == null) {
            return false
        }
        if (strDotted.startsWith("10.")) return true
        if (strDotted.startsWith("127.")) return true
        if (strDotted.startsWith("172.16.")) return true
        if (strDotted.startsWith("172.17.")) return true
        if (strDotted.startsWith("172.18.")) return true
        if (strDotted.startsWith("172.19.")) return true
        if (strDotted.startsWith("172.20.")) return true
        if (strDotted.startsWith("172.21.")) return true
        if (strDotted.startsWith("172.22.")) return true
        if (strDotted.startsWith("172.23.")) return true
        if (strDotted.startsWith("172.24.")) return true
        if (strDotted.startsWith("172.25.")) return true
        if (strDotted.startsWith("172.26.")) return true
        if (strDotted.startsWith("172.27.")) return true
        if (strDotted.startsWith("172.28.")) return true
        if (strDotted.startsWith("172.29.")) return true
        if (strDotted.startsWith("172.30.")) return true
        return if (strDotted.startsWith("172.31.")) true else strDotted.startsWith("192.168.")
    }

    /**
     * Any non-null, non-empty string passes, including one made only of spaces; the value is
     * logged before the check.
     */
    @JvmStatic
    fun isValidNickname(strMaybeNickname: String?): Boolean {
        if (strMaybeNickname == null) {
            return false
        }
        Log.d(LOG_TAG, "isValidNickname: $strMaybeNickname")
        return if (strMaybeNickname.isEmpty()) false else true
    }

    @JvmStatic
    fun isValidUserName(strMaybeUserName: String?): Boolean {
        if (strMaybeUserName == null) {
            return false
        }
        var strName = strMaybeUserName
        val i = strMaybeUserName.indexOf('@')
        if (i != -1) strName = strMaybeUserName.substring(0, i)
        return validateUserAndAuthName(strName, false)
    }

    /**
     * The whole string is validated, and unlike user names it may contain '@' and ':', so
     * "user@realm" passes.
     */
    @JvmStatic
    fun isValidAuthName(strMaybeAuthName: String?): Boolean {
        return validateUserAndAuthName(strMaybeAuthName, true)
    }

    /**
     * Trims leading and trailing spaces and control characters, then rejects an empty result. Each
     * remaining character must be an ASCII letter or digit, one of "&=+$,;?/" (plus "@:" for auth
     * names), one of "-_.!~*'()", or a space. Anything else, such as a non-ASCII letter or '%',
     * fails the whole name.
     */
    private fun validateUserAndAuthName(strName: String?, bValidateAuthName: Boolean): Boolean {
        if (strName == null) {
            return false
        }
        val strVerifiedName = strName.trim { it <= ' ' }
        if (strVerifiedName.isEmpty()) {
            return false
        }
        val strValidChars =
            "&=+$,;?/" + if (bValidateAuthName) "@:" else ""
        for (c in strVerifiedName.toCharArray()) {
            if (c in 'a'..'z' || c in 'A'..'Z' || c in '0'..'9') continue
            if (strValidChars.indexOf(c) > -1) {
                continue
            }
            if ("-_.!~*'()".indexOf(c) > -1) {
                continue
            }
            if (c == ' ') {
                continue
            }
            return false
        }
        return true
    }

    /**
     * Lowercases with the default locale, so letters of either case count. Digits and letters are
     * counted; spaces and '@' are skipped without counting; other symbols from strPhoneNumAllow
     * count like letters; any other character fails at once. "(555) 123" passes, "@ " fails
     * because nothing is counted, and "555!" fails on '!'.
     */
    @JvmStatic
    fun isValidPhoneNumber(strMaybePhone: String?): Boolean {
        var numbers = 0
        var letters = 0
        if (strMaybePhone != null) {
            val strLower = strMaybePhone.lowercase(Locale.getDefault())
            val cLen = strLower.length
            for (n in 0 until cLen) {
                val c = strLower[n]
                if (c in '0'..'9') {
                    numbers++
                } else if (c in 'a'..'z') {
                    letters++
                } else if (strPhoneNumAllow.indexOf(c) == -1) { // illegal char found
                    return false
                } else if (c == ' ' || c == '@') continue  // ignore transient chars
                else {
                    // other allowed symbols count like letters
                    letters++
                }
            }
            // Empty input reaches this line with both counters at zero and returns false.
            return numbers > 0 || letters > 0
        }
        return false // null is an invalid number
    }

    /**
     * Check for emergency numbers
     * 3 steps matching:
     * - app emergency number list
     * - very simplified simple number matching: does number contain dialable digit?
     * - telephony number matching (may support country emergency numbers)
     */
    @JvmStatic
    fun isEmergencyNumber(appEmergencyNumberList: List<String>?, number: String?): Boolean {
        if (number == null) {
            Log.e(LOG_TAG, "Invalid number!")
            return false
        }
        Log.d(LOG_TAG, "isEmergencyNumber: $number")
        if (appEmergencyNumberList != null) {
            // first, check the application's own emergency number list
            for (i in 0 until appEmergencyNumberList.size) {
                // Both sides are trimmed and case is ignored, but the full text is compared,
                // domain included, so "112@host" only matches a list entry written the same way.
                if (appEmergencyNumberList[i].trim { it <= ' ' }
                        .equals(number.trim { it <= ' ' }, ignoreCase = true)) {
                    Log.d(LOG_TAG, "Emergency number matched!")
                    return true
                }
            }
        }
        // keep only the user part, if any
        var strNumber: String = number
        // Only the user part goes on to the dialable and OS checks, so "911@host" becomes "911";
        // with no '@', the untrimmed number is used.
        val indexAt = strNumber.indexOf('@')
        if (indexAt > -1) {
            strNumber = strNumber.substring(0, indexAt).trim { it <= ' ' }
        }
        // check if there's any dialable digit
        var nonDialable = true
        // isReallyDialable accepts digits, '*', '#' and '+'; a name-like user such as "help" has
        // none of these and returns false without asking the OS.
        for (i in 0 until strNumber.length) {
            if (PhoneNumberUtils.isReallyDialable(strNumber[i])) {
                Log.d(LOG_TAG, "Found a dialable digit: " + strNumber[i])
                nonDialable = false
                break
            }
        }
        if (nonDialable) {
            Log.d(LOG_TAG, "No dialable digit. Regard it non-emergency number")
            return false
        }
        // The telephony answer is returned as it is, whether true or false.
        val result = PhoneNumberUtils.isEmergencyNumber(strNumber)
        if (result) {
            Log.d(LOG_TAG, "Emergency number matched! (by OS)")
        }
        return result
    }

    /**
     * True when the user part equals "anonymous" or the domain equals "anonymous.invalid", both
     * ignoring case; SipAddressUtils does the parsing of the address.
     */
    @JvmStatic
    fun isAnonymousAddress(strAddress: String): Boolean {
        return (SipAddressUtils.getUser(strAddress)
            .equals("anonymous", ignoreCase = true) || SipAddressUtils.getDomain(
            strAddress, true
        ).equals(
            "anonymous.invalid", true
        ))
    }

    @JvmStatic
    fun cleanSipUri(strUri: String?): String {
        if (strUri == null) return ""
        if (strUri.trim { it <= ' ' }.isEmpty()) return ""
        // Only the space character is removed; tabs and other whitespace stay.
        val strNew = strUri.replace(" ".toRegex(), "") // ignore blanks
        // cleanup user-part of uri in case it is a phone
        var huPortion: String? = null
        var strDomain = ""
        // extract domain from uri if present
        if (strNew.contains("@")) {
            // Splitting keeps empty pieces. The first non-empty piece becomes the user and the
            // last later non-empty piece becomes the domain, so "a@b@c" gives user "a" and domain
            // "c", and "@host" gives user "host" with no domain.
            val calPartsArray: Array<String> =
                strNew.split("@".toRegex()).toTypedArray()
            for (part in calPartsArray) {
                if (huPortion == null && part.isNotEmpty()) {
                    huPortion = part
                    continue
                }
                if (part.isNotEmpty()) strDomain = part
            }
        }
        var strUser = huPortion
        // With no '@', the whole space-free string is the user. The user is then replaced by its
        // sanitized form only when stripping formatting leaves only digits: "(555)123-4567"
        // becomes "5551234567", while "+1555" keeps its '+' after sanitizing, differs from the
        // digits-only "1555", and stays as it is.
        if (strUser == null || strUser.isEmpty()) strUser = strNew
        // if no digits, numeric part of user would be empty
        if (getSanitizedPhoneNumber(strUser).equals(
                getNumericPhoneNumber(strUser),
                ignoreCase = true
            )
        ) {
            // valid phone after removing dialable chars
            strUser = getSanitizedPhoneNumber(strUser)
        }
        // The domain is reattached only if one was found.
        return if (strDomain.isNotEmpty()) "$strUser@$strDomain" else strUser
    }

    /**
     * Normalize a phone number by removing the characters '-', '.', '(', ')', ' ', and '/'
     *
     * @param strPhone A string representing a telephone number
     * @return the phone number with all the mentioned characters removed
     */
    @JvmStatic
    fun getSanitizedPhoneNumber(strPhone: String?): String {
        if (strPhone == null || strPhone.isEmpty()) {
            return ""
        }
        // Anything isValidPhoneNumber rejects comes back empty rather than partly cleaned, e.g.
        // "555!1" gives "".
        if (!isValidPhoneNumber(strPhone)) {
            return ""
        }
        val cLen = strPhone.length
        val builder = StringBuilder(cLen)
        for (n in 0 until cLen) {
            val c = strPhone[n]
            // Letters and the allowed symbols outside strPhoneNumTrim are kept, so "+1 (555)
            // 123-4567" gives "+15551234567".
            if (strPhoneNumTrim.indexOf(c) == -1) {
                builder.append(c)
            }
        }
        return builder.toString()
    }

    /**
     * Remove all non-numeric characters from a phone number
     *
     * @param strPhone A string representing a telephone number
     * @return the phone number with all non-numeric digits removed
     */
    @JvmStatic
    fun getNumericPhoneNumber(strPhone: String): String {
        // Gives an empty result both for invalid input and for valid input without digits, such as
        // "abc".
        if (!isValidPhoneNumber(strPhone)) {
            return ""
        }
        val cLen = strPhone.length
        val builder = StringBuilder(cLen)
        for (n in 0 until cLen) {
            val c = strPhone[n]
            if (c in '0'..'9') {
                builder.append(c)
            }
        }
        return builder.toString()
    }

    /**
     * Builds a display string from the digits of a number: ten digits become "(555) 123-4567",
     * seven become "123-4567", and a leading 1 is emitted as a bare "1" prefix with no space after
     * it. Any other length is returned as its digits, after any prefix.
     */
    @JvmStatic
    fun getMetaswitchFormattedNumber(strPhone: String): String {
        val strNum = StringBuilder(getNumericPhoneNumber(strPhone))
        var cLen = strNum.length
        val strRet = StringBuilder(cLen + 4)
        // No digits, which includes any input isValidPhoneNumber rejects, returns the original
        // text untouched.
        if (cLen <= 0) {
            return strPhone
        }
        // Strings starting with '#' or '*' are returned unchanged, but only when they are longer
        // than one character.
        if (strPhone.length > 1) {
            if (strPhone.substring(0, 1) == "#") return strPhone
            if (strPhone.substring(0, 1) == "*") return strPhone
        }
        // Fourteen digits starting with "011" and then "1" lose those four digits and gain a "1"
        // prefix, so "01115551234567" becomes "1(555) 123-4567". Eleven digits starting with "1"
        // lose that digit in the same way. Either way, ten digits remain for the formatting below.
        if (cLen > 3) {
            val maybeCountryCode = strNum.substring(0, 3)
            if (cLen == 14 && maybeCountryCode == "011") {
                if (strNum.substring(3, 4) == "1") {
                    strNum.delete(0, 4)
                    strRet.append("1")
                    cLen -= 4
                }
            } else if (cLen == 11 && strNum.substring(0, 1) == "1") {
                strNum.delete(0, 1)
                strRet.append("1")
                cLen -= 1
            }
        }
        if (cLen == 11 && strNum.substring(0, 1) == "1") {
            strNum.delete(0, 1)
            strRet.append("1")
            cLen -= 1
        }
        // Each piece is deleted from strNum after it is copied, so the next substring starts again
        // at index 0.
        if (cLen == 10) {
            strRet.append("(").append(strNum.substring(0, 3)).append(") ")
            strNum.delete(0, 3)
            strRet.append(strNum.substring(0, 3)).append("-")
            strNum.delete(0, 3)
            strRet.append(strNum.substring(0, 4))
            strNum.delete(0, 4)
        } else if (cLen == 7) {
            strRet.append(strNum.substring(0, 3)).append("-")
            strNum.delete(0, 3)
            strRet.append(strNum.substring(0, 4))
            strNum.delete(0, 4)
        } else {
            strRet.append(strNum.toString()) // add whatever is left
        }
        return strRet.toString()
    }

    /**
     * Used to make sure registration interval are in range for the SIP stack
     *
     * @param interval as a string
     * @return true if it is in the valid range otherwise false
     */
    @JvmStatic
    fun isValidRegistrationInterval(interval: String): Boolean {
        // The bounds are inclusive: "30" and "3600" pass, while "29" and "3601" fail.
        return isValidInteger(interval, 30, 3600)
    }

    /** Steps:
     * - check if intent null
     * - check if action valid
     * - check if scheme valid
     */
    @Deprecated("Provide custom verification in {@link AbstractIntentHandler}s or use {@link #isValidCallUriScheme(String, String, Set, Set)}")
    fun isValidCallUriScheme(context: Context, action: String?, intent: Intent?): Boolean {
        // A null action or intent fails first; the three resource strings are read only after this
        // check.
        if (action == null || intent == null) {
            return false
        }

        // The resource-defined schemes join the four literal ones, and all comparisons below
        // ignore case.
        val CallIntentScheme1 = context.getString(R.string.CallIntentScheme1)
        val CallIntentScheme2 = context.getString(R.string.CallIntentScheme2)
        val CallIntentScheme3 = context.getString(R.string.CallIntentScheme3)

        val VALID_SCHEMES = arrayOf("cpctel", "tel", "sip", "callto", CallIntentScheme1,
            CallIntentScheme2, CallIntentScheme3)

        // Only VIEW, CALL and the custom prompt action are accepted; any other action fails
        // whatever the scheme.
        if (!action.equals(Intent.ACTION_VIEW, ignoreCase = true)
            && !action.equals(Intent.ACTION_CALL, ignoreCase = true)
            && !action.equals("com.lanvino.voip.action.CALL_NATIVE_PROMPT", ignoreCase = true)) {
            return false
        }

        // An intent without a scheme, such as one carrying no data URI, fails.
        if (intent.scheme != null) {
            for (s in VALID_SCHEMES) {
                if (intent.scheme!!.equals(s, ignoreCase = true)) {
                    return true
                }
            }
        }

        return false
    }

    /**
     * Both tests are exact, case-sensitive set lookups; unlike the deprecated overload, this one
     * neither ignores case nor adds built-in schemes.
     */
    @JvmStatic
    fun isValidCallUriScheme(
        action: String,
        scheme: String,
        actions: Set<String>,
        schemes: Set<String>
    ): Boolean {
        return actions.contains(action) && schemes.contains(scheme)
    }

    /**
     * True when at least one ASCII letter appears, and the scan order does not affect the result;
     * "555-CALL" gives true, while "+1 555" and null give false.
     */
    @JvmStatic
    fun containsCharacters(aNumber: String?): Boolean {
        var nCount = 0
        if (aNumber == null) {
            return false
        }
        for (n in aNumber.length - 1 downTo 0) {
            val c = aNumber[n]
            if (c in 'a'..'z' || c in 'A'..'Z') {
                nCount++
            }
        }
        return if (nCount > 0) true else false
    }

    /**
     * Null or empty input gives "". Otherwise the text after the first '@' is dropped and only
     * digits, '*', '#' and '+' are kept, so "sip:+1 555@host" becomes "+1555".
     */
    @JvmStatic
    fun prepareNumberForNativeDialer(strNumber: String?): String {
        var strResult = ""
        val shouldNotBeEmpty = TextUtils.isEmpty(strNumber)
        if (!shouldNotBeEmpty) {
            var strNew = strNumber!!
            // step 1: remove domain if any
            val iPos = strNew.indexOf('@')
            if (iPos > -1) {
                strNew = strNew.substring(0, iPos).trim { it <= ' ' }
            }
            // step 2: keep some chars & numbers
            for (N in strNew.toCharArray()) {
                if (PhoneNumberUtils.isReallyDialable(N)) {
                    strResult = strResult + N
                }
            }
        }
        return strResult
    }

    /**
     * Null or empty input gives ""; only a lowercase "sip:" at the very start is removed, so
     * "SIP:123" and "tel:123" come back unchanged.
     */
    @JvmStatic
    fun cleanSipAsPrefix(strNumber: String?): String {
        if (strNumber == null || strNumber.isEmpty()) return ""
        return strNumber.removePrefix("sip:")
    }
}
