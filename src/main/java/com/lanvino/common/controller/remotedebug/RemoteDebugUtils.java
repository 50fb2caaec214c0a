/*
 * Builds plain-text diagnostic reports for remote debugging. Each public method gathers one area
 * of app or device state and returns it as a newline-separated block, so callers can join blocks
 * in any order. The areas are accounts, purchases, license, audio, network, memory, CPU, call
 * history, recordings and platform. Most methods pull controllers from the shared
 * BriaGraph.INSTANCE singleton or from Android system services, and the class keeps no mutable
 * state. Shell output from executeShellCommand feeds the interface, CPU-load and process blocks;
 * readFile streams a file through RemoteDebugController.sendResponse in bounded chunks, and
 * checkBriaUpdate compares the installed version with one scraped from the store page that getHtml
 * fetches.
 */
package com.lanvino.common.controller.remotedebug;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Debug;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.lanvino.common.controller.accounts.core.Account;
import com.lanvino.common.controller.accounts.core.IAccounts;
import com.lanvino.common.controller.billing.EBillingItem;
import com.lanvino.common.controller.billing.IBillingCtrlActions;
import com.lanvino.common.controller.calllog.CallLogExtensionsKt;
import com.lanvino.common.controller.calllog.db.calllogtable.CallLogEntity;
import com.lanvino.common.controller.calllog.db.calllogtable.CallType;
import com.lanvino.common.controller.calllog.repository.CallLogRepository;
import com.lanvino.common.controller.license.EBaseLicenseType;
import com.lanvino.common.controller.license.LicenseUtil;
import com.lanvino.common.controller.phone.EPhoneAudioOutput;
import com.lanvino.common.controller.phone.PhoneController;
import com.lanvino.common.controller.settings.EAccountSetting;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.controller.settings.ISettingsReader;
import com.lanvino.common.controller.settings.branding.EAccountType;
import com.lanvino.common.controller.settings.branding.EDtmfType;
import com.lanvino.common.mdm.Factories;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.util.CrashInDebug;
import com.lanvino.common.util.Log;
import com.lanvino.common.util.RecordingUtils;
import com.lanvino.common.util.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static-only helper: every member is static and the only fields are constants.
 */
public class RemoteDebugUtils {

	private static final String TAG = "RemoteDebugUtils";
	/**
	 * Base for the B, KB and MB steps in getSizeInString.
	 */
	private static final int DIVISOR = 1024;
	/**
	 * Upper bound in characters for each chunk that readFile passes to sendResponse; also used as
	 * the initial builder capacity there.
	 */
	private static final int MAX_MESSAGE_SIZE = 8000;

	/**
	 * Runs the command, reads its standard output line by line and ends each line with "\n". Any
	 * exception, whether the process fails to start or a read fails, is appended to the returned
	 * text as its toString instead of being thrown, so callers always get a string. Standard error
	 * is not read, and a command with no output gives an empty string.
	 */
	public static String executeShellCommand(String command) {
		Process process = null;
		BufferedReader in = null;
		StringBuilder log = new StringBuilder();
		try {
			// Runtime.exec(String) splits the command on whitespace and starts it without a shell,
			// so pipes, redirection and quoting are not interpreted.
			process = Runtime.getRuntime().exec(command);
			in = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String line;
			while ((line = in.readLine()) != null) {
				log.append(line).append("\n");
			}
		} catch (Exception e) {
			log.append(e);
		} finally {
			// The reader is closed in finally even after an exception; a close failure is only
			// logged, so the collected text is still returned.
			if (in != null) {
				try {
					in.close();
				} catch (IOException ioe) {
					Log.w(TAG, "Failed to close reader: " + ioe);
				}
			}
			if (process != null) {
				// The child process is destroyed once its output is consumed or reading has
				// failed, so each call releases the process it started.
				process.destroy();
			}
		}
		return log.toString();
	}

	/**
	 * Checks every EBillingItem against the billing controller and joins the names of purchased
	 * ones with ", ". With two purchased items A and B the result is "\nApp Purchases:\nA, B\n";
	 * with none it is "\nApp Purchases:\nNothing\n".
	 */
	public static String getAppPurchasesString() {
		final IBillingCtrlActions billingCtrl = BriaGraph.INSTANCE.getBillingCtrl();
		String str = "";
		EBillingItem[] values = EBillingItem.values();
		for (EBillingItem value : values) {
			if (billingCtrl.isPurchased(value)) {
				// The separator is added only before the second and later names, so the list has
				// no leading comma.
				if (!TextUtils.isEmpty(str)) {
					str = str + ", ";
				}
				str = str + value.name();
			}
		}

		final StringBuilder builder = new StringBuilder("\n");
		builder.append("App Purchases:\n");
		if (TextUtils.isEmpty(str)) {
			// str is empty in this branch, so only "Nothing" is added.
			builder.append(str + "Nothing");
		} else {
			builder.append(str);
		}

		builder.append("\n");
		str = builder.toString();
		return str;
	}

	/**
	 * Builds a tab-separated table of every account: nickname, type name, status and, for SIP
	 * accounts only, the DTMF mode. Status is "Off" for a disabled account, otherwise the error
	 * code when an error is set, otherwise 200. The table goes into its own builder first because
	 * the SIP count is known only after the loop, yet it is printed above the table.
	 */
	public static String getAccountString(IAccounts accounts) {
		StringBuilder stringBuilder1 = new StringBuilder();
		stringBuilder1.append("\n").append("---------------------------------------").append("\n")
				.append("Name\tType\tStatus\tDtmf").append("\n")
				.append("---------------------------------------");

		int sipCounter = 0;
		List<Account> accs = accounts.getAccounts();
		for (Account account : accs) {
			stringBuilder1.append("\n");
			stringBuilder1.append(account.getNickname()).append("\t");
			stringBuilder1.append(account.getType().name()).append("\t");
			if (!account.isEnabled()) {
				stringBuilder1.append("Off");
			} else if (account.getError() != null) {
				stringBuilder1.append(account.getError().getCode());
			} else {
				// An enabled account with no error is printed with code 200, the same code
				// getAccountsFailedRegistrationsString leaves out.
				stringBuilder1.append(200);
			}
			if (account.getType() == EAccountType.Sip) {
				sipCounter++;
				// Reads the per-account DtmfType setting as an enum; non-SIP rows get no fourth
				// column.
				EDtmfType dtmfType = account.getEnum(EAccountSetting.DtmfType, EDtmfType.class);
				String dtmfStr = getDtmfTypeString(dtmfType);
				stringBuilder1.append("\t").append(dtmfStr);
			}
		}
		stringBuilder1.append("\n");
		stringBuilder1.append("---------------------------------------");

		StringBuilder stringBuilder2 = new StringBuilder();
		stringBuilder2.append("\n");
		stringBuilder2.append("Accounts info:").append("\n");
		// Appending the table builder copies its current text after the SIP count.
		stringBuilder2.append("Number of SIP accounts: ").append(sipCounter)
				.append(stringBuilder1);
		stringBuilder2.append("\n");

		return stringBuilder2.toString();
	}


