/*
 * Shows an update prompt, then downloads and installs a new APK, with all UI work done through a
 * Handler. showUpdateDialog builds the prompt and posts message 1 to show it. The Upgrade button
 * posts message 2 to open the progress dialog and starts a DownloadThread. That thread writes the
 * response to update.apk in the app's external downloads directory. It posts message 3 with the
 * total size and message 4 with each running byte count. When the count reaches the bar's maximum,
 * the handler closes the dialog and installs the file. File and I/O errors post -1.
 */
package com.ctc.apps.update;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ctc.apps.util.AppLog;
import com.ctc.csmsv2bluetooth.dd.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Locale;

/**
 * 显示版本更新对话框并下载apk
 */
@SuppressWarnings("FieldCanBeLocal")
public class ApkUpdater
{
    private final Context context;

    private final CharSequence title;
    private String versionName;
    /**
     * Built by showUpdateDialog and shown only through message 1. If message 1 arrives before any
     * dialog is built, the exception is caught and logged in the handler.
     */
    private Dialog updateDialog;
    private ProgressBar progressBar;
    private TextView totalSizeText;
    private TextView currentSizeText;
    private AlertDialog progressDialog;
    /**
     * Set by showUpdateDialog and read when the Upgrade button is clicked.
     */
    private URL apkUrl;
    /**
     * Assigned on the download thread. Read on the main thread for installing, or for deleting on
     * cancel. Stays null until a download reaches the file-creation step.
     */
    private File apkFile;

    private final Handler handler;
    /**
     * The thread from the latest startDownload call. The progress dialog's Cancel button calls its
     * cancel().
     */
    DownloadThread downloader;

    public final String apkDir = "apk/";

    public ApkUpdater(final Context context, final CharSequence title)
    {
        this.context = context;
        this.title = title;

        // Built once and reused for every download. It is not cancelable, so the negative button
        // is the only way to dismiss it.
        progressDialog = new AlertDialog.Builder(context).create();
        progressDialog.setTitle(this.context.getString(R.string.downloading));
        progressDialog.setCancelable(false);

        View progressView = View.inflate(this.context, R.layout.download_progress, null);
        progressBar = (ProgressBar) progressView.findViewById(R.id.progressBar_downloading);
        totalSizeText = (TextView) progressView.findViewById(R.id.total_size);
        currentSizeText = (TextView) progressView.findViewById(R.id.current_size);

        progressDialog.setView(progressView);
        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, this.context.getText(R.string.cancel), cancelListener);

