// Stand-in for the LDAP directory server the app searches (ESetting LdapServer), which cannot be
// had here: the in-memory directory server of com.unboundid:unboundid-ldapsdk, on this machine's
// loopback, with the people it is given.
package standin.servers

import com.unboundid.ldap.listener.InMemoryDirectoryServer
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig
import com.unboundid.ldap.listener.InMemoryListenerConfig
import java.net.InetAddress

/**
 * A directory under [baseDn] (ESetting LdapRootDN) with the standard schema, in which [bindDn]
 * (ESetting LdapUserName) binds with [password] (ESetting LdapPassword) and any other name or
 * password is refused; it answers searches from the people it keeps (inetOrgPerson entries).
 */
class LdapServerStandIn(val bindDn: String = "cn=reader,dc=standin,dc=test", val password: String = "reader-secret") {
    val baseDn = "dc=standin,dc=test"
    private val server = InMemoryDirectoryServer(InMemoryDirectoryServerConfig(baseDn).apply {
        addAdditionalBindCredentials(bindDn, password)
        setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("loopback", InetAddress.getByName("127.0.0.1"), 0, null))
    }).apply {
        add("dn: $baseDn", "objectClass: domain", "dc: standin")
        startListening()
    }

    /** The server URL (ESetting LdapServer). */
    val url = "ldap://127.0.0.1:${server.listenPort}"

    /** Keeps a person, named [first] [last], with a work and a mobile number and a mail address. */
    fun keep(first: String, last: String, work: String, mobile: String, mail: String) {
        server.add("dn: uid=${mail.substringBefore('@')},$baseDn", "objectClass: inetOrgPerson", "uid: ${mail.substringBefore('@')}",
            "cn: $first $last", "displayName: $first $last", "givenName: $first", "sn: $last",
            "telephoneNumber: $work", "mobile: $mobile", "mail: $mail")
    }

    fun stop() = server.shutDown(true)
}
