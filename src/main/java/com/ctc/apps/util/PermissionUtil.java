/*
 * Requests Android runtime permissions for a support Fragment or an Activity and reports the
 * outcome through PermissionCallback. requestPermissions calls back at once when nothing needs
 * asking. Otherwise the system's result must be passed from onRequestPermissionsResult to
 * dispatchResult, which turns it into onPermissionGranted or onPermissionDenied with the same
 * request code.
 */
package com.ctc.apps.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * 运行时权限工具
 * 
 */
public final class PermissionUtil {

    public interface PermissionCallback {
        void onPermissionGranted(int requestCode);

        void onPermissionDenied(int requestCode);
    }

    public static void requestPermissions(Fragment fragment, int requestCode, String[] permissions) {
        requestPermissionsInternal(fragment, requestCode, permissions);
    }

    public static void requestPermissions(Activity activity, int requestCode, String[] permissions) {
        requestPermissionsInternal(activity, requestCode, permissions);
    }

    @TargetApi(Build.VERSION_CODES.M)
    private static void requestPermissionsInternal(Object obj, int requestCode, String[] permissions) {
        // The caller itself must implement PermissionCallback, because results are delivered back
        // to it.
        if (!(obj instanceof PermissionCallback)) {
            throw new IllegalArgumentException(obj.getClass().getName()
                    + " must be implement PermissionUtil.OnRequestPermissionsResultCallback");
        }

        PermissionCallback handler = (PermissionCallback) obj;
        // Below Android M, permissions are granted at install time, so the callback runs right
        // away.
        if (!needsRuntimePermission()) {
            handler.onPermissionGranted(requestCode);
            return;
        }
        // For a detached Fragment this is null, which reaches ContextCompat.checkSelfPermission.
        Activity context = getActivityOf(obj);
        // 未授权过的权限
        List<String> requestList = filterDenied(context, permissions);
        // Only permissions not yet granted are requested; when all are held, onPermissionGranted
        // runs synchronously instead.
        if (requestList.size() > 0) {
            if (obj instanceof Activity) {
                ((Activity) obj).requestPermissions(
                        requestList.toArray(new String[requestList.size()]), requestCode);
            } else if (obj instanceof Fragment) {
                ((Fragment) obj).requestPermissions(
                        requestList.toArray(new String[requestList.size()]), requestCode);
            } else {
                // Only reached for an object that implements PermissionCallback but is neither an
                // Activity nor a support Fragment.
                throw new IllegalArgumentException(obj.getClass().getName()
                        + " is not supported");
            }
        } else {
            handler.onPermissionGranted(requestCode);
        }
    }

    public static boolean needsRuntimePermission() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    private static List<String> filterDenied(Context context, String[] permissions) {
        List<String> list = new ArrayList<String>();
        for (String perm : permissions) {
            if (ContextCompat.checkSelfPermission(context, perm) != PackageManager.PERMISSION_GRANTED) {
                list.add(perm);
            }
        }
        return list;
    }

    /**
     * 取得 Fragment 或 Activity 对应的 Activity，其他类型返回 null
     * 
     * @param obj
     * @return
     */
    public static Activity getActivityOf(Object obj) {
        if (obj instanceof Fragment) {
            return ((Fragment) obj).getActivity();
        } else if (obj instanceof Activity) {
            return (Activity) obj;
        }
        return null;
    }

    /**
     * 在回调中调用，用于将调用结果分派给指定的回调
     * 
     * @param requestCode
     * @param permissions
     * @param grantResults
     * @param handler
     */
    public static void dispatchResult(int requestCode, String[] permissions, int[] grantResults,
            PermissionCallback handler) {
        // An empty grantResults array (the request was cancelled) is treated as denied.
        boolean granted = grantResults.length > 0;
        // A single denial among several permissions makes the whole request denied.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                granted = false;
                break;
            }
        }
        if (granted) {
            handler.onPermissionGranted(requestCode);
        } else {
            handler.onPermissionDenied(requestCode);
        }
    }
}
