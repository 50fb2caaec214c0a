/*
 * Lists int constants for the app's permission and related requests; the existing note asks that
 * each value be unique. Values fall into groups: 100 to 146 and 150 to 151 under the
 * CP_PERMISSION_ prefix, 210 and 211 for contact photo from gallery or camera, 301 to 303 for
 * push-to-talk audio recording, and 999 for CP_PERMISSION_UNKNOWN_CODE. No two constants share a
 * value, and a new code should keep it that way.
 */
package com.lanvino.common.permission;

/**
 * Codes for requested permissions
 * Code needs to be unique across app to avoid
 * having duplicate permissionRequest codes
 */
public class PermissionRequestCode {
    /**
     * First code of the CP_PERMISSION_ run, which counts up by one through 146.
     */
    public static final int CP_PERMISSION_ASK_MULTIPLE = 100;
    public static final int CP_PERMISSION_READ_PHONE_STATE = 101;
    public static final int CP_PERMISSION_READ_CONTACTS_CONTACTS_TAB = 102;
    public static final int CP_PERMISSION_INIT_CONTACTS = 103;
    public static final int CP_PERMISSION_CAMERA = 104;
    public static final int CP_PERMISSION_LOAD_CONTACTS = 105;
    public static final int CP_PERMISSION_CALL_PHONE = 106;
    public static final int CP_PERMISSION_CALL_NATIVE = 107;
    public static final int CP_PERMISSION_RECORD_AUDIO_FROM_OTHER = 108;
    public static final int CP_PERMISSION_RECORD_AUDIO_CALL_COMMAND = 109;
    public static final int CP_PERMISSION_RECORD_WRITE_EXTERNAL_STORAGE = 110;
    public static final int CP_PERMISSION_WRITE_CONTACTS_FROM_CALLLOG_LIST = 111;
    public static final int CP_PERMISSION_CALL_CONTACT = 112;
    public static final int CP_PERMISSION_CALL_MICROPHONE = 113;
    public static final int CP_PERMISSION_ADD_CONTACT_FROM_CALLLOG_LIST = 114;
    public static final int CP_PERMISSION_UPDATE_CONTACT_FROM_CALLLOG_LIST = 115;
    public static final int CP_PERMISSION_VIEW_CONTACT_FROM_CALLLOG_LIST = 116;
    public static final int CP_PERMISSION_ADD_SIP_BUDDY = 117;
    public static final int CP_PERMISSION_MICROPHONE_PRESS = 118;
    public static final int CP_PERMISSION_REQ_MIC = 119;
    public static final int CP_PERMISSION_OUT_MIC = 120;
    public static final int CP_PERMISSION_WRITE_CONTACTS_LDAP = 121;
    public static final int CP_PERMISSION_RECORD_AUDIO = 122;
    public static final int CP_PERMISSION_MIGRATE_CALL_RECORDING = 123;
    public static final int CP_PERMISSION_READ_EXTERNAL_RINGTONE = 124;
    public static final int CP_PERMISSION_WRITE_CONTACTS_BUDDIES = 125; // Buddy Tab
    /**
     * Declared out of numeric order: 127 comes before 126 on the next line. Scanning only the last
     * declared value therefore understates which codes are taken, so check the whole list before
     * adding one.
     */
    public static final int CP_PERMISSION_ACCESS_FINE_LOCATION = 127; // Location
    /**
     * Fills the 126 slot skipped above.
     */
    public static final int CP_PERMISSION_READ_EXTERNAL_RINGTONE2 = 126;
    public static final int CP_PERMISSION_WRITE_CONTACTS_EDIT_SCREEN = 128;
    public static final int CP_PERMISSION_READ_CONTACTS_EDIT_SCREEN = 129;
    public static final int CP_PERMISSION_READ_EXTERNAL_STORAGE = 130;
    public static final int CP_PERMISSION_WRITE_EXTERNAL_STORAGE = 131;
    public static final int CP_PERMISSION_WRITE_EXTERNAL_STORAGE_CONV_SCREEN_INCOMING_FILE = 132;
    public static final int CP_PERMISSION_UPDATE_CONTACT_FROM_CONVERSATIONS_LIST = 133;
    public static final int CP_PERMISSION_UPDATE_CONTACT_FROM_CONVERSATION_DISPLAY = 134;
    public static final int CP_PERMISSION_UPDATE_CONTACT_FROM_CALLLOG_DISPLAY = 135;
    public static final int CP_PERMISSION_ADD_CONTACT_FROM_CONVERSATION_DISPLAY = 136;
    public static final int CP_PERMISSION_ADD_CONTACT_FROM_CALLLOG_DISPLAY = 137;
    public static final int CP_PERMISSION_VIEW_CONTACT_FROM_CALLLOG_DISPLAY = 138;
    public static final int CP_PERMISSION_VIEW_CONTACT_FROM_CONVERSATIONS_LIST = 139;
    public static final int CP_PERMISSION_ADD_CONTACT_FROM_CONVERSATIONS_LIST = 140;
    public static final int CP_PERMISSION_WRITE_CONTACTS_FROM_BW_CONTACT_DISPLAY = 141;
    public static final int CP_PERMISSION_DELETE_CONTACT_FROM_CONTACT_DISPLAY = 142;
    public static final int CP_PERMISSION_DELETE_DIALOG_FROM_CONTACT_TAB = 143;
    public static final int CP_PERMISSION_ADD_PERSON_FROM_CONTACT_TAB = 144;
    public static final int CP_PERMISSION_ADD_SIP_BUDDY_FROM_CONTACT_LIST_SCREEN = 145;
    /**
     * 146 ends the unbroken run; 147 to 149 are not used, and the favorites codes resume at 150.
     */
    public static final int CP_PERMISSION_MANAGE_OWN_CALLS = 146;
    public static final int CP_PERMISSION_READ_CONTACTS_FAVORITES_LIST = 150;
    public static final int CP_PERMISSION_READ_CONTACTS_FAVORITES_LIST_ADD_A_FAVORITE = 151;
    /**
     * Photo codes drop the CP_PERMISSION_ prefix and sit in their own 210s group, apart from both
     * permission runs.
     */
    public static final int GET_CONTACT_PHOTO_GALLERY = 210;
    public static final int GET_CONTACT_PHOTO_CAMERA = 211;

    /**
     * 999 sits well above every other group, so new codes can grow in any group without reaching
     * it.
     */
    public static final int CP_PERMISSION_UNKNOWN_CODE = 999;

    /**
     * Push-to-talk audio codes form the 300s group, one per screen: contact list 301, push-to-talk
     * activity 302, buddy tab 303.
     */
    public static final int CONTACT_LIST_PTT_RECORD_AUDIO = 301;
    public static final int PTT_ACTIVITY_RECORD_AUDIO = 302;
    public static final int BUDY_TAB_PTT_RECORD_AUDIO = 303;

}