        // A Handler built without a Looper argument uses the constructing thread's looper.
        // ApkUpdater must therefore be created on the main thread, so these cases can touch views
        // and dialogs.
        handler = new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                switch (msg.what)
                {
                    case 1:
                    {
                        try
                        {
                            // 显示弹出框
                            updateDialog.show();
                        }
                        catch(Exception e)
                        {
                            AppLog.logException(e);
                        }
                    }
                    break;
                    case 2:
                    {
                        // 显示下载更新进度的提示
                        progressDialog.show();
                    }
                    break;
                    case 3:
                    {
                        // 动态设置ProgressBar进度条大小
                        progressBar.setMax(msg.arg1);
                        totalSizeText.setText(formatSize(msg.arg1));
                    }
                    break;
                    case 4:
                    {
                        // 动态设置ProgressBar进度
                        progressBar.setProgress(msg.arg1);
                        currentSizeText.setText(formatSize(msg.arg1));

                        // Completion is detected only when the count equals the maximum set by
                        // message 3. For example, with a content length of 2048, two 1024-byte
                        // reads post 1024 and then 2048, and the second one triggers installation.
                        if (msg.arg1 == progressBar.getMax())
                        {
                            // 取消进度条提示
                            progressDialog.cancel();
                            // 安装文件
                            ApkInstaller.installApk(ApkUpdater.this.context, apkFile);
                        }
                    }
                    break;
                    case -1:
                    {
                        // Sent by the download thread after a file or I/O error. Any partly
                        // written file is left in place.
                        progressDialog.cancel();
                        Toast.makeText(ApkUpdater.this.context, ApkUpdater.this.context.getString(R.string.download_fail),
                                Toast.LENGTH_SHORT).show();
                    }
                    break;
                    default:
                }
            }
        };
    }
    
    /**
     * 更新对话框的Listener
     */
    private final DialogInterface.OnClickListener upgradeListener = new DialogInterface.OnClickListener()
    {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            switch (which)
            {
                case DialogInterface.BUTTON_POSITIVE:
                {
                    // Message 2 is queued before the thread starts. The handler works through
                    // messages in order, so the dialog is shown before any size or progress
                    // update.
                    handler.sendEmptyMessage(2);
                    startDownload(apkUrl);
                }
                break;
                case DialogInterface.BUTTON_NEGATIVE:
                    break;
                default:
                    break;
            }
        }
    };
    
    /**
     * 更新进度条的Listener
     */
    private final DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener()
    {
        
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            switch (which)
            {
                case AlertDialog.BUTTON_NEGATIVE:
                    // This only sets a flag. The thread checks it at its next loop test and then
                    // skips the final completion messages.
                    downloader.cancel();
                    progressDialog.cancel();
                    if (apkFile != null)
                        apkFile.delete();
                default:
                    break;
            }
        }
    };

    /**
     * 弹出检测更新后的对话框
     *
     * @param latest  是否已经是最新版本
     * @param update  更新内容日志
     */
    public void showUpdateDialog(boolean latest, String version, List<String> update, URL target, boolean showLatest)
    {
        // Stored so that the Upgrade click can pass the same URL to startDownload.
        apkUrl = target;
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setTitle(title);
        // If the version is already the latest, a dialog appears only when showLatest is true;
        // otherwise nothing is shown.
        if (!latest)
        {
            StringBuilder updateInfo = new StringBuilder();
            updateInfo.append(context.getString(R.string.app_update_new_version, version)).append("\n\n");
            for (String info : update)
                updateInfo.append(info).append("\n");
            dialog.setMessage(updateInfo);
            dialog.setPositiveButton(R.string.upgrade, upgradeListener);
            dialog.setNegativeButton(R.string.cancel, upgradeListener);
            updateDialog = dialog.create();
            // 发送弹出框的Message
            handler.sendEmptyMessage(1);

        }
        else if(showLatest)
        {
            dialog.setMessage(context.getString(R.string.latest_version) + "(" + version + ")");
            dialog.setPositiveButton(context.getString(R.string.confirm), null);
            updateDialog = dialog.create();
            handler.sendEmptyMessage(1);
        }
    }
    
    /**
     * 开始下载更新文件
     * 
     *
     * @param url 更新文件的URL
     */
    public void startDownload(URL url)
    {
        // 开启线程下载更新文件。
        downloader = new DownloadThread(url);
        downloader.start();
    }
    
    public void setVersionName(String versionName)
    {
        this.versionName = versionName;
    }

    /**
     * Picks a unit from the kilobyte value. For example, 512000 bytes gives 500K. 1048576 bytes is
     * 1024 KB, which is above 800, so it becomes 1.00M. 1000000000 bytes is about 953.67 MB, which
     * is above 900, so it becomes 0.93G.
     */
    public String formatSize(int size)
    {
        float v = size/1024.0f;
        String str = String.format(Locale.getDefault(), "%.0fK", v);
        if (v > 800)
        {
            v /= 1024;
            str = String.format(Locale.getDefault(), "%.2fM", v);
        }
        if (v > 900)
            str = String.format(Locale.getDefault(), "%.2fG", v/1024);
        return str;
    }

    /**
     * 开线程下载更新文件，以字节流的形式下载
     *
     *
     */
    class DownloadThread extends Thread
    {
        private boolean cancelled = false;
        private URL url;

        public DownloadThread(URL url)
        {
            this.url = url;
        }

        volatile BufferedInputStream bufferedInput;

        @Override
        public void run()
        {
            // 判断SD卡是否已挂载
            String storageState = Environment.getExternalStorageState();
            // If external storage is not mounted, the thread returns without posting any message
            // to the handler.
            if (!storageState.equals(Environment.MEDIA_MOUNTED))
            {
                return;
            }
            try
            {
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();

                // 通过Handler更新UI。返回更新文件的长度
                handler.sendMessage(handler.obtainMessage(3, connection.getContentLength(), 0, null));

                InputStream in = connection.getInputStream();
                // 获取外部存储器上的下载目录，未挂载时为null
                File apkDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
                // 处理没挂载SD卡时
                if(apkDir == null)
                {
                    // Toast只能在主线程显示
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            Toast.makeText(context, "请挂载sd卡", Toast.LENGTH_SHORT).show();
                        }
                    });
                    return;
                }
                if(!apkDir.exists())
                    apkDir.mkdirs();
                // The fixed name means each download overwrites the previous update.apk.
                apkFile = new File(apkDir.getPath(), "update.apk");
                FileOutputStream fos = new FileOutputStream(apkFile);
                bufferedInput = new BufferedInputStream(in);

                byte[] bytes = new byte[1024];
                int current = 0;
                int count;
                
                // The flag is tested after each read, so a block read after cancelling is dropped,
                // not written.
                while ((count = bufferedInput.read(bytes)) != -1 && !cancelled)
                {
                    fos.write(bytes, 0, count);
                    current += count;
                    // 通过Handler更新UI
                    handler.sendMessage(handler.obtainMessage(4, current, 0, null));
                }
                fos.close();
                bufferedInput.close();
                in.close();
                // 未给出文件长度时，读完后以实际大小结束进度并安装
                if (connection.getContentLength() < 0 && !cancelled)
                {
                    handler.sendMessage(handler.obtainMessage(3, current, 0, null));
                    handler.sendMessage(handler.obtainMessage(4, current, 0, null));
                }
            }
            catch (MalformedURLException e)
            {
                // A malformed URL is only logged; no -1 message is sent, so the progress dialog
                // stays open.
                AppLog.logException(e);
            }
            catch(FileNotFoundException e)
            {
                AppLog.logException(e);
                handler.sendEmptyMessage(-1);
            }
            catch (IOException e)
            {
                AppLog.logException(e);
                handler.sendEmptyMessage(-1);
                System.out.println("停止下载");
            }
        }

        public void cancel()
        {
            // Read by the loop in run, which stops at its next condition check.
            cancelled = true;
        }
    }
}
