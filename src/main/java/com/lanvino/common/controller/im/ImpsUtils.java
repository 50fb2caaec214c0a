/*
 * Collects static helpers for the IM and presence code. They reshape address strings by splitting
 * at the first '@', ':' or '/', stripping sip: and tel:+ forms, and building user@domain. They map
 * SDK presence codes to EPresenceStatus and rank those statuses, and they read feature switches
 * from the BriaGraph settings, accounts and license controller. Other helpers format file sizes,
 * local midnight and masked log strings, and compare SMS numbers. The class holds no state of its
 * own, so results that depend on settings follow those settings at each call.
 */
package com.lanvino.common.controller.im;

import android.text.Editable;
import android.text.TextUtils;

import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.contacts.local.data.PhoneNumber;
import com.lanvino.common.controller.im.roomdb.entities.ChatType;
import com.lanvino.common.controller.license.features.EFeature;
import com.lanvino.common.controller.presence.EPresenceStatus;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.Validator;
import com.counterpath.sdk.SipInstantMessage;

import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.util.Calendar;

public class ImpsUtils {

    private static final String LOG_TAG = "ImpsUtils";

    @Deprecated
    public static String removeDomainFromAddress(String address){
        // Cuts at the first '@', so 'a@b@c' gives 'a'; input without '@', including null or empty,
        // is returned unchanged.
        if(!TextUtils.isEmpty(address) && address.contains("@")){
            return address.substring(0, address.indexOf("@"));
        }
        return address;
    }

    @Deprecated
    public static String getDomainFromAddress(String address){
        return getDomainFromAddress(address, false);
    }

    @Deprecated
    public static String getUsernameFromAddress(String address){
        // Same split as removeDomainFromAddress, but input without '@' gives '' instead of the
        // input.
        if(!TextUtils.isEmpty(address) && address.contains("@")){
            return address.substring(0, address.indexOf("@"));
        }
        return "";
    }

    @Deprecated
    public static String getDomainFromAddress(String address, boolean omitPort){
        // Needs at least one character after the first '@', so 'u@' gives ''; everything after
        // that '@' is the domain, e.g. 'u@h:5060' gives 'h:5060', or 'h' when omitPort is set.
        if(!TextUtils.isEmpty(address) && address.contains("@") && address.indexOf("@")+1 < address.length() ){
            String domain = address.substring(address.indexOf("@")+1, address.length());
            if(omitPort){
                domain = removePortFromDomain(domain);
            }
            return domain;
        }
        return "";
    }

    @Deprecated
    public static String getAddressWithDomain(String username, String domain){
        // Any domain already on the username is dropped first, so ('a@old', 'new') gives 'a@new'.
        return String.format("%s@%s", removeDomainFromAddress(username), domain);
    }

    @Deprecated
    public static String getAddressWithDomain(Account acc) {
        // Uses the raw settings, so a port in the Domain setting stays in the result, unlike
        // getUserAtDomainForAccount.
        return String.format("%s@%s", acc.getStr(EAccountSetting.UserName), acc.getStr(EAccountSetting.Domain));
    }

    @Deprecated
    public static String removePortFromDomain(String domain){
        // Cuts at the first ':', e.g. 'host:5060' gives 'host'; null passes through as null.
        if(domain != null && domain.contains(":")){
            return domain.substring(0, domain.indexOf(":"));
        }
        return domain;
    }

    public static String cleanupUri(String uri) {
        String address = uri.trim();
        // 'sip:' is matched anywhere, and everything up to and including it is dropped;
        // '<sip:a@b>' becomes 'a@b>' and then 'a@b' once the trailing '>' is removed below.
        if (address.contains("sip:")) {
            address = address.substring(address.indexOf("sip:") + 4, address.length());
        }
        if (address.endsWith(">")) {
            address = address.substring(0,address.lastIndexOf(">"));
        }
        return address;
    }

