// Stand-in for the maker's SDK (com.counterpath.sdk), not the SDK: the phone on Android.
package com.counterpath.sdk.android;

import android.content.Context;
import com.counterpath.sdk.SipPhone;

public class SipPhoneAndroid extends SipPhone {
    private final Context context;

    public SipPhoneAndroid(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public Context getContext() { return context; }
}
