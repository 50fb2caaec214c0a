/*
 * Holds the settings and live state of one VCCS conference: server and WebSocket endpoints, lobby
 * and bridge SIP addresses, credentials, PIN, host and recording flags, and per-session flags such
 * as called and unsubscribed. Instances are made only through the nested Builder, which collects
 * values, passes them to the private constructor, then sets handle and details, which the
 * constructor does not take. After that, setters change fields in place, and several return the
 * instance for chaining. The guest-access methods read app-wide settings and provisioning state
 * through BriaGraph.INSTANCE, and the display-name method also writes a setting.
 */
package com.lanvino.common.controller.collaboration.utils;

import android.net.Uri;

import com.lanvino.common.controller.provisioning.core.EProvisioningState;
import com.lanvino.common.controller.settings.ESetting;
import com.lanvino.common.modules.BriaGraph;
import com.lanvino.common.util.Preconditions;
import com.counterpath.sdk.pb.VccsConference;

public final class SimpleVccsConference {
	/**
	 * Starts true from the constructor, unlike the other flags, which default to false.
	 */
	private boolean mChime;
	private boolean mLockBridgeMute;
	
	private boolean mHostConferenceLock;
	/**
	 * Set to -1 by the constructor and stays so until setHostConferenceId is called.
	 */
	private long mHostConferenceId;
	private boolean mIsModerated;
	private boolean mLocalRecording;
	private boolean mPinRequired;
	
	private String mServerName;
	private String mWebSocketURL;
	private String mOriginalURL;
	private int mPortNumber;
	private String mGroupName;
	private String mSubscriptionCode;
	private String mBridgeSip;
	private String mLobbySip;
	private String mPin;
	private long mConferenceId;
	private String mUsername;
	private String mPassword;
	/**
	 * Kept as a long but read back through getHandle as an int.
	 */
	private long mHandle;
	private boolean mIsHost;
	private int mVideoLayout;
	private boolean mIsAutoRecording;
	private boolean mIsNetworkRecording;
	private boolean mHasDropBox;
	private boolean mCalled;
	private boolean mUnsubscribed;
	
	/**
	 * Not part of toString, so it has no effect on hashCode.
	 */
	private VccsConference.ConferenceDetails mDetails;

	public void setCalled(boolean isCalled) { mCalled = isCalled; }
	public boolean isCalled() { return mCalled; }
	
	public void setUnsubscribed(boolean unsubscribed) { mUnsubscribed = unsubscribed; }
	public boolean isUnsubscribed() { return mUnsubscribed; }
	
	public VccsConference.ConferenceDetails getDetails() { return mDetails; }
	public void setDetails(VccsConference.ConferenceDetails details) { mDetails = details; }
	
	public String getLobbySip() { return mLobbySip; }
	public SimpleVccsConference setLobbySip(String lobbySip) { 
		mLobbySip = lobbySip; 
		return this;
	}
	
