/*
 * Prepares phone numbers and SIP addresses for display and dialing. One shared instance, built
 * from Settings on the first get call, formats numbers for display: it strips the SIP domain when
 * ShowUriDomain is off and applies platform formatting when enabled. An observer keeps the domain
 * flag in step with setting changes until destroy detaches it. The static helpers filter strings
 * for SIP without that instance.
 */
package com.lanvino.common.util.phone;

import android.text.TextUtils;

import com.lanvino.common.controller.im.ImpsUtils;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.core.ISettingsObserver;
import com.lanvino.common.controller.settings.core.Settings;
import com.lanvino.common.util.SipAddressUtils;

import java.util.EnumSet;
import java.util.Set;

public class PhoneNumberUtils {
	private static final Object sInitializerLock = new Object();

	private static volatile PhoneNumberUtils sInstance = null;

	private Settings mSettings;

	/**
	 * Read only in the constructor and not observed, so a change applies only after destroy and a
	 * new get.
	 */
	private boolean mFeaturePhoneNumberFormatting;

	private boolean mShowUriDomain;

	/**
	 * Kept in a field so this instance holds a strong reference to the observer it passes to
	 * attachWeakObserver.
	 */
	private ISettingsObserver mSettingsObserver = new ISettingsObserver() {
		@Override
		public void onSettingsChanged(final Set<ESetting> settings) {
			if (settings.contains(ESetting.ShowUriDomain)) {
				mShowUriDomain = mSettings.getBool(ESetting.ShowUriDomain);
			}
		}
	};

	private PhoneNumberUtils(Settings settings) {
		mSettings = settings;
		mShowUriDomain = mSettings.getBool(ESetting.ShowUriDomain);
		mFeaturePhoneNumberFormatting = mSettings.getBool(ESetting.FeaturePhoneNumberFormatting);
		mSettings.attachWeakObserver(mSettingsObserver, EnumSet.of(ESetting.ShowUriDomain));
	}

	/**
	 * Only the first call's settings are used; later calls ignore their argument until destroy
	 * clears the instance.
	 */
	public static PhoneNumberUtils get(Settings settings) {
		if (sInstance == null) {
			synchronized (sInitializerLock) {
				if (sInstance == null) {
					sInstance = new PhoneNumberUtils(settings);
				}
			}
		}
		return sInstance;
	}

	/**
	 * Clears the shared instance, not necessarily this one, so the next get rereads current
	 * settings.
	 */
	public void destroy() {
		PhoneNumberUtils oldInstance;
		if (sInstance != null) {
			oldInstance = sInstance;
			sInstance = null;
			oldInstance.mSettings.detachObserver(oldInstance.mSettingsObserver);
		}
	}

	/**
	 * Null or empty input gives an empty string; forceFormatting formats even when the feature
	 * setting is off.
	 */
	public String getFormattedNumber(String unformattedNumber, boolean forceFormatting) {
		if (!TextUtils.isEmpty(unformattedNumber)) {
			String phoneNumber = unformattedNumber;
			if (!mShowUriDomain) {
				phoneNumber = SipAddressUtils.removeDomain(phoneNumber);
			}
			if (mFeaturePhoneNumberFormatting || forceFormatting) {
				return android.telephony.PhoneNumberUtils.formatNumber(phoneNumber);
			} else {
				return phoneNumber;
			}
		} else {
			return "";
		}
	}

	/**
	 * 
	 * Filter string for SIP, removing any characters that are not allowed.
	 * 
	 * @param str
	 * @param excludeHyphen
	 * @return String containing only dialable characters, letters and _ @ $ . : ( ) -
	 */
	public static String formatNumberForSip(String str, boolean excludeHyphen) {
		return formatNumberForSip(str, excludeHyphen, false, false);
	}

	/**
	 * str must not be null. Spaces and any unlisted character are dropped, e.g. "+1 (555)
	 * 123-4567" with excludeHyphen true gives "+1(555)1234567".
	 */
	public static String formatNumberForSip(String str, boolean excludeHyphen, boolean excludeParentheses, 
			boolean excludeDot) {
		StringBuilder ret = new StringBuilder();

		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			if (android.telephony.PhoneNumberUtils.isNonSeparator(c) || ('a' <= c && c <= 'z') || ('A' <= c && c <= 'Z') || c == '_'
					|| c == '@' || c == '$' || (!excludeHyphen && c == '-') || (!excludeParentheses && (c == '(' || c == ')'))
					|| (!excludeDot && c == '.') || c == ':') {
				ret.append(c);
			}
		}

		return ret.toString();
	}

	public static String stripSeparators(String str) {
		return android.telephony.PhoneNumberUtils.stripSeparators(str);
	}

	public static String getCompletelyGoodPhoneNumber(String uriOrPhoneNumber, boolean attemptPhoneNumberStrip, boolean excludeHyphen) {
		if (TextUtils.isEmpty(uriOrPhoneNumber)) {
			return uriOrPhoneNumber;
		}

		String uriOrNum = uriOrPhoneNumber.trim();
		uriOrNum = uriOrNum.replace(" ", "");
		// stripSeparators keeps only digits and dialable symbols, so letters, '@' and dots are
		// gone before the SIP filter.
		if (attemptPhoneNumberStrip) {
			uriOrNum = stripSeparators(uriOrNum);
		}

		// now do the remaining normal format for sip
		uriOrNum = formatNumberForSip(uriOrNum, excludeHyphen);
		return uriOrNum;
	}
	
	/**
	 * Example: "1800FLOWERS" becomes "18003569377"; with '@', only the part ImpsUtils returns as
	 * username is converted.
	 */
	public static String convertedLettersToNumbers(String uriOrPhone) {
		if( uriOrPhone.contains("@") ){
			//letters in uri username will be converted to numbers
			String username = ImpsUtils.getUsernameFromAddress(uriOrPhone);
			String domain = ImpsUtils.getDomainFromAddress(uriOrPhone);
			uriOrPhone = android.telephony.PhoneNumberUtils.convertKeypadLettersToDigits(username) 
					+ "@" + 
					domain;
		}else{
			uriOrPhone = android.telephony.PhoneNumberUtils.convertKeypadLettersToDigits(uriOrPhone);
		}
		
		return uriOrPhone;
	}
}
