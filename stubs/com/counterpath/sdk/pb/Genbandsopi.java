// Stand-in for the maker's SDK (com.counterpath.sdk), not the SDK: address book (SOPI) data and events.
package com.counterpath.sdk.pb;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Genbandsopi {
    private Genbandsopi() {}

    public static class GenbandSopiClientSettings {
        private String username = "", password = "", userAgent = "", serverUrl = "";
        private boolean ignoreCertValidation;
        public String getUsername() { return username; }
        public void setUsername(String v) { username = v == null ? "" : v; }
        public String getPassword() { return password; }
        public void setPassword(String v) { password = v == null ? "" : v; }
        public String getUserAgent() { return userAgent; }
        public void setUserAgent(String v) { userAgent = v == null ? "" : v; }
        public String getServerUrl() { return serverUrl; }
        public void setServerUrl(String v) { serverUrl = v == null ? "" : v; }
        public void ignoreCertValidation(boolean ignore) { ignoreCertValidation = ignore; }
        public boolean isIgnoreCertValidation() { return ignoreCertValidation; }
    }

    public static class AddressBookEntry {
        private String nickName = "", firstName = "", lastName = "", primaryContact = "", email = "", home = "",
                business = "", mobile = "", pager = "", fax = "", photoURL = "", group = "";
        private boolean buddy;
        public AddressBookEntry() {}
        /** A copy, so that what the server keeps does not change with the caller's object. */
        public AddressBookEntry(AddressBookEntry o) {
            nickName = o.nickName; firstName = o.firstName; lastName = o.lastName; primaryContact = o.primaryContact;
            email = o.email; home = o.home; business = o.business; mobile = o.mobile; pager = o.pager; fax = o.fax;
            photoURL = o.photoURL; group = o.group; buddy = o.buddy;
        }
        public String getNickName() { return nickName; }
        public void setNickName(String v) { nickName = v == null ? "" : v; }
        public String getFirstName() { return firstName; }
        public void setFirstName(String v) { firstName = v == null ? "" : v; }
        public String getLastName() { return lastName; }
        public void setLastName(String v) { lastName = v == null ? "" : v; }
        public String getPrimaryContact() { return primaryContact; }
        public void setPrimaryContact(String v) { primaryContact = v == null ? "" : v; }
        public String getEmail() { return email; }
        public void setEmail(String v) { email = v == null ? "" : v; }
        public String getHome() { return home; }
        public void setHome(String v) { home = v == null ? "" : v; }
        public String getBusiness() { return business; }
        public void setBusiness(String v) { business = v == null ? "" : v; }
        public String getMobile() { return mobile; }
        public void setMobile(String v) { mobile = v == null ? "" : v; }
        public String getPager() { return pager; }
        public void setPager(String v) { pager = v == null ? "" : v; }
        public String getFax() { return fax; }
        public void setFax(String v) { fax = v == null ? "" : v; }
        public String getPhotoURL() { return photoURL; }
        public void setPhotoURL(String v) { photoURL = v == null ? "" : v; }
        public String getGroup() { return group; }
        public void setGroup(String v) { group = v == null ? "" : v; }
        public boolean getBuddy() { return buddy; }
        public void setBuddy(boolean v) { buddy = v; }
    }

    public static final class GenbandSopiEvents {
        private GenbandSopiEvents() {}

        public static class AddressBookUpdatedEvent {
            private final List<AddressBookEntry> addressEntries;
            public AddressBookUpdatedEvent(List<AddressBookEntry> entries) { addressEntries = Collections.unmodifiableList(new ArrayList<>(entries)); }
            public List<AddressBookEntry> getAddressEntriesList() { return addressEntries; }
        }

        public static class SearchGlobalAddressBookResultEvent {
            private final String query;
            private final List<AddressBookEntry> entries;
            public SearchGlobalAddressBookResultEvent(String query, List<AddressBookEntry> entries) {
                this.query = query; this.entries = Collections.unmodifiableList(new ArrayList<>(entries));
            }
            public String getQuery() { return query; }
            public List<AddressBookEntry> getAddressBookEntryList() { return entries; }
        }

        public static class PersonalAddressBookUpdated {
            private final int clientHandle;
            private final AddressBookUpdatedEvent addressBookUpdatedEvent;
            public PersonalAddressBookUpdated(int clientHandle, AddressBookUpdatedEvent e) { this.clientHandle = clientHandle; addressBookUpdatedEvent = e; }
            public int getClientHandle() { return clientHandle; }
            public AddressBookUpdatedEvent getAddressBookUpdatedEvent() { return addressBookUpdatedEvent; }
        }

        public static class GlobalAddressBookSearchResult {
            private final int clientHandle;
            private final SearchGlobalAddressBookResultEvent result;
            public GlobalAddressBookSearchResult(int clientHandle, SearchGlobalAddressBookResultEvent r) { this.clientHandle = clientHandle; result = r; }
            public int getClientHandle() { return clientHandle; }
            public SearchGlobalAddressBookResultEvent getSearchGlobalAddressBookResultEvent() { return result; }
        }

        /** The users list events carry the address strings the server returned. */
        public static class UsersEvent {
            private final int clientHandle;
            private final List<String> users;
            public UsersEvent(int clientHandle, List<String> users) { this.clientHandle = clientHandle; this.users = Collections.unmodifiableList(new ArrayList<>(users)); }
            public int getClientHandle() { return clientHandle; }
            public List<String> getUsersList() { return users; }
        }
        public static class GetAuthorizedUsers extends UsersEvent { public GetAuthorizedUsers(int h, List<String> u) { super(h, u); } }
        public static class GetBannedUsers extends UsersEvent { public GetBannedUsers(int h, List<String> u) { super(h, u); } }
        public static class GetPoliteBlockedUsers extends UsersEvent { public GetPoliteBlockedUsers(int h, List<String> u) { super(h, u); } }
        public static class PersonalAddressBookGroupsUpdated {
            private final int clientHandle;
            private final List<String> groups;
            public PersonalAddressBookGroupsUpdated(int clientHandle, List<String> groups) { this.clientHandle = clientHandle; this.groups = Collections.unmodifiableList(new ArrayList<>(groups)); }
            public int getClientHandle() { return clientHandle; }
            public List<String> getGroupsList() { return groups; }
        }

        public static class onErrorEvent {
            private final int clientHandle;
            private final String errorText;
            public onErrorEvent(int clientHandle, String text) { this.clientHandle = clientHandle; errorText = text; }
            public int getClientHandle() { return clientHandle; }
            public String getErrorText() { return errorText; }
        }
    }
}
