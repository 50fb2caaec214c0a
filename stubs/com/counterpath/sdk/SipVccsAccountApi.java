// Stand-in for the maker's SDK (com.counterpath.sdk), not the SDK: conference (VCCS) links.
package com.counterpath.sdk;

public class SipVccsAccountApi {
    public static SipVccsAccountApi get(SipPhone phone) {
        return phone == null ? null : phone.api(SipVccsAccountApi.class, SipVccsAccountApi::new);
    }

    /** What a conference link names: the server, its web socket and the conference code. */
    public static class CrackVCCSURLResult {
        private final boolean valid;
        private final String serverUrl, webSocketUrl, conferenceCode;
        public CrackVCCSURLResult(boolean valid, String serverUrl, String webSocketUrl, String conferenceCode) {
            this.valid = valid; this.serverUrl = serverUrl; this.webSocketUrl = webSocketUrl; this.conferenceCode = conferenceCode;
        }
        public boolean isValid() { return valid; }
        public String getServerUrl() { return serverUrl; }
        public String getWebSocketUrl() { return webSocketUrl; }
        public String getConferenceCode() { return conferenceCode; }
    }

    /** "https://host/some/CODE" gives server https://host, socket wss://host and code CODE. */
    public CrackVCCSURLResult crackVCCSURL(String link) {
        try {
            java.net.URI uri = new java.net.URI(link == null ? "" : link.trim());
            String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(java.util.Locale.ROOT);
            String path = uri.getPath() == null ? "" : uri.getPath();
            while (path.endsWith("/")) path = path.substring(0, path.length() - 1);
            String code = path.substring(path.lastIndexOf('/') + 1);
            boolean web = scheme.equals("https") || scheme.equals("http");
            if (!web || uri.getHost() == null || code.isEmpty()) return new CrackVCCSURLResult(false, "", "", "");
            String hostPort = uri.getHost() + (uri.getPort() > 0 ? ":" + uri.getPort() : "");
            return new CrackVCCSURLResult(true, scheme + "://" + hostPort, (scheme.equals("https") ? "wss://" : "ws://") + hostPort, code);
        } catch (java.net.URISyntaxException e) {
            return new CrackVCCSURLResult(false, "", "", "");
        }
    }
}
