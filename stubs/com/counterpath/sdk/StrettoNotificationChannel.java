// Stand-in for the maker's SDK (com.counterpath.sdk), not the SDK: one notification channel.
package com.counterpath.sdk;

import com.counterpath.sdk.pb.NotificationService;
import com.counterpath.sdk.pb.NotificationService.NotificationHandlerEvents;

/**
 * Connect() needs settings with a ws:// or wss:// URL and a user name; it then reports Connecting
 * and Connected, otherwise an error and Disconnected.
 */
public class StrettoNotificationChannel {
    private final int handle = SipPhone.nextHandle();
    private final StrettoNotificationServiceApi api;
    private NotificationService.ChannelSettings settings;
    private int state = NotificationService.ChannelState_Disconnected;

    StrettoNotificationChannel(StrettoNotificationServiceApi api) { this.api = api; }

    public int handle() { return handle; }

    public synchronized void ConfigureChannelSettings(NotificationService.ChannelSettings settings) { this.settings = settings; }

    public synchronized void Connect() {
        if (state != NotificationService.ChannelState_Disconnected) return;
        setState(NotificationService.ChannelState_Connecting);
        String problem = settings == null ? "Channel not configured"
                : !settings.getWebSocketSettings().hasValidUrl() ? "Bad web socket URL '" + settings.getWebSocketSettings().getWebSocketURL() + "'"
                : settings.getAuthInfo().getUserName().isEmpty() ? "No user name" : null;
        if (problem != null) {
            NotificationHandlerEvents.onErrorEvent e = new NotificationHandlerEvents.onErrorEvent(1, problem);
            api.handlers.fire(h -> h.onError(this, e));
            setState(NotificationService.ChannelState_Disconnected);
            return;
        }
        setState(NotificationService.ChannelState_Connected);
    }

    public synchronized void Disconnect() {
        setState(NotificationService.ChannelState_Disconnected);
    }

    private void setState(int newState) {
        if (state == newState) return;
        NotificationHandlerEvents.OnChannelStateChangedEvent e = new NotificationHandlerEvents.OnChannelStateChangedEvent(newState, state);
        state = newState;
        api.handlers.fire(h -> h.onChannelStateChanged(this, e));
    }
}
