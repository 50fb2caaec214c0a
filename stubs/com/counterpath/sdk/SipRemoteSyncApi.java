// Stand-in for the maker's SDK (com.counterpath.sdk), not the SDK: remote sync (server-side message and call history store).
package com.counterpath.sdk;

import com.counterpath.sdk.handler.SipRemoteSyncHandler;
import com.counterpath.sdk.pb.Remotesync;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SipRemoteSyncApi {
    final HandlerList<SipRemoteSyncHandler> handlers = new HandlerList<>();

    /** One history store per sync server URL, shared by every connection to it. */
    static final class Store {
        final List<Remotesync.RemoteSyncItem> items = new ArrayList<>();
        final List<SipRemoteSync> connected = new ArrayList<>();
        long revision;
    }
    static final Map<String, Store> STORES = new HashMap<>();
    /** Server ids are unique across stores, so a message store kept across servers never holds another store's id. */
    static long nextServerId = 1;

    public static SipRemoteSyncApi get(SipPhone phone) {
        return phone == null ? null : phone.api(SipRemoteSyncApi.class, SipRemoteSyncApi::new);
    }

    public void addHandler(SipRemoteSyncHandler h) { handlers.add(h); }
    public void removeHandler(SipRemoteSyncHandler h) { handlers.remove(h); }

    public SipRemoteSync create() { return new SipRemoteSync(this); }
}