    /**
     * Strips a leading "tel:+" or "<tel:+" prefix from the address.
     * @param address
     * @return processed address
     */
    public static String removeExtraStrFromAddress(String address) {
        String result = address;
        // For '<tel:+1234' the first '+' sits at index 5, so the result starts at index 6 and is
        // '1234'.
        if (address.startsWith("<tel:+") || address.startsWith("tel:+")) {
            int startValue = address.indexOf("+") + 1;
            if (startValue > 0) {
                result = (String) address.subSequence(startValue, address.length());
            }
        }
        return result;
    }

    public static String getSanitizedSMSNumber(PhoneNumber number, Account acc){
        String finaltarget = number.getNumber();
        // Cuts at the first ';' in the number, wherever 'user=phone' appears, so '123;user=phone'
        // gives '123'.
        if(finaltarget.contains("user=phone")) {
            finaltarget = finaltarget.substring(0, finaltarget.indexOf(";"));
        }
        
        // Only plain numbers are sanitized. SIP addresses, custom IM entries and sub-type SOFTPHONE_CODE
        // keep their text.
        if(number.getSubType() != PhoneNumber.SOFTPHONE_CODE && number.getMainType() != PhoneNumber.MainType.SIP_ADDRESS && number.getMainType() != PhoneNumber.MainType.IM_CUSTOM)
            finaltarget = Validator.getSanitizedPhoneNumber(finaltarget);
        
        // A bare number is turned into number@domain using the account's Domain setting as stored,
        // port included.
        if(!finaltarget.contains("@"))
            finaltarget = finaltarget+"@"+acc.getStr(EAccountSetting.Domain);

        return finaltarget;
    }

    public static String getSipMsgUniqueId(SipInstantMessage msg) {
        // Concatenates the identity hash of the account's phone object, the message handle and the
        // current millis as decimal digits with no separator, so the parts cannot be split back
        // out of the id.
        long hashcode = System.identityHashCode(msg.getApi().getAccount().getPhone());
        long ts = System.currentTimeMillis();
        return "" + hashcode + msg.handle() + ts;
    }

    public static String getRemoteAddress(String address) {
        // Drops everything from the first '/', so 'a@b/res' gives 'a@b'.
        if (address.contains("/")) {
            return address.substring(0, address.indexOf("/"));
        }
        return address;
    }

    // Returns UI presence state according to sdk xmpp presence.
    public static EPresenceStatus getXmppUIPresenceStatusFromJni(int type, int show, int status) {
        EPresenceStatus presenceStatus = EPresenceStatus.Unknown;
        // Type 0 maps to Available, or to Connected when the Genband feature setting is on; type 3
        // starts as DoNotDisturb and is refined by five exact (show, status) pairs; type 1 and any
        // unlisted type stay Unknown.
        switch (type) {
            case 0:
                presenceStatus = EPresenceStatus.Available;
                if (ImpsUtils.isGenbandEnabled()) {
                    presenceStatus = EPresenceStatus.Connected;
                }
                break;
            case 2:
                presenceStatus = EPresenceStatus.Away;
                break;
            case 3:
                presenceStatus = EPresenceStatus.DoNotDisturb;

                if (show == 11 && status == 40) {
                    presenceStatus = EPresenceStatus.Busy;
                }else if(show == 8 && status == 37){
                    presenceStatus = EPresenceStatus.OnThePhone;
                }else if(show == 2 && status == 25){
                    presenceStatus = EPresenceStatus.OutToLunch;
                }else if(show == 6 && status == 38){
                    presenceStatus = EPresenceStatus.OnVacation;
                }else if(show == 6 && status == 48){
                    presenceStatus = EPresenceStatus.OnHoliday;
                }
                break;
            case 4:
                presenceStatus = EPresenceStatus.AppearOffline;
                break;
            case 5:
                presenceStatus = EPresenceStatus.Offline;
                break;
        }
        return presenceStatus;
    }

