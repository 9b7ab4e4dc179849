// Stand-in for the Baidu map SDK initializer: keeps the application context for the other stand-ins.
package com.baidu.mapapi;

import android.content.Context;

import com.baidu.mapapi.map.offline.MKOfflineMap;

public class SDKInitializer {
    static Context context;

    public static void initialize(Context ctx) {
        context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        MKOfflineMap.reset();
    }

    public static Context getContext() {
        return context;
    }
}