	public String getGroupName() { return mGroupName; }
	public SimpleVccsConference setGroupName(String groupName) {
		mGroupName = groupName;
		return this;
	}
	public String getBridgeSip() { return mBridgeSip; }
	public SimpleVccsConference setBridgeSip(String bridgeSip) {
		mBridgeSip = bridgeSip;
		return this;
	}
	public String getServerName() { return mServerName; }
	public SimpleVccsConference setServerName(String serverName) {
		mServerName = serverName;
		return this;
	}
	public String getWebSocketURL() { return mWebSocketURL; }
	public SimpleVccsConference setWebSocketURL(String webSocketURL) {
		mWebSocketURL = webSocketURL;
		return this;
	}
	public String getOriginalURL() { return mOriginalURL; }
	public SimpleVccsConference setOriginalURL(String originalURL) {
		mOriginalURL = originalURL;
		return this;
	}
	/**
	 * Maps a null code to an empty string so callers never get null here, while toString still
	 * prints the raw field.
	 */
	public String getSubscriptionCode() { return mSubscriptionCode == null ? "" : mSubscriptionCode;}
	public SimpleVccsConference setSubscriptionCode(String subscriptionCode) {
		mSubscriptionCode = subscriptionCode;
		return this;
	}
	public String getPin() { return mPin; }
	public SimpleVccsConference setPin(String pin) {
		// Rejects null at this setter only; the Builder's setPin has no such check, though its PIN
		// starts as an empty string.
		Preconditions.checkNotNull(pin, "PIN must never be null");
		mPin = pin;
		return this;
	}
	public int getPortNumber() { return mPortNumber; }
	public SimpleVccsConference setPortNumber(int portNumber) {
		mPortNumber = portNumber;
		return this;
	}
	public long getId() { return mConferenceId; }
	public SimpleVccsConference setId(long conferenceId) {
		mConferenceId = conferenceId;
		return this;
	}
	/**
	 * Narrows the stored long to int, so only values within int range come back unchanged.
	 */
	public int getHandle() { return (int)mHandle; }
	public SimpleVccsConference setHandle(long handle) {
		mHandle = handle;
		return this;
	}
	public String getUsername() { return mUsername; }
	public SimpleVccsConference setUsername(String username) {
		mUsername = username;
		return this;
	}
	public String getPassword() { return mPassword; }
	public SimpleVccsConference setPassword(String password) {
		mPassword = password;
		return this;
	}
	
	private boolean mMuteAllParticipant;  
	public boolean isMuteAllParticipant() { return mMuteAllParticipant; } 
	public void setMuteAllParticipant(boolean muted) { mMuteAllParticipant = muted; }
	
	public boolean isLockBridgeMute() { return mLockBridgeMute; }
	public void setLockBridgeMute(final boolean isLockBridgeMute) { mLockBridgeMute = isLockBridgeMute; }
	
	public boolean isConferenceLock() { return mHostConferenceLock; }
	public void setConferenceLock(final boolean isLock) { mHostConferenceLock = isLock; }
	
	public boolean isChime() { return mChime; }
	public void setChime(boolean isChime) {	mChime = isChime; }
	
	public boolean isHost() { return mIsHost; }
	public void setHost(boolean isHost) { mIsHost = isHost; }
	
	public void setHasDropBox(boolean isDropBox) { mHasDropBox = isDropBox; }
	public boolean hasDropBox() { return mHasDropBox; }
	
	public void setIsAutoRecording(boolean isAutoRecording) { mIsAutoRecording = isAutoRecording; }
	public boolean isAutoRecording() { return mIsAutoRecording; }
	
	public boolean isNetworkRecording() { return mIsNetworkRecording; }
	public void setIsNetworkRecording(boolean isNetworkRecording) { mIsNetworkRecording = isNetworkRecording; }
	
	public int getVideoLayout() { return mVideoLayout; }
	public void setVideoLayout(int videoLayout) { mVideoLayout = videoLayout; }
	
	public void setIsModerated(boolean isModerated) { mIsModerated = isModerated; }
	public boolean getIsModerated() { return mIsModerated; }
	
	private boolean mHostInConference;  
	public void setHostInConference(boolean call) { mHostInConference = call; }
	public boolean getHostInConference() { return mHostInConference; }
	
	public boolean getLocalRecording() { return mLocalRecording; }
	public void setLocalRecording(boolean mLocalRecording) { this.mLocalRecording = mLocalRecording; }
	
	public boolean getPinRequired() { return mPinRequired; }
	public void setPinRequired(boolean f) { mPinRequired = f; }
	
    /**
     * Gives true only when all four checks pass, in this order: the guest-access feature setting
     * is on, a guest access key is stored, provisioning is not in the LoggedIn state, and this
     * conference has a non-empty original URL. Any failed check returns false at once, so later
     * settings and state are not read.
     */
    public boolean isGuestAccess() {
        if (BriaGraph.INSTANCE.getSettings().getBool(ESetting.FeatureCollabGuestAccess) == false)
            return false;

        // check if a guest access key is available
        String token = BriaGraph.INSTANCE.getSettings().getStr(ESetting.LtsGuestAccessKey);
        if (token == null || token.isEmpty())
            return false;

        // guest access only applies while the lts is not logged in
        if (BriaGraph.INSTANCE.getProvisioning().getLoginState() == EProvisioningState.LoggedIn)
            return false;

        // check if conference has an original url
        String url = mOriginalURL;
        return url != null && !url.isEmpty();
    }
    