    // Returns UI presence state for an SDK canned status.
    public static EPresenceStatus getXmppUIPresenceStatusFromSDKCannedStatus(int cannedStatus) {
        EPresenceStatus presenceStatus = EPresenceStatus.Unknown;
        // Several codes collapse to one status (0/1, 2/3, 8/15, and Busy for both 4 and 11); 13
        // and any unlisted code give Unknown.
        switch (cannedStatus) {
            case 0:
            case 1:
                presenceStatus = EPresenceStatus.Available;
                if (ImpsUtils.isGenbandEnabled()) {
                    presenceStatus = EPresenceStatus.Connected;
                }
                break;
            case 2:
            case 3:
                presenceStatus = EPresenceStatus.Away;
                break;
            case 4:
                presenceStatus = EPresenceStatus.Busy;
                break;
            case 5:
                presenceStatus = EPresenceStatus.OutToLunch;
                break;
            case 6:
                presenceStatus = EPresenceStatus.OnVacation;
                break;
            case 7:
                presenceStatus = EPresenceStatus.OnHoliday;
                break;
            case 8:
            case 15:
                presenceStatus = EPresenceStatus.Other;
                break;
            case 9:
                presenceStatus = EPresenceStatus.OnThePhone;
                break;
            case 10:
                presenceStatus = EPresenceStatus.DoNotDisturb;
                break;
            case 11:
                presenceStatus = EPresenceStatus.Busy;
                break;
            case 12:
                presenceStatus = EPresenceStatus.AppearOffline;
                break;
            case 14:
                presenceStatus = EPresenceStatus.Offline;
                break;
        }
        return presenceStatus;
    }

    public static int getAggregationPriority(EPresenceStatus status){
        // Null ranks lowest at -200, below Offline at -100, while Unknown and every status not
        // listed (e.g. OnHoliday, Other) share 0; AppearOffline has the highest rank at 1000.
        if(status == null){
            return -200;
        }
        switch (status){
            case Available:
            case Connected:
                return 100;
            case OutToLunch:
            case Idle:
            case Away:
                return 50;
            case BeRightBack:
            case Busy:
            case OnVacation:
                return 300;
            case OnThePhone:
                return 700;
            case DoNotDisturb:
                return 900;
            case AppearOffline:
                return 1000;
            case Offline:
                return -100;
            case Unknown:
                return 0;
            default:
                return 0;
        }
    }

    public static boolean isImpsEnabled(){
        return BriaGraph.INSTANCE.getSettings().getBool(ESetting.ImPresence);
    }

    public static boolean isSmsEnabled(){
        // We allow sending SMS only if there is one account allowed that is used for SMS and is not an smsApi account
        for(Account account : BriaGraph.INSTANCE.getAccounts().getAccounts()){
            if(account.getBool(EAccountSetting.IsSMS) && account.getType() != EAccountType.SmsApi){
                return BriaGraph.INSTANCE.getSettings().getBool(ESetting.Sms);
            }
        }
        return false;
    }

    public static boolean isSmsApiEnabled(){
        // We allow sending SMS only if there is one account allowed that is used for SMS and is a smsApi account
        for(Account account : BriaGraph.INSTANCE.getAccounts().getAccounts()){
            if(account.getBool(EAccountSetting.IsSMS) && account.getType() == EAccountType.SmsApi){
                return BriaGraph.INSTANCE.getSettings().getBool(ESetting.Sms) && BriaGraph.INSTANCE.getSettings().getBool(ESetting.FeatureSMSApi);
            }
        }
        return false;
    }

    public static boolean isImpsFeatureEnabled(){
        return BriaGraph.INSTANCE.getLicenseController().checkFeature(EFeature.IMPS);
    }

    private static boolean isGenbandEnabled() { return BriaGraph.INSTANCE.getSettings().getBool(ESetting.FeatureGenband); }

