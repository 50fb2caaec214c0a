package com.lanvino.common.mdm

import com.lanvino.common.util.http.v2.CpcHttpConnection
import java.net.URL

/** Makes the connections for requests to the servers named in the settings. */
interface HttpClientFactory {
    fun newHttpConnection(url: URL): CpcHttpConnection
}
