package com.lanvino.common.util

import java.io.Serializable

class GlobalConstants {
    /**
     * The source a contact comes from, which is also the contact tab it is listed in. Passed in
     * bundles under "CONTACT_TYPE", hence serializable.
     */
    enum class EContactsFilterType : Serializable {
        CONTACTS,
        BUDDIES,
        FAVORITES,
        LDAP,
        BROADWORKS,
        DIRECTORY,
        FRIENDS,
        TEAM,
        PTT,
        UNKNOWN
    }
}
