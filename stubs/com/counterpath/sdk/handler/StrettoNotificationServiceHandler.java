// Stand-in for the maker's SDK (com.counterpath.sdk), not the SDK: notification channel callbacks (override the ones wanted).
package com.counterpath.sdk.handler;

import com.counterpath.sdk.StrettoNotificationChannel;
import com.counterpath.sdk.pb.NotificationService.NotificationHandlerEvents;

public class StrettoNotificationServiceHandler {
    public void onNotification(StrettoNotificationChannel channel, NotificationHandlerEvents.OnNotificationEvent event) {}
    public void onChannelStateChanged(StrettoNotificationChannel channel, NotificationHandlerEvents.OnChannelStateChangedEvent event) {}
    public void onError(StrettoNotificationChannel channel, NotificationHandlerEvents.onErrorEvent event) {}
}
