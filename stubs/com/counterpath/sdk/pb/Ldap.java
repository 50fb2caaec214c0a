// Stand-in for the maker's SDK (com.counterpath.sdk), not the SDK: LDAP settings, states and events.
package com.counterpath.sdk.pb;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Ldap {
    private Ldap() {}

    public enum LdapState { Disconnected, Connecting, Connected }
    public enum LdapErrorType { NoError, LdapConnectionError, LdapSearchError, LdapNoResults }
    public enum LdapEncryption { None, Starttls, Ldaps }
    public enum LdapCertStrategy { Demand, Hard, Allow, Never }
    public enum LdapSearchScope { Base, OneLevel, SubTree, Children }

    public static class LdapClientSettings {
        private String userName = "", password = "", serverUrl = "";
        private LdapEncryption encryption = LdapEncryption.None;
        private LdapCertStrategy certStrategy = LdapCertStrategy.Hard;
        private int connectionTimeout;
        public String getUserName() { return userName; }
        public void setUserName(String v) { userName = v == null ? "" : v; }
        public String getPassword() { return password; }
        public void setPassword(String v) { password = v == null ? "" : v; }
        public String getServerUrl() { return serverUrl; }
        public void setServerUrl(String v) { serverUrl = v == null ? "" : v; }
        public LdapEncryption getEncryption() { return encryption; }
        public void setEncryption(LdapEncryption v) { encryption = v; }
        public LdapCertStrategy getCertStrategy() { return certStrategy; }
        public void setCertStrategy(LdapCertStrategy v) { certStrategy = v; }
        public int getConnectionTimeout() { return connectionTimeout; }
        public void setConnectionTimeout(int v) { connectionTimeout = v; }
    }

    /** Which directory attribute fills each contact field. */
    public static class LdapDataMap {
        private String displayName = "", firstName = "", lastName = "", mobilePhone = "", officePhone = "",
                email = "", workPhone = "", homePhone = "", softphone = "", department = "", jabber = "",
                jobTitle = "", city = "";
        public String getDisplayName() { return displayName; }
        public void setDisplayName(String v) { displayName = v; }
        public String getFirstName() { return firstName; }
        public void setFirstName(String v) { firstName = v; }
        public String getLastName() { return lastName; }
        public void setLastName(String v) { lastName = v; }
        public String getMobilePhone() { return mobilePhone; }
        public void setMobilePhone(String v) { mobilePhone = v; }
        public String getOfficePhone() { return officePhone; }
        public void setOfficePhone(String v) { officePhone = v; }
        public String getEmail() { return email; }
        public void setEmail(String v) { email = v; }
        public String getWorkPhone() { return workPhone; }
        public void setWorkPhone(String v) { workPhone = v; }
        public String getHomePhone() { return homePhone; }
        public void setHomePhone(String v) { homePhone = v; }
        public String getSoftphone() { return softphone; }
        public void setSoftphone(String v) { softphone = v; }
        public String getDepartment() { return department; }
        public void setDepartment(String v) { department = v; }
        public String getJabber() { return jabber; }
        public void setJabber(String v) { jabber = v; }
        public String getJobTitle() { return jobTitle; }
        public void setJobTitle(String v) { jobTitle = v; }
        public String getCity() { return city; }
        public void setCity(String v) { city = v; }
    }

    /** One directory entry as mapped through the LdapDataMap; missing values are empty. */
    public static class LdapDataEntry extends LdapDataMap {}

    public static class onLdapDataEvent {
        private final List<LdapDataEntry> dataEntry;
        public onLdapDataEvent(List<LdapDataEntry> entries) { dataEntry = Collections.unmodifiableList(new ArrayList<>(entries)); }
        public List<LdapDataEntry> getDataEntry() { return dataEntry; }
    }

    public static class onStateChangedEvent {
        private final LdapState ldapState;
        public onStateChangedEvent(LdapState state) { ldapState = state; }
        public LdapState getLdapState() { return ldapState; }
    }

    public static class onErrorEvent {
        private final LdapErrorType errorType;
        private final String errorText;
        public onErrorEvent(LdapErrorType type, String text) { errorType = type; errorText = text; }
        public LdapErrorType getErrorType() { return errorType; }
        public String getErrorText() { return errorText; }
    }
}