    public static EAccountType getAccountTypeFromConversationType(int conversationType){
        // SIP and SMS chats both map to Sip; any unmatched type id falls back to Xmpp.
        if(conversationType == ChatType.XMPP.getTypeId())
            return EAccountType.Xmpp;
        else if(conversationType == ChatType.SIP.getTypeId() || conversationType == ChatType.SMS.getTypeId())
            return EAccountType.Sip;
        else if(conversationType == ChatType.SMS_API.getTypeId())
            return EAccountType.SmsApi;
        
        return EAccountType.Xmpp; // default value
    }

    public static boolean isLast2CharEmoji(Editable editable){
        try {
            // UTF-16BE puts each code unit in two bytes, high byte first, so the last two bytes
            // rebuild the last UTF-16 char of the text.
            byte[] bytes = editable.toString().getBytes("UTF-16BE");
            // An empty text gives zero bytes and so returns false.
            if (bytes.length < 2) {
                return false;
            }
            char lastCharLeftByte = (char) (bytes[bytes.length-2] & 0x000000FF);
            char lastCharRightByte = (char) (bytes[bytes.length-1] & 0x000000FF);
            char lastChar = (char) (lastCharLeftByte << 8 | lastCharRightByte);
            // Checking if last char is the low surrogate that ends a surrogate pair
            boolean isLastHighSurrogat = lastChar >= '\uD800' && lastChar <= '\uDBFF';
            // A trailing low surrogate (DC00 to DFFF) means the text ends with a
            // supplementary-plane character, as most emoji are.
            if(!isLastHighSurrogat && lastChar >= '\uDC00' && lastChar <= '\uDFFF'){
                return true;
            }
        } catch (UnsupportedEncodingException e) {
            Log.e(LOG_TAG, "UnsupportedEncodingException", e);
        }
        return false;
    }

    public static String getUserAtDomainForAccount(Account account){
        String userName = account.getStr(EAccountSetting.UserName);
        // The port is stripped from the domain, so UserName 'alice' and Domain 'host:5222' give
        // 'alice@host'.
        String domain = ImpsUtils.removePortFromDomain(account.getStr(EAccountSetting.Domain));
        return userName + "@" + domain;
    }

    public static long getLocalMidnightTime(long currentTimeMillis){
        // Uses the default time zone and locale, so the result is the start of the given instant's
        // day in local time.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(currentTimeMillis);
        calendar.set(Calendar.HOUR_OF_DAY,0);
        calendar.set(Calendar.MINUTE,0);
        calendar.set(Calendar.SECOND,0);
        calendar.set(Calendar.MILLISECOND,0);
        return calendar.getTimeInMillis();
    }

    public static String readableFileSize(long size) {
        if(size <= 0) return "0";
        final String[] units = new String[] { "B", "kB", "MB", "GB", "TB" };
        // digitGroups is floor(log base 1024 of size); 1536 gives 1.058, so group 1 and '1.5 kB',
        // while 1023 gives group 0 and '1,023 B'.
        int digitGroups = (int) (Math.log10(size)/Math.log10(1024));
        return new DecimalFormat("#,##0.#").format(size/Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }

    public static String privateStringToLogFormat(String privateStr) {
        //replace all characters with a single * and only leave the first char.
        String result;
        // 'secret' becomes "'s*'", which hides the length; an empty input gives a fixed marker.
        if (privateStr.isEmpty()) {
            result =  "***EMPTY***";
        } else {
            result = "'" + privateStr.charAt(0) + "*'";
        }
        return result;
    }

    public static boolean isSameSMSNumber(String number1, String number2){
        // Only the last seven characters are compared, so '001234567' and '1234567' match, while
        // any number shorter than seven characters never matches, even itself.
        if(number1.length()>=7 && number2.length()>=7){
            return number1.substring(number1.length()-7).equals(number2.substring(number2.length()-7));
        }else{
            return false;
        }
    }
}
