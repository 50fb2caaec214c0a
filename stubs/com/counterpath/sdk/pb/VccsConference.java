// Stand-in for the maker's SDK (com.counterpath.sdk), not the SDK: conference (VCCS) data.
package com.counterpath.sdk.pb;

public final class VccsConference {
    private VccsConference() {}

    public enum VideoLayout { Grid, Focus, Strip }

    public static class ConferenceDetails {
        private long id;
        private String title = "";
        private boolean hosted, socketModerator, muteLocked, locked, chime;
        private int noModeratorOverrunMinutes, socketParticipantNumber;
        public long getId() { return id; }
        public void setId(long v) { id = v; }
        public String getTitle() { return title; }
        public void setTitle(String v) { title = v == null ? "" : v; }
        public boolean getHosted() { return hosted; }
        public void setHosted(boolean v) { hosted = v; }
        public boolean getSocketModerator() { return socketModerator; }
        public void setSocketModerator(boolean v) { socketModerator = v; }
        /** A moderator locked the network mute of the participants. */
        public boolean getMuteLocked() { return muteLocked; }
        public void setMuteLocked(boolean v) { muteLocked = v; }
        /** A moderator closed the conference to new joiners. */
        public boolean getLocked() { return locked; }
        public void setLocked(boolean v) { locked = v; }
        /** Joins and leaves are announced with a chime. */
        public boolean getChime() { return chime; }
        public void setChime(boolean v) { chime = v; }
        public int getNoModeratorOverrunMinutes() { return noModeratorOverrunMinutes; }
        public void setNoModeratorOverrunMinutes(int v) { noModeratorOverrunMinutes = v; }
        public int getSocketParticipantNumber() { return socketParticipantNumber; }
        public void setSocketParticipantNumber(int v) { socketParticipantNumber = v; }
    }

    public static class ParticipantStatus {
        private int participantNumber, capabilites, participantType, callStatus;
        private String displayName = "", sipUsername = "", xmppUsername = "";
        private boolean moderator, muted, recording, hasVideoFloor;
        private long startTime, endTime;
        public int getParticipantNumber() { return participantNumber; }
        public void setParticipantNumber(int v) { participantNumber = v; }
        public String getDisplayName() { return displayName; }
        public void setDisplayName(String v) { displayName = v == null ? "" : v; }
        public String getSipUsername() { return sipUsername; }
        public void setSipUsername(String v) { sipUsername = v == null ? "" : v; }
        public String getXmppUsername() { return xmppUsername; }
        public void setXmppUsername(String v) { xmppUsername = v == null ? "" : v; }
        public int getCapabilites() { return capabilites; }
        public void setCapabilites(int v) { capabilites = v; }
        public int geParticipantType() { return participantType; }
        public void setParticipantType(int v) { participantType = v; }
        public boolean isModerator() { return moderator; }
        public void setModerator(boolean v) { moderator = v; }
        public boolean isMuted() { return muted; }
        public void setMuted(boolean v) { muted = v; }
        public boolean isRecording() { return recording; }
        public void setRecording(boolean v) { recording = v; }
        public long getStartTime() { return startTime; }
        public void setStartTime(long v) { startTime = v; }
        public long getEndTime() { return endTime; }
        public void setEndTime(long v) { endTime = v; }
        public boolean getHasVideoFloor() { return hasVideoFloor; }
        public void setHasVideoFloor(boolean v) { hasVideoFloor = v; }
        /** 0 while the participant is in the call. */
        public int getCallStatus() { return callStatus; }
        public void setCallStatus(int v) { callStatus = v; }
    }

    public static class OnVoiceActivityChanged {
        private final int vccsConferenceParticipantHandle, energyLevel;
        private final boolean talking, audioFloor;
        public OnVoiceActivityChanged(int participantHandle, boolean talking, boolean audioFloor, int energyLevel) {
            vccsConferenceParticipantHandle = participantHandle; this.talking = talking; this.audioFloor = audioFloor; this.energyLevel = energyLevel;
        }
        public int getVccsConferenceParticipantHandle() { return vccsConferenceParticipantHandle; }
        public boolean isTalking() { return talking; }
        public boolean hasAudioFloor() { return audioFloor; }
        public int getEnergyLevel() { return energyLevel; }
    }

    /** How others join a conference: its link and a text to send them. */
    public static class ConferenceInviteEvent {
        private final String joinUrl, textInvite;
        public ConferenceInviteEvent(String joinUrl, String textInvite) { this.joinUrl = joinUrl; this.textInvite = textInvite; }
        public String getJoinUrl() { return joinUrl; }
        public String getTextInvite() { return textInvite; }
    }

    /** A conference's settings; a request sets the fields named by its FLAG_ bits. */
    public static class ConferenceConfiguration {
        public static final int FLAG_TITLE = 1, FLAG_LOCKED = 2, FLAG_MUTE_LOCKED = 4, FLAG_NO_MODERATOR_OVERRUN = 8, FLAG_CHIME = 16;
        private String title = "";
        private boolean locked, muteLocked, chime;
        private int noModeratorOverrunMinutes;
        public String getTitle() { return title; }
        public void setTitle(String v) { title = v == null ? "" : v; }
        public boolean getLocked() { return locked; }
        public void setLocked(boolean v) { locked = v; }
        public boolean getMuteLocked() { return muteLocked; }
        public void setMuteLocked(boolean v) { muteLocked = v; }
        public boolean getChime() { return chime; }
        public void setChime(boolean v) { chime = v; }
        public int getNoModeratorOverrunMinutes() { return noModeratorOverrunMinutes; }
        public void setNoModeratorOverrunMinutes(int v) { noModeratorOverrunMinutes = v; }
    }

    public static class XMPPAccountInfoEvent {
        private final String displayName, userName, password, domain, proxy, chatRoomJid;
        private final int port;
        public XMPPAccountInfoEvent(String displayName, String userName, String password, String domain, String proxy, int port, String chatRoomJid) {
            this.displayName = displayName; this.userName = userName; this.password = password; this.domain = domain;
            this.proxy = proxy; this.port = port; this.chatRoomJid = chatRoomJid;
        }
        public String getDisplayName() { return displayName; }
        public String getUserName() { return userName; }
        public String getPassword() { return password; }
        public String getDomain() { return domain; }
        public String getProxy() { return proxy; }
        public int getPort() { return port; }
        public String getChatRoomJid() { return chatRoomJid; }
    }
}
