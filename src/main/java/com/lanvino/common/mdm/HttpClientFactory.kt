package com.lanvino.common.mdm

import com.lanvino.common.util.http.v2.CpcHttpConnection
import java.net.URL

/**
 * HTTP connections as the build's network stack gives them: on an MDM build they would go through
 * the managed tunnel; here they are the app's own CpcHttpConnection.
 */
interface HttpClientFactory {
    fun newHttpConnection(url: URL): CpcHttpConnection
}
