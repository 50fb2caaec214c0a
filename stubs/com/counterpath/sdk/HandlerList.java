// Stand-in for the maker's SDK (com.counterpath.sdk), not the SDK: the handlers registered on one API.
package com.counterpath.sdk;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

final class HandlerList<H> {
    interface Call<H> { void on(H handler); }

    private final CopyOnWriteArrayList<H> handlers = new CopyOnWriteArrayList<>();

    void add(H handler) { handlers.addIfAbsent(handler); }
    void remove(H handler) { handlers.remove(handler); }
    List<H> view() { return Collections.unmodifiableList(handlers); }
    boolean isEmpty() { return handlers.isEmpty(); }

    /** Calls every handler registered at delivery time, later, on the engine's callback thread. */
    void fire(Call<H> call) {
        SipPhone.post(() -> { for (H h : handlers) call.on(h); });
    }
}
