// Stand-in for Fabric: logs the kits it is given; nothing is sent anywhere.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {
    public static void with(Context context, Kit... kits) {
        for (Kit kit : kits) Log.i("Fabric", "with " + context.getPackageName() + ": " + kit);
    }
}
