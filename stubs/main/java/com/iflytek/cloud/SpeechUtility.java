// Stand-in for the iFlytek speech SDK's SpeechUtility: exists after createUtility; checks whether the speech service app is installed.
package com.iflytek.cloud;

import android.content.Context;
import android.content.pm.PackageManager;

public class SpeechUtility {
    private static SpeechUtility utility;
    private final Context context;
    /**
     * params is never read here; the real SDK takes its app id from it.
     */
    private final String params;

    private SpeechUtility(Context context, String params) {
        this.context = context;
        this.params = params;
    }

    public static synchronized SpeechUtility createUtility(Context context, String params) {
        if (utility == null) utility = new SpeechUtility(context.getApplicationContext() != null ? context.getApplicationContext() : context, params);
        return utility;
    }

    public static SpeechUtility getUtility() {
        return utility;
    }

    public boolean checkServiceInstalled() {
        try {
            context.getPackageManager().getPackageInfo("com.iflytek.speechcloud", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
