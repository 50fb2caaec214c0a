package com.lanvino.common.controller.settings.branding;

import com.lanvino.common.util.Utils;

/**
 * Defines video quality levels.
 */
public enum EVideoQualityLevel {
	// slow CPUs get a lower sdk value
	Automatic(false, "High", Utils.System.isSlowCPU() ? 2 : 3),

	/**
	 * Inactive levels need a non-null mapsTo, which mapToActive resolves by name.
	 */
	VeryLow(false, "Medium", 1),
	Low(false, "Medium", 2),
	Medium(true, null, 3),
	High(true, null, 4),
	VeryHigh(false, "High", 5),
	Maximum(false, "High", 6),
	Medium480p(false, "Medium", 7);

	private final boolean mActive;
	// name of level to which this level of quality should be mapped if it is not active
	private final String mMapsTo;
	private final int mSdkValue;

	 private EVideoQualityLevel(boolean active, String mapsTo, int sdkValue) 
	 {
		mActive = active;
		mMapsTo = mapsTo;
		mSdkValue = sdkValue;
	 }

	 /**
	  * Enum::valueOf replacement (case insensitive).
	  * 
	  * @param value
	  *            name of enum
	  * @return corresponding enum value
	  * @throws IllegalArgumentException
	  *             no match with value
	  */
	 public static EVideoQualityLevel valueOfIgnoreCase(final String value) {
		 // Null throws the same IllegalArgumentException as an unknown name, so callers catch one
		 // type.
		 if (value == null) {
			 throw new IllegalArgumentException();
		 }

		 for (EVideoQualityLevel e : values()) {
			 if (e.name().equalsIgnoreCase(value)) {
				 return e;
			 }
		 }

		 throw new IllegalArgumentException();
	 }

	 /**
	  * Whether this level is active.
	  */
	 public boolean isActive() {
		 return mActive;
	 }

	 /**
	  * Active value maps to itself, non-active maps to value defined by {@link #mMapsTo}.
	  */
	 public EVideoQualityLevel mapToActive() {
		 if (mActive) {
			 return this;
		 }
		 else {
			 // valueOf is case-sensitive, so an inactive level's mapsTo must spell an active name
			 // exactly; VeryHigh gives High, sdk value 4 rather than 5.
			 return valueOf(mMapsTo);
		 }
	 }

	 /**
	  * Gets integer value which is passed to sdk.
	  */
	 public int getSdkValue() {
		 return mSdkValue;
	 }
}
