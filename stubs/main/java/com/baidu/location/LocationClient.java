// Stand-in for the Baidu location SDK's LocationClient: has no location source and is never started, so it delivers no fix.
package com.baidu.location;

import android.content.Context;

import java.util.ArrayList;

public class LocationClient {
    private final Context context;
    private final ArrayList<BDLocationListener> listeners = new ArrayList<>();

    public LocationClient(Context context) {
        this.context = context;
    }

    public void registerLocationListener(BDLocationListener listener) {
        if (listener != null && !listeners.contains(listener)) listeners.add(listener);
    }

    // 1: the client was not started (start() is never called), so no request is made
    public int requestLocation() {
        return 1;
    }
}
