/*
 * Plays the notification sound whose URI is stored under the key named by the given resource id.
 * Nothing plays when the silence setting is on or when no URI is stored.
 */
package com.ctc.apps.util;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.text.TextUtils;

import com.ctc.settings.ConfigStore;
import com.ctc.csmsv2bluetooth.dd.R;

public class NotificationSound {

    private static ConfigStore prefs;
    private static Resources resources;

    public static void playAlertIfEnabled(Context context, int resId) {
        prefs = ConfigStore.getInstance(context);
        resources = context.getResources();
        
        boolean soundOn = !prefs.getBoolean(resources.getString(R.string.key_msg_silence), false);
        if (soundOn) {
            // The stored value is read through ConfigStore's decrypting getter; an empty result
            // skips playback.
            String uriStr = prefs.getDecryptedString(resources.getString(resId), "");
            if (!TextUtils.isEmpty(uriStr)) {
                Uri uri = Uri.parse(uriStr);
                RingtonePlayer player = RingtonePlayer.getInstance(context);
                player.play(uri, false);
            }
        }
    }
}
