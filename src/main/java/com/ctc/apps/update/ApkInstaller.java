/*
 * Copies an APK bundled in the app's assets into an apk folder under the external cache directory,
 * then launches the system package installer on the copy. installFromAssets does the copy through
 * copyStream and then calls installApk. installApk passes a FileProvider content URI on Android
 * 7.0 and later, and a plain file URI on earlier versions.
 */
package com.ctc.apps.update;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ApkInstaller {
    public static boolean installFromAssets(Context context, String name) {
        try {
            InputStream apkStream = context.getAssets().open(name);
            if (apkStream == null) {
                Toast.makeText(context, "assets no apk", Toast.LENGTH_SHORT).show();
                return false;
            }
            File externalCacheDir = context.getExternalCacheDir(); //获取虚拟磁盘的路径:Android/data/包名/cache
            if (externalCacheDir != null) {
                File apkDir = new File(externalCacheDir.getPath() + File.separator + "apk");
                if (!apkDir.exists())
                    apkDir.mkdir();
                File file = new File(apkDir, name);
                // If the copy fails, the method returns false and the installer is never started.
                if (!copyStream(apkStream, file))
                    return false;
                installApk(context, file);
            } else {
                Toast.makeText(context, "请保证存储卡已挂载", Toast.LENGTH_SHORT).show();
            }
            // Also reached when the external cache directory was unavailable and only the toast
            // was shown.
            return true;
        } catch (FileNotFoundException e) {
            Toast.makeText(context, "请下载安装讯飞语音+", Toast.LENGTH_SHORT).show();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Copies in 1024-byte chunks until read returns -1. Both streams are closed in every case, so
     * the caller must not reuse the input stream. Any exception while opening, writing or flushing
     * makes the result false. Errors during close are only printed and do not change the result.
     */
    private static boolean copyStream(InputStream is, File out) {
        OutputStream outputStream = null;
        boolean copyFailed = false;
        try {
            outputStream = new FileOutputStream(out);
            int byteCount = 0;
            byte[] bytes = new byte[1024];
            while ((byteCount = is.read(bytes)) != -1) {
                outputStream.write(bytes, 0, byteCount);
            }
            outputStream.flush();
        } catch (Exception e) {
            e.printStackTrace();
            copyFailed = true;
        } finally {
            try {
                if (outputStream != null) outputStream.close();
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return !copyFailed;
    }

    public static void installApk(Context context, File file) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri data;
        // From Android 7.0, passing a file URI to another app throws FileUriExposedException. A
        // content URI with a temporary read grant is used instead, and its authority must match
        // the provider declared in the manifest.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) { //7.0及以上通过FileProvider共享文件
            data = FileProvider.getUriForFile(context, "com.ctc.app.csms.fileprovider", file);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            data = Uri.fromFile(file);
        }
        intent.setDataAndType(data, "application/vnd.android.package-archive");
        context.startActivity(intent);
    }
}