    /**
     * Returns null whenever isGuestAccess is false. Otherwise it gives the stored last guest
     * display name, after first refreshing that setting from the URL when it carries one.
     */
    public String getGuestAccessDisplayName()
    {
        if (isGuestAccess()) {
            // Reads the displayname query parameter of the original URL; isGuestAccess has already
            // made sure that URL is non-null and non-empty.
            String displayname = Uri.parse(mOriginalURL).getQueryParameter("displayname");
            // Only a non-empty name overwrites the stored one. With a query of displayname=Guest
            // the setting becomes Guest and Guest is returned; with no such parameter the name
            // saved by an earlier call is returned, or whatever the setting holds.
            if (displayname != null && !displayname.isEmpty())
                BriaGraph.INSTANCE.getSettings().set(ESetting.LastCollabGuestDisplayName, displayname);

            // Reads the setting back rather than returning the parsed value, so both branches
            // above end up with the same source.
            return BriaGraph.INSTANCE.getSettings().getStr(ESetting.LastCollabGuestDisplayName);
        }

        return null;
    }
	
	@Override
	public String toString() {
		// Prints the handle first, then the listed fields. Password, details and most boolean
		// flags are left out.
		return String.format(
				"VCCS Conference [%s | Lobby SIP: %s, Group: %s, Bridge SIP: %s, Server: %s, " +
				"WebSocket: %s, Subscription Code: %s, Pin: %s, " +
				"Port: %s, Conference ID: %s, Username: %s, IsHost: %s]",
				mHandle,mLobbySip, mGroupName, mBridgeSip, mServerName,
				mWebSocketURL, mSubscriptionCode, mPin, 
				mPortNumber, mConferenceId, mUsername, mIsHost);
	}
	
	@Override
	public int hashCode() {
		// Derived from the toString text, so any change to a printed field, such as the handle,
		// PIN or lobby SIP, changes the hash, while unprinted fields do not.
		return toString().hashCode();
	}

	/**
	 * Private, so the Builder is the only way to create an instance; handle and details are not
	 * parameters and are set by build afterward.
	 */
	private SimpleVccsConference(String webSocketURL, String originalURL, String serverName, int portNumber,
			String groupName, String substrionCode, String bridgeSip,
			String lobbySip, long conferenceId, String pin,
			String username, String password, boolean isHost, int videoLayout, boolean hasDropBox, boolean isAutoRecording, boolean isNetworkRecording) {
		
		// Chime is on by default for every new conference.
		mChime=true;
		// Marks the host conference id as not yet assigned.
		mHostConferenceId = -1;
		
		mWebSocketURL = webSocketURL;
		mOriginalURL = originalURL;
		mServerName = serverName;
		mPortNumber = portNumber;
		mGroupName = groupName;
		mSubscriptionCode = substrionCode;
		mBridgeSip = bridgeSip;
		mLobbySip = lobbySip;
		mConferenceId = conferenceId;
		mPin = pin;
		mUsername = username;
		mPassword = password;
		mIsHost = isHost;
		mVideoLayout = videoLayout;
		mHasDropBox = hasDropBox;
		mIsAutoRecording = isAutoRecording;
		mIsNetworkRecording = isNetworkRecording;
	}
	
	public static Builder builder() {
		return new Builder();
	}

