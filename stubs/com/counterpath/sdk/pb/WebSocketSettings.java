// Stand-in for the maker's SDK (com.counterpath.sdk), not the SDK: web socket connection settings.
package com.counterpath.sdk.pb;

public class WebSocketSettings {
    private String webSocketURL = "";
    private boolean logJSONPayload;

    public String getWebSocketURL() { return webSocketURL; }
    public void setWebSocketURL(String url) { webSocketURL = url == null ? "" : url; }
    public boolean isLogJSONPayload() { return logJSONPayload; }
    public void setLogJSONPayload(boolean log) { logJSONPayload = log; }

    /** True when the URL names a ws:// or wss:// endpoint with a host. */
    public boolean hasValidUrl() {
        try {
            java.net.URI uri = new java.net.URI(webSocketURL.trim());
            String scheme = uri.getScheme();
            return ("ws".equalsIgnoreCase(scheme) || "wss".equalsIgnoreCase(scheme)) && uri.getHost() != null;
        } catch (java.net.URISyntaxException e) {
            return false;
        }
    }
}
