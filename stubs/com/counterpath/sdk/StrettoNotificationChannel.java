// Stand-in for the maker's SDK (com.counterpath.sdk), not the SDK: one notification channel.
package com.counterpath.sdk;

import com.counterpath.sdk.pb.NotificationService;
import com.counterpath.sdk.pb.NotificationService.ChannelSettings;
import com.counterpath.sdk.pb.NotificationService.NotificationHandlerEvents;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.URI;

/**
 * Connect() needs settings with a ws:// or wss:// URL and a user name, otherwise it reports an
 * error and Disconnected. It opens a web socket to that URL (Connecting, then Connected once open)
 * and sends one JSON "register" text with the user, group, password, push token, licence key and
 * build/device details. Each JSON text the server sends, {"eventType", "eventData", "eventDate"},
 * is reported as a notification; any other text as an error. A closed socket is Disconnected.
 */
public class StrettoNotificationChannel {
    private final int handle = SipPhone.nextHandle();
    private final StrettoNotificationServiceApi api;
    private ChannelSettings settings;
    private WebSocketClient socket;
    private int state = NotificationService.ChannelState_Disconnected;

    StrettoNotificationChannel(StrettoNotificationServiceApi api) { this.api = api; }

    public int handle() { return handle; }

    public synchronized void ConfigureChannelSettings(ChannelSettings settings) { this.settings = settings; }

    public synchronized void Connect() {
        if (state != NotificationService.ChannelState_Disconnected) return;
        setState(NotificationService.ChannelState_Connecting);
        String problem = settings == null ? "Channel not configured"
                : !settings.getWebSocketSettings().hasValidUrl() ? "Bad web socket URL '" + settings.getWebSocketSettings().getWebSocketURL() + "'"
                : settings.getAuthInfo().getUserName().isEmpty() ? "No user name" : null;
        if (problem != null) {
            fail(problem);
            return;
        }
        socket = new Socket(URI.create(settings.getWebSocketSettings().getWebSocketURL().trim()), registration(settings));
        socket.connect();
    }

    public synchronized void Disconnect() {
        WebSocketClient s = socket;
        socket = null;
        if (s != null) s.close();
        setState(NotificationService.ChannelState_Disconnected);
    }

    private static String registration(ChannelSettings s) {
        try {
            return new JSONObject()
                    .put("type", "register")
                    .put("user", s.getAuthInfo().getUserName())
                    .put("group", s.getAuthInfo().getGroupName())
                    .put("password", s.getAuthInfo().getPassword())
                    .put("pushType", s.getPushInfo().getPushType())
                    .put("pushToken", s.getPushInfo().getPushToken())
                    .put("licenseKey", s.getBuildInfo().getLicenseKey())
                    .put("productCode", s.getBuildInfo().getProductCode())
                    .put("locale", s.getBuildInfo().getLocale())
                    .put("applicationID", s.getBuildInfo().getApplicationID())
                    .put("deviceUUID", s.getDeviceUUID())
                    .toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private synchronized void fail(String text) {
        NotificationHandlerEvents.onErrorEvent e = new NotificationHandlerEvents.onErrorEvent(1, text);
        api.handlers.fire(h -> h.onError(this, e));
        setState(NotificationService.ChannelState_Disconnected);
    }

    private synchronized void setState(int newState) {
        if (state == newState) return;
        NotificationHandlerEvents.OnChannelStateChangedEvent e = new NotificationHandlerEvents.OnChannelStateChangedEvent(newState, state);
        state = newState;
        api.handlers.fire(h -> h.onChannelStateChanged(this, e));
    }

    /** The socket's callbacks count only while it is the channel's current one. */
    private class Socket extends WebSocketClient {
        private final String hello;

        Socket(URI uri, String hello) {
            super(uri);
            this.hello = hello;
        }

        private boolean current() {
            synchronized (StrettoNotificationChannel.this) { return socket == this; }
        }

        @Override public void onOpen(ServerHandshake handshake) {
            if (!current()) return;
            send(hello);
            setState(NotificationService.ChannelState_Connected);
        }

        @Override public void onMessage(String message) {
            if (!current()) return;
            try {
                JSONObject o = new JSONObject(message);
                NotificationHandlerEvents.OnNotificationEvent e = new NotificationHandlerEvents.OnNotificationEvent(
                        o.getString("eventType"), o.optString("eventData"), o.optLong("eventDate", System.currentTimeMillis()));
                api.handlers.fire(h -> h.onNotification(StrettoNotificationChannel.this, e));
            } catch (JSONException e) {
                NotificationHandlerEvents.onErrorEvent err = new NotificationHandlerEvents.onErrorEvent(2, "Unreadable event: " + message);
                api.handlers.fire(h -> h.onError(StrettoNotificationChannel.this, err));
            }
        }

        @Override public void onClose(int code, String reason, boolean remote) {
            if (current()) setState(NotificationService.ChannelState_Disconnected);
        }

        @Override public void onError(Exception ex) {
            if (current()) fail(String.valueOf(ex));
        }
    }
}
