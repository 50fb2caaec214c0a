package com.lanvino.common.mdm

import com.lanvino.common.util.http.v2.CpcHttpConnection
import java.net.URL

/** Makes the HTTP connections of the app (see [Factories.getHttpClientFactory]). */
interface HttpClientFactory {
    /** A new, not yet connected, request to [url]. */
    fun newHttpConnection(url: URL): CpcHttpConnection
}