	/**
	 * Collects fields through chained setters; nothing is checked until build, and build can be
	 * called with any subset of values set, leaving the rest at Java defaults.
	 */
	public static final class Builder {
		private String mWebSocketURL;
		private String mOriginalURL;
		private String mServerName;
		private int mPortNumber;
		private String mGroupName;
		private String mSubscriptionCode;
		private String mBridgeSip;
		private String mLobbySip;
		/**
		 * Starts empty rather than null, so a conference built without setPin still holds a
		 * non-null PIN.
		 */
		private String mPin = "";
		private long mConferenceId;
		/**
		 * Kept apart from the constructor arguments and applied in build through the instance
		 * setter.
		 */
		private long mHandle;
		private String mUsername;
		private String mPassword;
		private boolean mIsHost;
		private int mVideoLayout;
		private boolean mHasDropBox;
		private boolean mIsAutoRecording;
		private boolean mIsNetworkRecording;
		private VccsConference.ConferenceDetails mDetails;
		
		private Builder() {}
		
		public Builder setDetails(VccsConference.ConferenceDetails details) {
			mDetails = details;
			return this;
		}
		
		public Builder setWebSocketURL(String webSocketURL) {
			mWebSocketURL = webSocketURL;
			return this;
		}
		public Builder setOriginalURL(String originalURL) {
			mOriginalURL = originalURL;
			return this;
		}

		public Builder setServerName(String serverName) {
			mServerName = serverName;
			return this;
		}

		public Builder setPortNumber(int portNumber) {
			mPortNumber = portNumber;
			return this;
		}

		public Builder setGroupName(String groupName) {
			mGroupName = groupName;
			return this;
		}

		public Builder setSubscriptionCode(String substrionCode) {
			mSubscriptionCode = substrionCode;
			return this;
		}

		public Builder setBridgeSip(String bridgeSip) {
			mBridgeSip = bridgeSip;
			return this;
		}

		public Builder setLobbySip(String lobbySip) {
			mLobbySip = lobbySip;
			return this;
		}

		public Builder setId(long conferenceId) {
			mConferenceId = conferenceId;
			return this;
		}
		
		public Builder setHandle(long handle) {
			mHandle = handle;
			return this;
		}
		
		/**
		 * Unlike the instance setter, this accepts null and passes it through to the constructor
		 * unchecked.
		 */
		public Builder setPin(String pin) {
			mPin = pin;
			return this;
		}
		
		public Builder setUsername(String username) {
			mUsername = username;
			return this;
		}
		public Builder setPassword(String password) {
			mPassword = password;
			return this;
		}
		
		/**
		 * Takes no argument: it can only turn the host flag on, so a builder that never calls it
		 * yields a non-host conference.
		 */
		public Builder setIsHost() {
			mIsHost = true;
			return this;
		}
		
		public Builder setHasDropBox(boolean hasDropBox) {
			mHasDropBox = hasDropBox;
			return this;
		}
		
		public Builder setIsAutoRecording(boolean isAutoRecording) {
			mIsAutoRecording = isAutoRecording;
			return this;
		}
		
		public Builder setIsNetworkRecording(boolean isNetworkRecording) {
			mIsNetworkRecording = isNetworkRecording;
			return this;
		}
		
		public Builder setVideoLayout(int videoLayout) {
			mVideoLayout = videoLayout;
			return this;
		}
		
		/**
		 * Each call makes a new, separate instance from the builder's current values, so one
		 * builder can produce several conferences.
		 */
		public SimpleVccsConference build(){
			final SimpleVccsConference result = new SimpleVccsConference(mWebSocketURL, mOriginalURL,
					mServerName, mPortNumber, mGroupName, mSubscriptionCode,  
					mBridgeSip, mLobbySip, mConferenceId, mPin,
					mUsername, mPassword, mIsHost, mVideoLayout, mHasDropBox, 
					mIsAutoRecording, mIsNetworkRecording);
			
			// add handle and details
			result.setHandle(mHandle);
			// Stores the same details reference given to the builder.
			result.setDetails(mDetails);
			return result;
		}
	}
	
	/**
	 * Overwrites the -1 set by the constructor.
	 */
	public void setHostConferenceId(long id) { mHostConferenceId = id; } 
	/**
	 * Narrows the stored long to int; the unassigned value -1 comes back as -1.
	 */
	public int getHostConferenceId() { return (int)mHostConferenceId; }
}
