/*
 * Shows long-duration toasts from a text string or a string resource id.
 */
package com.ctc.apps.util;

import android.content.Context;
import android.widget.Toast;

public class ToastUtil {


    public static void showToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    }


    public static void showToast(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_LONG).show();
    }

}
