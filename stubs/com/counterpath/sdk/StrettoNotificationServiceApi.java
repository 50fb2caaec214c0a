// Stand-in for the maker's SDK (com.counterpath.sdk), not the SDK: notification service channels.
package com.counterpath.sdk;

import com.counterpath.sdk.handler.StrettoNotificationServiceHandler;

public class StrettoNotificationServiceApi {
    final HandlerList<StrettoNotificationServiceHandler> handlers = new HandlerList<>();

    public static StrettoNotificationServiceApi get(SipPhone phone) {
        return phone == null ? null : phone.api(StrettoNotificationServiceApi.class, StrettoNotificationServiceApi::new);
    }

    public void addHandler(StrettoNotificationServiceHandler h) { handlers.add(h); }
    public void removeHandler(StrettoNotificationServiceHandler h) { handlers.remove(h); }

    public StrettoNotificationChannel createChannel() { return new StrettoNotificationChannel(this); }
}