	/**
	 * Maps the three listed DTMF types to display labels; any other constant falls back to its
	 * enum name. dtmfType must be non-null, since both name() and the switch dereference it.
	 */
	public static String getDtmfTypeString(EDtmfType dtmfType) {
		String dtmfStr = dtmfType.name();
		switch (dtmfType) {
			case SIP:
				dtmfStr = "SIP INFO";
				break;
			case RFC:
				dtmfStr = "RFC 2833";
				break;
			case INBAND:
				dtmfStr = "INBAND";
				break;
			default:
				break;
		}
		return dtmfStr;
	}


	/**
	 * Emits the provisioning user name only when FeatureProvisioning is on; otherwise it returns
	 * an empty string, so the caller's report gets no section.
	 */
	public static String getProvisioningString(ISettingsReader<ESetting> settings) {
		StringBuilder builder = new StringBuilder();
		if (settings.getBool(ESetting.FeatureProvisioning)) {
			builder.append("\n");
			builder.append("Provisioning user name: ").append(settings.getStr(ESetting.ProvisioningUsername));
			builder.append("\n");
		}
		return builder.toString();
	}

	/**
	 * Maps the base license type to a label, with any unlisted type shown as "Invalid license!",
	 * then appends "Base" or "Invalid type!" depending on the license controller. A trial build
	 * that is licensed gives "\nLicense info: Trial - Base\n".
	 */
	public static String getLicenseInfoString(Context context) {
		StringBuilder builder = new StringBuilder();
		builder.append("\n");
		builder.append("License info: ");
		EBaseLicenseType baseLicenseType = LicenseUtil.getAppBaseLicenseType(context);
		String type;
		switch (baseLicenseType) {
			case eTrial:
				type = "Trial";
				break;
			case eFree:
				type = "Free";
				break;
			case eAndroidMarket:
				type = "Android Market";
				break;
			default:
				type = "Invalid license!";
				break;
		}
		builder.append(type).append(" - ");
		if (BriaGraph.INSTANCE.getLicenseController().isLicensed()) {
			builder.append("Base");
		} else {
			builder.append("Invalid type!");
		}
		builder.append("\n");
		return builder.toString();
	}


	/**
	 * Reports WiFi, Mobile with its subtype label, or Ethernet for a connected active network. A
	 * disconnected network, any other type, or a failed lookup leaves the value empty after
	 * "Connection Type: ".
	 */
	public static String getConnectionTypeString(Context context) {
		NetworkInfo networkInfo = null;
		// A failure here, such as the service being unavailable, is logged and networkInfo stays
		// null, which leads to the empty value.
		try {
			networkInfo = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		} catch (Exception e) {
			Log.w(TAG, "Unexpected e5 = " + e);
		}

		String strEthernet = "";
		if (networkInfo != null && networkInfo.isConnected()) {
			if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
				strEthernet = "WiFi";
			} else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
				strEthernet = "Mobile" + " - " + getNetworkSubTypeReadable(networkInfo.getSubtype());
			} else if (networkInfo.getType() == ConnectivityManager.TYPE_ETHERNET) {
				strEthernet = "Ethernet";
			}
		}

		strEthernet = "" + strEthernet;
		return "Connection Type: " + strEthernet + "\n";
	}

	/**
	 * When QoS is on, lists the SIP, RTP, audio and video DSCP settings on separate lines;
	 * otherwise it prints "disabled". The enabled form ends with its own "\n" plus the final one,
	 * so a blank line follows it.
	 */
	public static String getQualityOfServiceString(ISettingsReader<ESetting> settings) {
		StringBuilder qosStringBuilder = new StringBuilder();
		boolean qosEnabled = settings.getBool(ESetting.Qos);
		if (qosEnabled) {
			final int qosSipValue = settings.getInt(ESetting.QosSipDscpValue);
			final int qosRtpValue = settings.getInt(ESetting.QosRtpDscpValue);
			final int qosAudioValue = settings.getInt(ESetting.QosAudioDscpValue);
			final int qosVideoValue = settings.getInt(ESetting.QosVideoDscpValue);

			qosStringBuilder.append("enabled");
			qosStringBuilder.append("\n");
			qosStringBuilder.append("Sip value:").append(qosSipValue);
			qosStringBuilder.append("\n");
			qosStringBuilder.append("RTP value:").append(qosRtpValue);
			qosStringBuilder.append("\n");
			qosStringBuilder.append("Audio value:").append(qosAudioValue);
			qosStringBuilder.append("\n");
			qosStringBuilder.append("Video value:").append(qosVideoValue);
			qosStringBuilder.append("\n");
		} else {
			qosStringBuilder.append("disabled");
		}
		return "Quality Of Service: " + qosStringBuilder.toString() + "\n";
	}

	/**
	 * Reports two things: the route the system currently uses and the output the user selected.
	 * The active route is tested in the order A2DP, SCO, speakerphone, wired headset, and the
	 * first true flag wins; if none is set it is reported as the earpiece. The selected output
	 * comes from PhoneController.getPhoneAudioOutput, and any value not listed prints "None".
	 */
	public static String getAudioOutputString(Context context) {
		StringBuilder builder = new StringBuilder("\n");
		builder.append("Audio Device: ");
		AudioManager audioManager = BriaGraph.INSTANCE.getSystemServices().getAudioManager();
		builder.append("\n");
		builder.append("Active: ");
		if (audioManager.isBluetoothA2dpOn()) {
			builder.append("Bluetooth A2DP\n");
		} else if (audioManager.isBluetoothScoOn()) {
			builder.append("Bluetooth SCO\n");
		} else if (audioManager.isSpeakerphoneOn()) {
			builder.append("Speakerphone\n");
		} else if (audioManager.isWiredHeadsetOn()) {
			builder.append("WiredHeadset\n");
		} else {
			builder.append("Handset Earpiece\n");
		}
		//Selected (by user) audio output device.
		final PhoneController phoneController = BriaGraph.INSTANCE.getPhoneCtrl();
		final EPhoneAudioOutput phoneAudioOutput = phoneController.getPhoneAudioOutput();
		builder.append("Selected: ");
		switch (phoneAudioOutput) {
			case eBluetooth:
				builder.append("Bluetooth");
				break;
			case eHandsetEarpiece:
				builder.append("Handset Earpiece");
				break;
			case eSpeakerPhone:
				builder.append("Speakerphone");
				break;
			case eWiredHeadset:
				builder.append("Wired Headset");
				break;
			default:
				builder.append("None");
				break;
		}

		builder.append("\n");
		return builder.toString();
	}

	/**
	 * Reports speakerphone state from PhoneController.getOutputDevice, which differs from the
	 * getPhoneAudioOutput call used above, along with mute state. It also prints the current and
	 * maximum microphone and speaker levels held by the given MicrophoneAndSpeakerLevel, with
	 * labels stating a -96..0 dB range.
	 */
	public static String getCallAudioPropertiesString(MicrophoneAndSpeakerLevel microphoneAndSpeakerLevel) {
		final StringBuilder builder = new StringBuilder("\n");
		builder.append("Call Audio Properties:\n");
		final PhoneController phoneController = BriaGraph.INSTANCE.getPhoneCtrl();
		final boolean isSpeakerphone = EPhoneAudioOutput.eSpeakerPhone == phoneController.getOutputDevice();
		builder.append("Speakerphone is ");
		builder.append(isSpeakerphone ? "on" : "off");
		builder.append("\n");
		final boolean isMicrophoneMute = phoneController.isMicrophoneMuted();
		builder.append("Microphone mute is ");
		builder.append(!isMicrophoneMute ? "off" : "on");
		builder.append("\n");
		builder.append("Microphone volume is ");
		builder.append(microphoneAndSpeakerLevel.getCurrentMicrophoneLevel());
		builder.append(" of ");
		builder.append(microphoneAndSpeakerLevel.getMaxMicrophoneLevel());
		builder.append(" (-96..0 dB - maximum during the call)");

		builder.append("\n");
		builder.append("Speaker volume is ");
		builder.append(microphoneAndSpeakerLevel.getCurrentSpeakerLevel());
		builder.append(" of ");
		builder.append(microphoneAndSpeakerLevel.getMaxSpeakerLevel());
		builder.append(" (-96..0 dB - maximum during the call)");

		builder.append("\n");
		return builder.toString();
	}

	/**
	 * Wraps the output of "ip addr" in a heading; any error from running the command appears
	 * inline, as executeShellCommand returns it as text.
	 */
	private static String getNetworkInterfacesString() {
		final StringBuilder builder = new StringBuilder();
		builder.append("\n");
		builder.append("netcfg is not available since Android Marshmallow. Returning output from ip addr.");
		builder.append("\n");
		builder.append("Network interfaces:");
		builder.append("\n");

		builder.append(executeShellCommand("ip addr"));
		builder.append("\n");
		return builder.toString();
	}

	/**
	 * Mobile TX and RX are clamped to 0 when TrafficStats reports a negative value, which it does
	 * when the statistic is unsupported. "Network data" is total minus mobile, so a total TX of 5
	 * MB with 2 MB mobile prints 3MB. Totals themselves are not clamped.
	 */
	public static String getNetworkUsageString() {
		final StringBuilder builder = new StringBuilder();
		builder.append("\n");
		builder.append("Network usage:");
		builder.append("\n");

		final long mTxMobile = TrafficStats.getMobileTxBytes() > 0 ? TrafficStats.getMobileTxBytes() : 0;
		final long mRxMobile = TrafficStats.getMobileRxBytes() > 0 ? TrafficStats.getMobileRxBytes() : 0;
		final long mTxTotal = TrafficStats.getTotalTxBytes();
		final long mRxTotal = TrafficStats.getTotalRxBytes();

		builder.append("Mobile data");
		builder.append("\t");
		builder.append("TX:").append(getSizeInString(mTxMobile));
		builder.append("\t");
		builder.append("RX:").append(getSizeInString(mRxMobile));
		builder.append("\n");

		final long mTxNetwork = mTxTotal - mTxMobile;
		final long mRxNetwork = mRxTotal - mRxMobile;

		builder.append("Network data");
		builder.append("\t");
		builder.append("TX:").append(getSizeInString(mTxNetwork));
		builder.append("\t");
		builder.append("RX:").append(getSizeInString(mRxNetwork));
		builder.append("\n");

		builder.append("Total data");
		builder.append("\t");
		builder.append("TX:").append(getSizeInString(mTxTotal));
		builder.append("\t");
		builder.append("RX:").append(getSizeInString(mRxTotal));
		builder.append("\n");

		builder.append("\n");

		return builder.toString();
	}

	/**
	 * Picks the unit by magnitude and rounds to the nearest whole unit by adding half the divisor
	 * before integer division. For example, 1023 gives "1023B", 1536 gives (1536+512)/1024 =
	 * "2KB", and 1572864 gives (1572864+524288)/1048576 = "2MB". 1048575 stays in the KB branch
	 * and prints "1024KB", and negative sizes fall into the B branch unchanged.
	 */
	private static String getSizeInString(long size) {
		if (size < DIVISOR) {
			return String.valueOf(size) + "B";
		} else if (size < (DIVISOR * DIVISOR)) {
			final long sizeInK = (size + DIVISOR / 2) / DIVISOR;
			return String.valueOf(sizeInK) + "KB";
		} else {
			final long sizeInM = (size + (DIVISOR * DIVISOR) / 2) / (DIVISOR * DIVISOR);
			return String.valueOf(sizeInM) + "MB";
		}
	}

	/**
	 * Joins connection type, the local IP from the network module and the interface dump; verbose
	 * adds the Wi-Fi and cell details. The IP line has no trailing newline of its own; the
	 * interface block starts with one.
	 */
	public static String getNetworkInfoString(Context context, boolean verbose) {
		StringBuilder builder = new StringBuilder();
		builder.append(getConnectionTypeString(context));
		builder.append("IP Address: " + BriaGraph.INSTANCE.getNetworkModule().getLocalIpAddress(null));
		builder.append(getNetworkInterfacesString());
		if (verbose) {
			builder.append(getAdvancedNetworkInfoString(context));
		}
		return builder.toString();
	}

	// Convert int to IP String (xxx.xxx.xxx.xxx).
	private static void toIpAddress(StringBuilder builder, int hostAddress) {
		// Reads the int lowest byte first, as intToInetAddress does, and writes a fixed message
		// when no address can be built.
		InetAddress inetAddress = intToInetAddress(hostAddress);
		if (inetAddress != null) {
			builder.append(inetAddress.getHostAddress());
		} else {
			builder.append("Invalid address or unable to convert!");
		}
	}

	/**
	 * Finds the interface that owns the address and turns the prefix length of its first interface
	 * address with a prefix of at most 32 into a mask. The mask uses the same byte layout as the
	 * DhcpInfo fields, so toIpAddress can print it. Longer IPv6 prefixes are skipped. If no
	 * interface or matching prefix is found, or a SocketException occurs, CrashInDebug is told and
	 * the method returns 0. Example: prefix 24 on a little-endian device gives 0x00FFFFFF, which
	 * prints as 255.255.255.0.
	 */
	private static int getNetMask(int address) {
		InetAddress inetAddress = intToInetAddress(address);
		short networkPrefixLength = -1;
		try {
			NetworkInterface networkInterface = NetworkInterface.getByInetAddress(inetAddress);
			if (networkInterface != null) {
				for (InterfaceAddress intAddr : networkInterface.getInterfaceAddresses()) {
					networkPrefixLength = intAddr.getNetworkPrefixLength();
					if (networkPrefixLength <= 32) {
						return netPrefixToMask(networkPrefixLength);
					}
				}
			}

			// Reached when the interface is null or none of its prefixes is at most 32; the logged
			// value is -1 if the loop never ran.
			CrashInDebug.with(TAG, "Unexpected network prefix length, value = " + networkPrefixLength);
		} catch (SocketException se) {
			CrashInDebug.with(TAG, "Failed to get network mask, exception: ", se);
		}

		return 0;
	}

	/**
	 * A prefix of 0 or less yields mask 0. Otherwise the ones are shifted left, so a prefix of 24
	 * shifts 0xffffffff by 8 to 0xFFFFFF00, and the result is reordered to match the DhcpInfo
	 * layout.
	 */
	private static int netPrefixToMask(int prefixLength) {
		int mask = 0;
		if (prefixLength > 0) {
			mask = 0xffffffff << (32 - prefixLength);
			mask = convertToNetworkByteOrder(mask);
		}
		return mask;
	}

	/**
	 * ByteBuffer writes the int big-endian by default; order() is set only after putInt, so it
	 * affects only the read back. On little-endian hardware 0xFFFFFF00 comes back as 0x00FFFFFF,
	 * and on big-endian hardware the value is unchanged.
	 */
	private static int convertToNetworkByteOrder(int val) {
		return ByteBuffer.allocate(4).putInt(val).order(ByteOrder.nativeOrder()).getInt(0);
	}

	/**
	 * Builds the four address bytes lowest byte first, matching how DhcpInfo stores addresses:
	 * 0x0101A8C0 gives bytes C0 A8 01 01, which is 192.168.1.1. A lookup failure returns null, and
	 * toIpAddress handles the null.
	 */
	private static InetAddress intToInetAddress(int hostAddress) {
		byte[] addressBytes = {(byte) (0xff & hostAddress),
				(byte) (0xff & (hostAddress >> 8)),
				(byte) (0xff & (hostAddress >> 16)),
				(byte) (0xff & (hostAddress >> 24))};

		try {
			return InetAddress.getByAddress(addressBytes);
		} catch (UnknownHostException e) {
			return null;
		}
	}

	/**
	 * Always returns an empty block, so appending it adds nothing to a report.
	 */
	public static String getProvisioningUpdateString() {
		return "";
	}

	/**
	 * Formats epoch milliseconds with the default locale's date-time style; a new formatter is
	 * made per call, so nothing is shared between threads.
	 */
	private static String convertTimeInMillis(final long time) {
		final Date date = new Date(time);
		final DateFormat dateFormat = DateFormat.getDateTimeInstance();
		return dateFormat.format(date);
	}

	/**
	 * Prints type, time and duration of the first entry the call-log repository emits, and treats
	 * that entry as the last call. An empty log produces only the heading and a blank line.
	 */
	public static String getLastCallString(final CallLogRepository callLogRepository) {
		final StringBuilder builder = new StringBuilder();
		builder.append("\nLast Call info:\n");

		final List<CallLogEntity> callLogEntitiesList = callLogRepository.getAll()
				.blockingFirst(new ArrayList<>());
		if (!callLogEntitiesList.isEmpty()) {
			final CallLogEntity lastCallEntity = callLogEntitiesList.get(0);
			builder.append("Type: ").append(callStatusToString(lastCallEntity.getCallType()))
					.append("\n");

			builder.append("Time: ").append(convertTimeInMillis(lastCallEntity.getDate()))
					.append("\n");

			builder.append("Duration: ").append(callDurationToString(lastCallEntity.getDurationSeconds()))
					.append(" seconds\n");
		}
		builder.append("\n");
		return builder.toString();
	}

	/**
	 * The /proc/loadavg output already ends with "\n" from executeShellCommand, so no separator is
	 * added before the CPU count. Thread.activeCount counts only the current thread's group.
	 */
	public static String getCpuLoadString() {
		final StringBuilder builder = new StringBuilder("\n");
		builder.append("CPU load info:\n");
		builder.append("Load average: ").append(executeShellCommand("cat /proc/loadavg"));
		builder.append("CPU count: ").append(Utils.System.getCPUCount()).append("\n");
		builder.append("Active threads: ").append("  ").append(Thread.activeCount()).append("\n");
		return builder.toString();
	}

	/**
	 * Reports VM heap figures from Runtime (used is total minus free), data storage, system memory
	 * from ActivityManager.MemoryInfo, the memory class and native heap sizes from Debug. Every
	 * byte count is shown through getSizeInString.
	 */
	public static String getMemoryInfoString(Context context) {
		String sizeInString = getSizeInString(Runtime.getRuntime().totalMemory());
		final StringBuilder builder = new StringBuilder("\n");

		builder.append("Memory info:\n");

		builder.append("VM heap size: ").append(" ").append(sizeInString).append("\n");

		sizeInString = getSizeInString(Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory());

		builder.append("VM used heap: ").append(" ").append(sizeInString).append("\n");

		sizeInString = getSizeInString(Runtime.getRuntime().freeMemory());
		builder.append("VM" + "free heap: ").append(" ").append(sizeInString).append("\n");

		sizeInString = getSizeInString(Runtime.getRuntime().maxMemory());
		builder.append("VM max heap: ").append("  ").append(sizeInString).append("\n");


		sizeInString = getSizeInString(Utils.System.getDataStorageTotal());
		builder.append("Data storage total: ").append(sizeInString).append("\n");

		sizeInString = getSizeInString(Utils.System.getDataStorageFree());
		builder.append("Data storage free: ").append(" ").append(sizeInString).append("\n");

		// memory info
		ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		activityManager.getMemoryInfo(memoryInfo);

		sizeInString = getSizeInString(memoryInfo.availMem);
		builder.append("MemoryInfo - Available Memory: ").append("  ").append(sizeInString).append("\n");

		builder.append("MemoryInfo - Low Memory: ").append("  ").append(memoryInfo.lowMemory).append("\n");

		sizeInString = getSizeInString(memoryInfo.threshold);
		builder.append("MemoryInfo - Threshold: ").append("  ").append(sizeInString).append("\n");

		builder.append("\n");
		// getMemoryClass is already in megabytes, so it is printed directly with an "MB" suffix
		// instead of going through getSizeInString.
		builder.append("ActivityManager.getMemoryClass() :").append("   ").append(activityManager.getMemoryClass())
				.append("MB").append("\n");

		sizeInString = getSizeInString(Debug.getNativeHeapAllocatedSize());
		builder.append("ActivityManager.getNativeHeapAllocatedSize() :").append("   ").append(sizeInString).append("\n");

		sizeInString = getSizeInString(Debug.getNativeHeapFreeSize());
		builder.append("ActivityManager.getNativeHeapFreeSize() :").append("   ").append(sizeInString).append("\n");

		sizeInString = getSizeInString(Debug.getNativeHeapSize());
		builder.append("android.os.Debug.getNativeHeapSize() :").append("   ").append(sizeInString).append("\n");

		return builder.toString();
	}


	/**
	 * Lists system memory figures and then, for each running app process, its total private dirty,
	 * PSS and shared dirty memory. Processes are keyed by pid in a TreeMap, so they print in
	 * ascending pid order. If two entries share a pid, the later name wins.
	 */
	public static String getMemoryDetailsInfoString(Context context) {
		String sizeInString;
		final StringBuilder builder = new StringBuilder();
		builder.append("\nMemory Details Info:\n");
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

		// memory info
		ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
		activityManager.getMemoryInfo(memoryInfo);

		sizeInString = getSizeInString(memoryInfo.availMem);
		builder.append(" MemoryInfo - Available Memory: ").append(sizeInString).append("\n");

		builder.append(" MemoryInfo - Low Memory: ").append(memoryInfo.lowMemory).append("\n");

		sizeInString = getSizeInString(memoryInfo.threshold);
		builder.append(" MemoryInfo - Threshold: ").append(sizeInString).append("\n");

		List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = activityManager.getRunningAppProcesses();

		Map<Integer, String> pidMap = new TreeMap<>();
		for (ActivityManager.RunningAppProcessInfo runningAppProcessInfo : runningAppProcesses) {
			pidMap.put(runningAppProcessInfo.pid, runningAppProcessInfo.processName);
		}
		for (Integer pid : pidMap.keySet()) {
			int[] pids = new int[1];
			pids[0] = pid;
			// Querying one pid at a time means every returned entry belongs to pids[0], which the
			// header line relies on.
			Debug.MemoryInfo[] memoryInfoArray = activityManager.getProcessMemoryInfo(pids);
			for (Debug.MemoryInfo pidMemoryInfo : memoryInfoArray) {
				// Uses the default locale for the pid number, unlike getMemoryString, which fixes
				// the format to US.
				builder.append(String.format("Meminfo for PID %d: %s\n", pids[0], pidMap.get(pids[0])));

				builder.append("   Total private dirty: ").append(getMemoryString(pidMemoryInfo.getTotalPrivateDirty())).append("\n");
				builder.append("   Total PSS:           ").append(getMemoryString(pidMemoryInfo.getTotalPss())).append("\n");
				builder.append("   Total shared dirty:  ").append(getMemoryString(pidMemoryInfo.getTotalSharedDirty())).append("\n");
				builder.append("\n");
			}
		}
		builder.append("\n");
		return builder.toString();
	}

	/**
	 * Converts kilobytes to megabytes with two truncated decimal digits: whole megabytes by
	 * division, then the remaining kilobytes scaled to hundredths. 1536 KB gives 1 and
	 * 512*100/1024 = 50, so "1.50MB"; 1000 KB gives "0.97MB".
	 */
	private static String getMemoryString(int memSizeInKiloBytes) {
		String memSize;
		int memLsd = (memSizeInKiloBytes / 1024);
		int memMsd = memSizeInKiloBytes % 1024;
		memMsd = (memMsd * 100 / 1024);
		memSize = "" + (memLsd) + "." + String.format(Locale.US, "%02d", memMsd) + "MB";
		return memSize;
	}


	/**
	 * Converts a GSM strength value in 0..31 to dBm with 2*value-113, so 0 is -113 dBm and 31 is
	 * -51 dBm. The value 99 means it could not be obtained, and anything else, such as -1, prints
	 * "Unknown value: -1".
	 */
	private static String convertRssiToDBm(final int rssiLevel) {
		String res = "Unknown value: " + Integer.toString(rssiLevel);
		if ((rssiLevel >= 0) && (rssiLevel <= 31)) {
			res = String.valueOf(rssiLevel * 2 - 113) + " dBm";
		} else if (rssiLevel == 99) {
			res = "Signal strength could not be obtained";
		}
		return res;
	}

	public static String convertIpAddressToString(final int IpAddressInt) {
		return String.format("%d.%d.%d.%d",
				(IpAddressInt & 0xff),
				(IpAddressInt >> 8 & 0xff),
				(IpAddressInt >> 16 & 0xff),
				(IpAddressInt >> 24 & 0xff));
	}

	/**
	 * Appends the Wi-Fi block, then cell details: operator MCC plus MNC, network type label and
	 * GSM signal strength. getSignalStrength exists only from API 28, so on older releases, or
	 * when it returns null, rssi stays -1 and prints as an unknown value.
	 */
	private static String getAdvancedNetworkInfoString(Context context) {
		final StringBuilder builder = new StringBuilder();
		builder.append("\n");
		builder.append("Advanced Networks Info:\n");
		builder.append(getWifiNetworkParametersString(context));
		final TelephonyManager telephonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		int rssi = -1;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			SignalStrength ss = telephonyManager.getSignalStrength();
			rssi = ss == null ? -1 : ss.getGsmSignalStrength();
		}
		// The telephony network type uses the same constants as the connectivity subtype, so one
		// label table serves both.
		int networkType = telephonyManager.getNetworkType();
		builder.append("\n");
		builder.append("Cell Information");
		builder.append("\n");
		builder.append("\tNetwork operator [MCC + MNC]: ").append(telephonyManager.getNetworkOperator());
		builder.append("\n");
		builder.append("\ttype: ").append(getNetworkSubTypeReadable(networkType));
		builder.append("\n");
		builder.append("\tRSSI: ").append(convertRssiToDBm(rssi));
		builder.append("\n");
		return builder.toString();
	}

	/**
	 * When Wi-Fi is enabled, adds DHCP details and connection details, each only if available, and
	 * prints "None" only when both are null. When Wi-Fi is disabled, prints "Wi-Fi is disabled".
	 * The WifiManager comes from the application context, and the block is prefixed with a "Wifi
	 * Information" heading.
	 */
	private static String getWifiNetworkParametersString(Context context) {
		final StringBuilder builder = new StringBuilder();
		final WifiManager wifiManager = (WifiManager) context.getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);

		if (wifiManager != null && wifiManager.isWifiEnabled()) {
			final DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();

			if (dhcpInfo != null) {
				builder.append("\n");
				builder.append("\tPreferred DNS: ");
				toIpAddress(builder, dhcpInfo.dns1);
				builder.append("\n");
				builder.append("\tAlternate DNS: ");
				toIpAddress(builder, dhcpInfo.dns2);
				builder.append("\n");
				builder.append("\tDefault Gateway: ");
				toIpAddress(builder, dhcpInfo.gateway);
				builder.append("\n");
				builder.append("\tLease Time: ");
				// The lease duration is printed as the raw integer DhcpInfo holds, with no unit
				// conversion.
				builder.append(dhcpInfo.leaseDuration);
				builder.append("\n");
				builder.append("\tSubnet Mask: ");
				// The mask is taken from the interface prefix via getNetMask and printed through
				// the same byte-order path as the other addresses.
				toIpAddress(builder, getNetMask(dhcpInfo.ipAddress));
				builder.append("\n");
				builder.append("\tServer IP: ");
				toIpAddress(builder, dhcpInfo.serverAddress);
			}

			final WifiInfo conInfo = wifiManager.getConnectionInfo();

			if (conInfo != null) {
				builder.append("\n");
				builder.append("\tMAC Address: ");
				builder.append(conInfo.getMacAddress());
				builder.append("\n");
				builder.append("\tNetwork ID: ");
				builder.append(conInfo.getNetworkId());
				builder.append("\n");
				builder.append("\tRSSI: ");
				// This RSSI is the raw value WifiInfo reports and is not passed through
				// convertRssiToDBm, which uses the GSM scale.
				builder.append(conInfo.getRssi());
				builder.append("\n");
				builder.append("\tLink Speed: ");
				builder.append(conInfo.getLinkSpeed()).append("Mbps");
				builder.append("\n");
				builder.append("\tSSID: ");
				builder.append(conInfo.getSSID());
				builder.append("\n");
				builder.append("\tBSSID: ");
				builder.append(conInfo.getBSSID());
				builder.append("\n");
				builder.append("\tHidden SSID: ");
				builder.append(conInfo.getHiddenSSID());
				builder.append("\n");
			}

			if (dhcpInfo == null && conInfo == null) {
				builder.append("None");
			}

		} else {
			builder.append("Wi-Fi is disabled");
		}
		return "\nWifi Information" + builder + "\n";
	}

	/**
	 * True only when the active network exists, is of Wi-Fi type and is connected.
	 */
	private static boolean isWifiConnected(Context context) {
		NetworkInfo networkInfo = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		return networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_WIFI && networkInfo.isConnected();
	}

	/**
	 * Runs one iteration of top; the output follows the heading colon directly, with no newline in
	 * between.
	 */
	public static String listOfRunningProcessesString() {
		StringBuilder builder = new StringBuilder("\n");
		builder.append("List of running processes:");
		builder.append(executeShellCommand("top -n 1"));
		builder.append("\n");
		return builder.toString();
	}

	/**
	 * Prints one tab-separated row per call-log entry: number, account user name, padded type,
	 * duration, time and contact name. It reads the log with the same blocking first emission as
	 * getLastCallString, and an empty log leaves only the headings.
	 */
	public static String callHistoryString() {
		final StringBuilder builder = new StringBuilder();
		builder.append("\nHistory of calls:\n");
		builder.append("--------------------------------------------------------------------------------\n");
		builder.append("Number\tAccount\tType\t\tDur.(s)\tTime\t\t\t\tName\n");
		builder.append("--------------------------------------------------------------------------------\n");
		final CallLogRepository callLogRepository = BriaGraph.INSTANCE.getCallLogRepo();

		final List<CallLogEntity> callLogEntitiesList = callLogRepository.getAll()
				.blockingFirst(new ArrayList<>());

		for (CallLogEntity callLogEntity : callLogEntitiesList) {
			String number = CallLogExtensionsKt.getNumberForContacts(callLogEntity);
			builder.append(number).append("\t");
			builder.append(callLogEntity.getAccountUsername()).append("\t");
			builder.append(callStatusToString(callLogEntity.getCallType())).append("\t");
			builder.append(callDurationToString(callLogEntity.getDurationSeconds())).append("\t");
			builder.append(convertTimeInMillis(callLogEntity.getDate())).append("\t\t");
			builder.append(CallLogExtensionsKt.getContactDisplayName(callLogEntity)).append("\n");
		}

		builder.append("\n");
		return builder.toString();
	}

	/**
	 * Returns labels padded to a fixed width so the tab-separated columns line up; any type not
	 * listed prints as "Unknown".
	 */
	private static String callStatusToString(CallType callStatus) {
		switch (callStatus) {
			case INCOMING:
				return "Incoming  ";
			case OUTGOING:
				return "Outgoing  ";
			case MISSED:
				return "Missed    ";
			case BLOCKED:
				return "Blocked    ";
			case VOICE_MAIL:
				return "VoiceMail ";
			case CONFERENCE:
				return "Conference";
			default:
				return "Unknown   ";
		}
	}

	/**
	 * A negative duration prints as "n/a"; zero and above print as the number of seconds.
	 */
	private static String callDurationToString(int duration) {
		return duration < 0 ? "n/a" : String.valueOf(duration);
	}

	/**
	 * Lists the name of each recording file; a null or empty result prints "  no recorded calls".
	 */
	public static String listOfRecordedCallsString(Context context) {
		final StringBuilder builder = new StringBuilder();
		builder.append("\nList of recorded calls:\n");
		File[] recordedCallFiles = RecordingUtils.getRecordingFiles(context);
		if (recordedCallFiles != null && recordedCallFiles.length > 0) {
			for (File recordedCallFile : recordedCallFiles) {
				builder.append(recordedCallFile.getName()).append("\n");
			}
		} else {
			builder.append("  no recorded calls").append("\n");
		}
		builder.append("\n");
		return builder.toString();
	}

	/**
	 * Reports the firmware version and API level, a hashed device id and the verbose device model.
	 */
	public static String getPlatformInfoString(Context context) {
		final String firmwareVersion = Utils.getDevice(context).getFirmwareVersion();
		final int sdkVersion = Build.VERSION.SDK_INT;
		final String deviceId = Utils.System.getHashedDeviceId(context);
		final StringBuilder builder = new StringBuilder();
		builder.append("\nPlatform Info:\n");
		builder.append(String.format(Locale.getDefault(), "Android OS version %s (API Level %d)",
				firmwareVersion, sdkVersion)).append("\n");
		builder.append("Device id: ").append(deviceId).append("\n");
		builder.append("Device model: ").append(Utils.getDevice(context).getDeviceModelVerbose()).append("\n");
		return builder.toString();
	}

	/**
	 * Lists only accounts whose error is set with a code other than 200; accounts that are
	 * disabled but have no error are left out, unlike in getAccountString.
	 */
	public static String getAccountsFailedRegistrationsString(final IAccounts accounts) {
		final StringBuilder builder = new StringBuilder();
		builder.append("\nFailed Registrations:\n");
		final List<Account> accountsList = accounts.getAccounts();
		builder.append("-----------------------------\n");
		builder.append("Name").append("\t").append("Type").append("\t").append("Code").append("\n");
		builder.append("-----------------------------\n");
		for (Account account : accountsList) {
			if (account.getError() != null && account.getError().getCode() != 200) {
				builder.append(account.getNickname()).append("\t");
				builder.append(account.getType().name()).append("\t");
				builder.append(account.getError().getCode()).append("\n");
			}
		}
		builder.append("-----------------------------\n");

		builder.append("\n");
		return builder.toString();
	}

	/**
	 * Streams the file as UTF-8 to the controller in chunks shorter than MAX_MESSAGE_SIZE, joining
	 * lines with the platform separator. When a line would bring the count to the limit, the part
	 * that fits (leaving room for a separator) is sent and the tail is retried. With separator
	 * "\n", count 7990 and a 20-character line, 9 characters are appended and the 7999-character
	 * chunk is sent; the 11-character tail then starts a new chunk at count 12. Any exception is
	 * logged and rethrown as RemoteDebugException.
	 */
	public static void readFile(final RemoteDebugController remoteDebugController, final String filePath) throws RemoteDebugException {
		BufferedReader br = null;
		try {
			final InputStream is = Factories.getIOFactory().newFileInputStream(filePath);

			br = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));

			StringBuilder txt = new StringBuilder(MAX_MESSAGE_SIZE);
			final String NL = System.getProperty("line.separator");
			String line;

			int charactersCount = 0;
			while ((line = br.readLine()) != null) {
				// A loop rather than an if, so a line longer than a whole chunk is cut repeatedly.
				// A 20000-character line starting at count 0 sends 7999 and 7999 characters, then
				// keeps the last 4002 characters for the next chunk.
				while ((charactersCount + line.length() + NL.length()) >= MAX_MESSAGE_SIZE) {
					//cut the current line to fill up the max buffer
					String lineHead = line.substring(0, MAX_MESSAGE_SIZE - charactersCount - NL.length());
					txt.append(lineHead);
					remoteDebugController.sendResponse(txt.toString());
					txt = new StringBuilder(MAX_MESSAGE_SIZE);
					line = line.substring(MAX_MESSAGE_SIZE - charactersCount - NL.length(), line.length());
					// The count restarts at 0 because the tail goes into a fresh builder.
					charactersCount = 0;
				}

				charactersCount += line.length() + NL.length();
				txt.append(line).append(NL);
			}

			// The final partial chunk is sent only if it is non-empty, so an empty file sends
			// nothing.
			if (txt.length() > 0) {
				remoteDebugController.sendResponse(txt.toString());
			}
		} catch (Exception ex) {
			Log.fail(TAG, "", ex);
			throw new RemoteDebugException(ex);
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException ioe) {
					Log.fail(TAG, "", ioe);
				}
			}
		}
	}
	/**
	 * Reads the installed versionName; if the package is not found, only a fixed message is
	 * returned. It then fetches the store page, finds a softwareVersion element with a regex and
	 * compares its text by exact string equality. A missing match, including the empty HTML
	 * returned after a failed fetch, reports that the market version is unavailable. The fetch is
	 * blocking network I/O, which Android rejects on the main thread.
	 */
	public static String checkBriaUpdate(Context context) {
		final String appName = context.getPackageName();
		final StringBuilder builder = new StringBuilder();
		String versionActual = "";
		try {
			versionActual = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0).versionName;
			Log.d(TAG, "VersionActual: " + versionActual);
			builder.append("You have ").append(appName).append(" with ").append(versionActual).append(" version.\n");
		} catch (PackageManager.NameNotFoundException e) {
			Log.d(TAG, "Existing version information is not available.\n");
			return "Existing version information is not available.\n";
		}

		String url = "https://play.google.com/store/apps/details?id=" + appName;
		String html = getHtml(url);

		Log.d(TAG, "URL: " + url);

		// Matches the literal softwareVersion"> text, then any characters other than '<', then the
		// closing dd tag.
		Pattern p = Pattern.compile("softwareVersion\">[^<]*</dd");
		Matcher m = p.matcher(html);
		if (m.find()) {
			// The version is taken between the first '>' and the first '<' of the match, so a
			// match softwareVersion">5.2.1</dd yields "5.2.1"; surrounding spaces would be kept
			// and make the equality check fail.
			String versionAvailable = m.group(0).substring(m.group(0).indexOf(">") + 1, m.group(0).indexOf("<"));
			Log.d(TAG, "VersionAvailable: " + versionAvailable);
			if (versionAvailable.equals(versionActual)) {
				builder.append("Bria is up to date.\n");
			} else {
				builder.append(versionAvailable).append(" version is availble.\n");

			}
		} else {
			Log.d(TAG, "Market version information is not available.\n");
			builder.append("Market version information is not available.\n");
		}

		return builder.toString();
	}

	/**
	 * Sends a GET with a fixed browser User-Agent and returns the body with line breaks removed.
	 * On any failure the error is logged, and whatever was read so far is returned, which is empty
	 * if the failure came before reading.
	 */
	private static String getHtml(String url) {
		URL page;
		String html = "";
		BufferedReader buf = null;
		try {
			page = new URL(url);
			URLConnection pc = page.openConnection();
			pc.setRequestProperty("User-Agent", "Mozilla/4.0 (compatible; MSIE 5.5; Windows NT 5.0; H010818)");
			buf = new BufferedReader(
					new InputStreamReader(pc.getInputStream()));
			String line = "";

			while ((line = buf.readLine()) != null) {
				// Lines are joined with no separator, so the page becomes a single line for the
				// regex in checkBriaUpdate.
				html += line;
			}
		} catch (Exception e) {
			Log.e(TAG, "Failed to fetch HTML", e);
		} finally {
			if (buf != null) {
				try {
					buf.close();
				} catch (IOException ioe) {
					Log.w(TAG, "Failed to close reader: " + ioe);
				}
			}
		}
		return html;
	}

	/**
	 * Maps telephony network type constants to labels with rough speeds. NETWORK_TYPE_UNKNOWN
	 * gives "Unknown", and any constant not listed gives "UNKNOWN", so the two cases can be told
	 * apart in a report.
	 */
	private static String getNetworkSubTypeReadable(int subType) {
		switch (subType) {
			case TelephonyManager.NETWORK_TYPE_1xRTT:
				return "1xRTT (~ 50-100 kbps)";
			case TelephonyManager.NETWORK_TYPE_CDMA:
				return "CDMA (~ 14-64 kbps)";
			case TelephonyManager.NETWORK_TYPE_EDGE:
				return "EDGE (~ 50-100 kbps)";
			case TelephonyManager.NETWORK_TYPE_EVDO_0:
				return "EVDO rev. 0 (~ 400-1000 kbps)";
			case TelephonyManager.NETWORK_TYPE_EVDO_A:
				return "EVDO rev. A (600-1400 kbps)";
			case TelephonyManager.NETWORK_TYPE_GPRS:
				return "GPRS (~ 100 kbps)";
			case TelephonyManager.NETWORK_TYPE_HSDPA:
				return "HSDPA (~ 2-14 Mbps)";
			case TelephonyManager.NETWORK_TYPE_HSPA:
				return "HSPA (~ 700-1700 kbps)";
			case TelephonyManager.NETWORK_TYPE_HSUPA:
				return "HSUPA (~ 1-23 Mbps)";
			case TelephonyManager.NETWORK_TYPE_UMTS:
				return "UMTS (~ 400-7000 kbps)";
			case TelephonyManager.NETWORK_TYPE_EHRPD:
				return "eHRPD (~ 1-2 Mbps)";
			case TelephonyManager.NETWORK_TYPE_EVDO_B:
				return "EVDO rev. B (~ 5 Mbps)";
			case TelephonyManager.NETWORK_TYPE_HSPAP:
				return "HSPA+ (~ 10-20 Mbps)";
			case TelephonyManager.NETWORK_TYPE_IDEN:
				return "iDen (~25 kbps)";
			case TelephonyManager.NETWORK_TYPE_LTE:
				return "LTE (~ 10+ Mbps)";
			case TelephonyManager.NETWORK_TYPE_UNKNOWN:
				return "Unknown";
			default:
				return "UNKNOWN";
		}
	}
}
