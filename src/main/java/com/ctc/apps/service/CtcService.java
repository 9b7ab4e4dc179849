/*
 * Runs as a long-lived Android service that owns the link to a Beidou terminal, a DeviceCommander.
 * It turns each report the link posts into stored records, status broadcasts, notifications and
 * alerts, and it drives a firmware download over the same link. Two handlers split the traffic:
 * MessageHandler dispatches on the "field" string of each message, and the static firmwareHandler
 * builds one 1038-byte frame per firmware step. Shared state lives in static fields such as the
 * instance, the mirrored DeviceStatus, the countdown and the SMS counters, so static helpers work
 * only after onCreate has set instance and deviceStatus. A countdown thread and per-request timers
 * pace sending and position replies by locateInterval.
 */
package com.ctc.apps.service;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.baidu.mapapi.model.LatLng;
import com.ctc.apps.data.MessageStore;
import com.ctc.apps.data.MessageStore.Location;
import com.ctc.apps.model.DeviceStatus;
import com.ctc.apps.message.GeoPoint;
import com.ctc.apps.message.PacketInfo;
import com.ctc.apps.fragment.LocationFragment;
import com.ctc.apps.fragment.SmsFragment;
import com.ctc.apps.util.CoordinateUtil;
import com.ctc.apps.util.ChipCodec;
import com.ctc.apps.util.ContactsHelper;
import com.ctc.apps.util.DateUtil;
import com.ctc.apps.util.DelayedRunner;
import com.ctc.apps.util.DeviceCommander;
import com.ctc.apps.util.AppLog;
import com.ctc.apps.util.NetworkUtil;
import com.ctc.apps.util.NotificationSound;
import com.ctc.apps.util.RingtonePlayer;
import com.ctc.apps.util.TtsSpeaker;
import com.ctc.settings.ConfigStore;
import com.ctc.apps.receiver.TaskToFrontReceiver;
import com.ctc.csmsv2bluetooth.ConversationDetailActivity;
import com.ctc.csmsv2bluetooth.GlobalDialogActivity;
import com.ctc.csmsv2bluetooth.MainActivity;
import com.ctc.csmsv2bluetooth.MyApplication;
import com.ctc.csmsv2bluetooth.OutboxActivity;
import com.ctc.csmsv2bluetooth.dd.R;
import com.iflytek.cloud.SpeechUtility;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

public class CtcService extends Service {
    /**
     * Set in onCreate and never cleared. Every static helper, both handlers and the receivers
     * reach the service through it, so none of them may run before onCreate has assigned it.
     */
    public static CtcService instance;
    /**
     * Distinct sender addresses of the messages notified since the last clear. Together with
     * newSmsCount it decides whether notifySms shows one sender or a summary;
     * clearSmsNotifications empties both.
     */
    public static ArrayList<String> smsSenders = new ArrayList<>();
    public static int newSmsCount;
    /**
     * Seconds per locate interval. It starts at 60 and is replaced by the card's locateSeconds on
     * each $ICXX report. It sets the countdown length, the link's retry interval and the period of
     * the position-reply timer.
     */
    public static int locateInterval = 60;
    /**
     * Firmware image loaded at START. Blocks are copied out of it by offset, its CRC16 is checked
     * at CHECK, and it is dropped on a failed check or on EXIT.
     */
    public static byte[] firmwareData;
    public static boolean running;
    public static boolean bdFlag;
    public static MyApplication app;
    /**
     * Mirror of the terminal state, filled piece by piece by the handler branches and sent whole
     * in status broadcasts. onDestroy sets it to null, and maxSignalLevel returns 0 in that case.
     */
    public static DeviceStatus deviceStatus;
    public static NotificationManager notificationManager;
    /**
     * Time of the last locate trigger sent from $ZJXX. It starts at 0, so isLocateTimeout is true
     * on the first check.
     */
    public static long lastLocateTime;
    /**
     * Address written into the START and DOWNLOADOVER frames through chipCodec.addressBytes.
     */
    public static int deviceAddress;
    /**
     * -1 means no countdown is running. startCountdown refuses to start while the value is 0 or
     * more, and the countdown thread lowers it once a second until it reaches -1. Handler branches
     * add wait times to it while it runs, which lengthens the count.
     */
    public static Integer countdownSeconds = -1;
    /**
     * Count of other terminals' positions received since the location page was last seen on top.
     * notifyLocation shows this count as the title when it is above 1, and the $GIRT path resets
     * it to 0.
     */
    public static int locationCount;
    public DeviceCommander bluetoothLink;
    /**
     * Loaded from ConfigStore in onCreate. $HZXX can set or clear it and $ZHXX can set it; each
     * change is stored back, and sending is paused or resumed to match.
     */
    public boolean arrears = false;
    public MessageHandler serviceHandler;
    ActivityManager activityManager;
    String packageName;
    PowerManager.WakeLock wakeLock;
    private TtsSpeaker voiceSpeaker;
    private Vibrator vibrator;
    private Notification foregroundNotification;
    private ConfigStore settingsStore;
    private MessageStore messageStore;
    /**
     * Latches after the first $JJXX contact list, so the "started" broadcast goes out once per
     * service object.
     */
    private boolean sosContactsSynced;
    /**
     * Tracks whether the signal was ready at the last $ZJXX report. The locate trigger is sent
     * only when this goes from false to true, so a steady signal does not resend it.
     */
    private boolean locateSent = false;
    private final IBinder binder = new ServiceBinder();
    /**
     * Refreshes the outbox notification whenever the outbox-changed action arrives. It is
     * registered in onCreate and unregistered in onDestroy.
     */
    private BroadcastReceiver outboxReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateOutboxNotification();
        }
    };
    /**
     * Shows a long toast when the arrears action arrives, using the static instance as the
     * context.
     */
    private BroadcastReceiver arrearsReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Toast.makeText(instance, "您已欠费,不能再发送", Toast.LENGTH_LONG).show();
        }

    };


    /**
     * Queues one position fix for an int address through the link, then posts message 100 so the
     * handler toasts the target address. Both steps go through instance, so the service must
     * already exist.
     */
    public static void sendLocationByType(int type, int address, double longitude,
                                          double latitude, float speed, float altitude, float direction) {
        System.out.println("经度：" + longitude + "   纬度：" + latitude);
        instance.bluetoothLink.enqueueGeoFixWithId(type, address, longitude, latitude,
                speed, altitude, direction);
        Message msg = Message.obtain();
        msg.what = 100;
        msg.obj = address;
        instance.serviceHandler.sendMessage(msg);

    }

    /**
     * Same flow as sendLocationByType, but hands a long address to enqueueGeoFix; message 100
     * toasts the address in either case.
     */
    public static void sendLocationById(int type, long address, double longitude,
                                        double latitude, float speed, float altitude, float direction) {
        System.out.println("经度：" + longitude + "   纬度：" + latitude);
        instance.bluetoothLink.enqueueGeoFix(type, address, longitude, latitude,
                speed, altitude, direction);
        Message msg = Message.obtain();
        msg.what = 100;
        msg.obj = address;
        instance.serviceHandler.sendMessage(msg);

    }

    /**
     * 发送退出广播
     */
    public static void sendExitBroadcast(String tip) {
        // Broadcasts the exit action with the given tip. The handler sends it when the IC address
        // is 0, when no number segment matches, and when the version check fails.
        Intent exit = new Intent("com.ctc.csmsv2bluetooth.action.norappexit");
        exit.putExtra("tip", tip);
        instance.sendBroadcast(exit);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Local binding only: the binder hands bound clients this service object directly.
        return binder;
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // deviceStatus is created first because txmsMode is read into it here and copied to the
        // link's state a few steps below.
        deviceStatus = new DeviceStatus();
        settingsStore = ConfigStore.getInstance(this);
        deviceStatus.txmsMode = ConfigStore.getInstance(this).getTxmsMode();
        vibrator = (Vibrator) getSystemService(Service.VIBRATOR_SERVICE);
        // instance is assigned before the handler, the link and the speech engine are made, since
        // TtsSpeaker.getInstance is given instance and static helpers read it.
        instance = this;
        serviceHandler = new MessageHandler(this);
        activityManager = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        packageName = getApplicationContext().getPackageName();
        messageStore = new MessageStore(this);
        app = (MyApplication) getApplication();
        bluetoothLink = new DeviceCommander(getApplicationContext());
        // The link starts in the same transmission mode that ConfigStore holds.
        bluetoothLink.state = deviceStatus.txmsMode;
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Both receivers registered here are paired with the unregister calls in onDestroy.
        registerReceiver(arrearsReceiver, new IntentFilter("com.ctc.csmsv2bluetooth.intent.action.arrears"));
        registerReceiver(outboxReceiver, new IntentFilter("com.ctc.csmsv2bluetooth.intent.action.NOTIFY_OUTBOX_CHANGED"));
        SpeechUtility.createUtility(CtcService.this, "appid=YOUR_IFLYTEK_APP_ID");
        voiceSpeaker = TtsSpeaker.getInstance(instance);

        // The stored arrears flag is restored so a restarted service keeps refusing to send after
        // arrears were reported.
        arrears = ConfigStore.getInstance(this).isArrears();
        // The lock is held for the whole life of the service and released only in onDestroy.
        acquireWakeLock();

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on every start command, so the ongoing status notification is rebuilt and reposted
        // each time. updateForegroundNotification needs it to have been built at least once.
        startForegroundNotification();
        return super.onStartCommand(intent, flags, startId);

    }

    /**
     * The link is stopped before the reference is dropped. The receivers registered in onCreate
     * are unregistered here, and all five notification ids are cleared.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing the shared state here means static helpers called later see a null deviceStatus
        // and an idle countdown. A running countdown thread sees -1 at its next check and stops.
        deviceStatus = null;
        running = false;
        countdownSeconds = -1;
        if (bluetoothLink != null) {
            // The link is stopped before the field is cleared, so its threads are not left running
            // without a reference.
            bluetoothLink.stopLink();
            bluetoothLink = null;
        }
        unregisterReceiver(arrearsReceiver);
        unregisterReceiver(outboxReceiver);
        cancelMainNotification();
        clearSmsNotifications();
        cancelLocationNotification();
        cancelSmsNotification();
        cancelOutboxNotification();
        // The speech engine taken in onCreate is released with the service.
        voiceSpeaker.release();
        releaseWakeLock();
    }

    /**
     * Builds the ongoing status notification, id 0, on channel "csms", which is created silent and
     * low-importance on Android 8 and later. Tapping it sends a broadcast aimed explicitly at
     * TaskToFrontReceiver, and the flags keep the user from dismissing it.
     */
    private void startForegroundNotification() {
        Intent fullTop = new Intent("com.ctc.csmsv2bluetooth.action.bring_task_to_front");
        fullTop.setComponent(new ComponentName(getPackageName(), TaskToFrontReceiver.class.getName()));
        PendingIntent pIntent = PendingIntent.getBroadcast(instance, 0, fullTop, PendingIntent.FLAG_UPDATE_CURRENT);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("csms", "notification_signal", NotificationManager.IMPORTANCE_LOW);
            channel.setSound(null, null);
            notificationManager.createNotificationChannel(channel);
        }
        foregroundNotification = new NotificationCompat.Builder(this, "csms").setSmallIcon(R.drawable.notify0)
                .setContent(new RemoteViews(getPackageName(), R.layout.notification))
                .setContentIntent(pIntent).build();
        // Ongoing plus no-clear keeps the status entry in place when the user clears
        // notifications.
        foregroundNotification.flags |= Notification.FLAG_ONGOING_EVENT
                | Notification.FLAG_NO_CLEAR;
        foregroundNotification.priority = NotificationCompat.PRIORITY_MAX;
        // Posted with notify under id 0, the same id that updateForegroundNotification reuses and
        // cancelMainNotification clears.
        notificationManager.notify(0, foregroundNotification);
    }

    /**
     * Returns the highest of the ten beam levels, or 0 when no status exists. For example beams 0,
     * 3, 1 and the rest 0 give 3. The seed is beam1 and the array repeats it, which costs only one
     * extra compare.
     */
    public static int maxSignalLevel() {
        if (deviceStatus == null)
            return 0;
        int i = deviceStatus.beam1;
        for (int j : new int[]{deviceStatus.beam1, deviceStatus.beam2, deviceStatus.beam3, deviceStatus.beam4,
                deviceStatus.beam5, deviceStatus.beam6, deviceStatus.beam7, deviceStatus.beam8, deviceStatus.beam9,
                deviceStatus.beam10}) {
            if (j > i)
                i = j;
        }
        return i;
    }

    /**
     * Maps the strongest beam to one of five icons: levels 1 to 4 pick notify1 to notify4, while
     * 0, negative values and anything above 4 keep notify0. A strongest level of 3 therefore shows
     * notify3.
     */
    protected int getNotifyIcon() {
        int i = R.drawable.notify0;
        switch (maxSignalLevel()) {
            case 1:
                i = R.drawable.notify1;
                break;
            case 2:
                i = R.drawable.notify2;
                break;
            case 3:
                i = R.drawable.notify3;
                break;
            case 4:
                i = R.drawable.notify4;
                break;
            default:
                break;
        }
        return i;
    }

    /**
     * Sends the whole deviceStatus as the "data" extra. Handler branches call it after they change
     * the mirrored state, so listeners always get a full snapshot.
     */
    public void sendStatusBroadcast() {
        Intent intent = new Intent("com.ctc.csmsv2bluetooth.intent.action.status");
        intent.putExtra("data", deviceStatus);
        sendBroadcast(intent);
    }

    /**
     * Rebuilds the RemoteViews from scratch rather than patching the old one. It sets ten progress
     * bars with a maximum of 4, matching the icon levels, and shows the IC address, or the
     * disconnected text when the address is 0. It needs foregroundNotification from onStartCommand
     * and a non-null deviceStatus.
     */
    public void updateForegroundNotification() {
        foregroundNotification.icon = getNotifyIcon();
        foregroundNotification.contentView = new RemoteViews(getPackageName(), R.layout.notification);
        foregroundNotification.contentView.setProgressBar(R.id.beam1, 4, deviceStatus.beam1, false);
        foregroundNotification.contentView.setProgressBar(R.id.beam2, 4, deviceStatus.beam2, false);
        foregroundNotification.contentView.setProgressBar(R.id.beam3, 4, deviceStatus.beam3, false);
        foregroundNotification.contentView.setProgressBar(R.id.beam4, 4, deviceStatus.beam4, false);
        foregroundNotification.contentView.setProgressBar(R.id.beam5, 4, deviceStatus.beam5, false);
        foregroundNotification.contentView.setProgressBar(R.id.beam6, 4, deviceStatus.beam6, false);
        foregroundNotification.contentView.setProgressBar(R.id.beam7, 4, deviceStatus.beam7, false);
        foregroundNotification.contentView.setProgressBar(R.id.beam8, 4, deviceStatus.beam8, false);
        foregroundNotification.contentView.setProgressBar(R.id.beam9, 4, deviceStatus.beam9, false);
        foregroundNotification.contentView.setProgressBar(R.id.beam10, 4, deviceStatus.beam10, false);
        String text = deviceStatus.icAddress == 0
                ? getString(R.string.status_disconnected) : String.valueOf(deviceStatus.icAddress);
        foregroundNotification.contentView.setTextViewText(R.id.ic_address, text);
        notificationManager.notify(0, foregroundNotification);
    }

    /**
     * Ids used here: 0 status, 1 incoming SMS, 2 received position, 3 cleared by
     * cancelSmsNotification, 4 outbox.
     */
    public static void cancelOutboxNotification() {
        notificationManager.cancel(4);
    }

    public static void cancelMainNotification() {
        notificationManager.cancel(0);
    }

    public static void cancelLocationNotification() {
        notificationManager.cancel(2);
    }

    public static void cancelSmsNotification() {
        notificationManager.cancel(3);
    }

    /**
     * Resets the unread count and the sender list together with notification 1, so the next
     * notifySms starts a fresh summary. Both null checks let it run even before onCreate has set
     * the manager.
     */
    public static void clearSmsNotifications() {
        newSmsCount = 0;
        if (notificationManager != null) {
            notificationManager.cancel(1);
        }
        if (smsSenders != null) {
            smsSenders.clear();
        }
    }

    /**
     * Replaced on every showOutboxNotification call.
     */
    private static Notification outboxNotification = new Notification();

    /**
     * Posts the ongoing outbox notification, id 4, with the current outbox size in its text;
     * tapping opens OutboxActivity single-top. It reads instance.bluetoothLink, so a live link is
     * needed.
     */
    public static void showOutboxNotification() {
        Intent notificationIntent = new Intent(instance, OutboxActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(instance, 0, notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(instance, "csms");

        builder.setTicker("正在发送消息").setSmallIcon(R.drawable.sending)
                .setContentTitle("正在发送消息")
                .setContentText(instance.bluetoothLink.getOutboxSize() + "条待发信息").setWhen(System.currentTimeMillis())
                .setContentIntent(contentIntent);
        outboxNotification = builder.build();

        outboxNotification.flags |= Notification.FLAG_ONGOING_EVENT
                | Notification.FLAG_NO_CLEAR;
        notificationManager.notify(4, outboxNotification);
    }

    /**
     * An empty outbox removes notification 4; any other size reposts it with the new count, so one
     * call keeps it in step with the queue.
     */
    public static void updateOutboxNotification() {
        if (instance.bluetoothLink.getOutboxSize() == 0) {
            cancelOutboxNotification();
        } else {
            showOutboxNotification();
        }
    }

    /**
     * Looks only at the top activity of the first of up to three running tasks and compares its
     * class name with the given class, ignoring case.
     */
    public boolean isActivityTop(Class activityClass) {
        List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(3);
        // With the app's task removed the list can be empty, and then no screen is on top.
        if (tasks.isEmpty()) {
            return false;
        }
        ActivityManager.RunningTaskInfo info = tasks.get(0);
        String shortClassName = info.topActivity.getClassName();
        if (shortClassName.equalsIgnoreCase(activityClass.getName())) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Starts at most one countdown. It returns at once when one is already running, and in Beidou
     * mode when a network is available. The argument counts locate intervals and is raised to 1
     * when 0 or less; with locateInterval 60, startCountdown(1) counts 60 seconds.
     */
    public static synchronized void startCountdown(int seconds) {
        if (countdownSeconds >= 0) return;
        if (deviceStatus.txmsMode == DeviceStatus.TXMS_BEIDOU) {
            if (NetworkUtil.isAvailable(instance)) return;
        }

        if (seconds <= 0) seconds = 1;
        Integer i = (seconds * locateInterval);
        synchronized (countdownSeconds) {
            countdownSeconds = i;
            // The worker broadcasts COUNT_DOWN with the current value, lowers it and sleeps one
            // second between steps. A 60-second count therefore sends 61 broadcasts, from 60 down
            // to 0, and leaves the field at -1. Adding to countdownSeconds while it runs lengthens
            // the loop.
            new Thread() {
                public synchronized void run() {
                    Intent intent = new Intent("com.ctc.csmsv2bluetooth.intent.action.COUNT_DOWN");
                    while (countdownSeconds >= 0) {
                        intent.putExtra("time", countdownSeconds);
                        instance.sendBroadcast(intent);
                        countdownSeconds--;
                        if (countdownSeconds < 0) {
                            break;
                        } else {
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                // An interrupted sleep is only logged; the loop goes on and the
                                // next step comes early.
                                ThrowableExtension.printStackTrace(e);
                            }
                        }
                    }

                }
            }.start();
        }
    }

    /**
     * True when the link counts as connected and at least one beam is above 0. Because the
     * connection check runs first, at most one of the two toasts appears.
     */
    public static boolean checkSignalReady(boolean showMessage) {
        if (checkConnected(showMessage)) {
            return hasSignal(showMessage);
        }
        return false;
    }

    /**
     * Fails only when all ten beams are 0 or less; a single beam at 1 is enough to pass.
     */
    public static boolean hasSignal(boolean showMessage) {
        if (deviceStatus.beam1 <= 0 && deviceStatus.beam2 <= 0 && deviceStatus.beam3 <= 0 &&
                deviceStatus.beam4 <= 0 && deviceStatus.beam5 <= 0 && deviceStatus.beam6 <= 0 &&
                deviceStatus.beam7 <= 0 && deviceStatus.beam8 <= 0 && deviceStatus.beam9 <= 0 && deviceStatus.beam10 <= 0) {
            if (showMessage) {
                Toast.makeText(instance, instance.getString(R.string.please_lock_signal), Toast.LENGTH_LONG).show();
            }
            return false;
        }
        return true;
    }

    public static boolean isLocateTimeout() {
        // True once more than 10000 ms have passed since lastLocateTime: 10001 ms after the last
        // send passes, exactly 10000 does not.
        return System.currentTimeMillis() - lastLocateTime > 10000;
    }

    /**
     * Makes a new link when none exists, then starts it with both handlers, so status reports go
     * to serviceHandler and firmware replies to firmwareHandler, at the current locateInterval.
     */
    public void restartLocating() {
        if (bluetoothLink == null) {
            bluetoothLink = new DeviceCommander(getApplicationContext());
        }

        bluetoothLink.start(serviceHandler, firmwareHandler, locateInterval);
    }

    /**
     * 检查蓝牙是否连上
     */
    public static boolean checkConnected(boolean showAlert) {
        // A missing link counts as connected here; only a link that exists but is not running
        // fails, with an optional short toast.
        if (instance.bluetoothLink == null || instance.bluetoothLink.running) {
            return true;
        } else {
            if (showAlert) {
                Toast.makeText(instance, "请先连接蓝牙设备！", Toast.LENGTH_SHORT).show();
            }
            return false;
        }
    }

    /**
     * Replaces each ASCII digit with its Chinese numeral and keeps every other character, so
     * "138-0" becomes 一三八-零. handleSms uses it on a sender number before that number is spoken.
     */
    public static String toChineseDigits(String number) {
        StringBuffer result = new StringBuffer();
        for (int i = 0; i < number.length(); i++) {
            switch (number.charAt(i)) {
                case '0':
                    result.append("零");
                    break;
                case '1':
                    result.append("一");
                    break;
                case '2':
                    result.append("二");
                    break;
                case '3':
                    result.append("三");
                    break;
                case '4':
                    result.append("四");
                    break;
                case '5':
                    result.append("五");
                    break;
                case '6':
                    result.append("六");
                    break;
                case '7':
                    result.append("七");
                    break;
                case '8':
                    result.append("八");
                    break;
                case '9':
                    result.append("九");
                    break;
                default:
                    result.append(number.charAt(i));
                    break;
            }
        }
        return result.toString();
    }

    /**
     * Returned from onBind; getService gives bound clients this service object.
     */
    public class ServiceBinder extends Binder {

        public CtcService getService() {
            return CtcService.this;
        }
    }

    /**
     * One shared 1038-byte frame reused by every firmware step: command at offsets 4-5, address at
     * 6-9, up to 1024 data bytes at 10-1033, CRC at 1034-1035. Each message refills it, so a frame
     * must be sent before the next message rewrites it.
     */
    private static byte[] frameBuffer = new byte[1038];
    private static final byte[] frameHeader = {0x55, (byte) 0xaa, (byte) 0xff, 0x00};
    private static final byte[] frameTail = {(byte) 0x88, 0x66};
    private static final byte[] cmdPing = {0x00, 0x11};
    private static final byte[] cmdDownloadOver = {0x00, 0x12};
    private static final byte[] cmdStart = {0x00, 0x13};
    private static final byte[] cmdData = {0x00, 0x21};
    private static final byte[] cmdDataEnd = {0x00, 0x22};
    private static final byte[] cmdSuccess = {0x00, 0x23};
    /**
     * Blocks still to send. START sets it to firmwareSize / 1024 + 1, for example 3 for a
     * 2500-byte image, and each DOWNLOAD lowers it by one.
     */
    private static int blockCount;
    /**
     * Offset of the block last sent. It grows by 1024 per DOWNLOAD and is reset to 0 after the end
     * frame, so the next transfer starts at offset 0 again.
     */
    private static int blockAddress;
    private static ChipCodec chipCodec;

    /**
     * Set at START and cleared on a failed check or on EXIT.
     */
    private static boolean transferring;
    /**
     * Drives the firmware download one step per message, chosen by the "field" string: START
     * erases, CLEAR sends block 0, each DOWNLOAD sends the next block or the end frame,
     * DOWNLOADOVER asks for verification, CHECK compares the device's CRC with the image, and EXIT
     * ends the session. blockCount, blockAddress and firmwareData carry state between steps, so
     * the steps must come in that order.
     */
    static Handler firmwareHandler = new Handler() {

        @Override
        public void handleMessage(final Message msg) {
            final Message msg_ = obtainMessage();
            // Each message starts from a fresh frame, so bytes from the previous step never leak
            // into this one.
            initFrameBuffer();
            Bundle str = msg.getData();
            String field = str.getString("field");
            if (field.equalsIgnoreCase("START")) {
                transferring = true;
                // The link is silenced and marked stopped so normal traffic does not mix with the
                // firmware frames.
                instance.bluetoothLink.setSilent(true);
                if (instance.bluetoothLink != null) {
                    instance.bluetoothLink.markStopped();
                }
                firmwareData = chipCodec.loadFirmware();
                // A 2500-byte image gives 2500 / 1024 + 1 = 3 blocks, of 1024, 1024 and 452 bytes.
                blockCount = (chipCodec.firmwareSize() / 1024) + 1;
                byte[] binprogcrc = new byte[1030];
                msg_.obj = "擦除...";
                System.arraycopy(cmdStart, 0, frameBuffer, 4, 2);
                System.arraycopy(chipCodec.addressBytes(deviceAddress), 0, frameBuffer, 6, 4);
                System.arraycopy(chipCodec.firmwareChecksum(), 0, frameBuffer, 10, 4);
                // The CRC covers the 1030 bytes from the command through the end of the data area,
                // offsets 4 to 1033, and is placed right after them at 1034; every step below
                // repeats this.
                System.arraycopy(frameBuffer, 4, binprogcrc, 0, 1030);
                System.arraycopy(chipCodec.crc16(binprogcrc), 0, frameBuffer, 1034, 2);
                if (instance.bluetoothLink != null) {
                    instance.bluetoothLink.sendRaw(frameBuffer);
                }
            } else if (field.equalsIgnoreCase("CLEAR")) {
                // Sends the first block at address 0: the whole image when it fits in one block,
                // otherwise its first 1024 bytes.
                byte[] binprogcrc = new byte[1030];
                msg_.obj = "更新" + 0 + "/" + blockCount;
                System.arraycopy(cmdData, 0, frameBuffer, 4, 2);
                System.arraycopy(chipCodec.addressBytes(0), 0, frameBuffer, 6, 4);
                if (blockCount == 1) {
                    System.arraycopy(firmwareData, 0, frameBuffer, 10, chipCodec.firmwareSize());
                } else {
                    System.arraycopy(firmwareData, 0, frameBuffer, 10, 1024);
                }
                System.arraycopy(frameBuffer, 4, binprogcrc, 0, 1030);
                System.arraycopy(chipCodec.crc16(binprogcrc), 0, frameBuffer, 1034, 2);
                if (instance.bluetoothLink != null) {
                    instance.bluetoothLink.sendRaw(frameBuffer);
                }
            } else {
                if (field.equalsIgnoreCase("DOWNLOAD")) {
                    // Each DOWNLOAD is taken as the go-ahead for the next block. For 2500 bytes,
                    // the first DOWNLOAD leaves 2 blocks and sends 1024 bytes from offset 1024;
                    // the second leaves 1 and sends 2500 % 1024 = 452 bytes from 2048; the third
                    // reaches 0 and sends the end frame.
                    blockCount--;
                    // Done count equals total minus remaining, so 3 total with 2 remaining shows
                    // 更新1/3.
                    msg_.obj = "更新" + ((chipCodec.firmwareSize() / 1024 + 1) - blockCount) + "/"
                            + (chipCodec.firmwareSize() / 1024 + 1);
                    byte[] binprogcrc = new byte[1030];
                    if (blockCount > 0) {
                        blockAddress = blockAddress + 1024;
                        if (blockAddress % 1024 != 0) {
                            Log.d("CtcService",
                                    "起始地址不是1024整数倍！addr=" + Integer.toString(blockAddress));
                        }
                        System.arraycopy(cmdData, 0, frameBuffer, 4, 2);
                        System.arraycopy(chipCodec.addressBytes(blockAddress), 0, frameBuffer, 6, 4);
                        // The last data block carries only the remainder of the image; the rest of
                        // the data area stays padding.
                        if (blockCount == 1) {
                            System.arraycopy(firmwareData, blockAddress, frameBuffer, 10,
                                    chipCodec.firmwareSize() % 1024);
                        } else {
                            System.arraycopy(firmwareData, blockAddress, frameBuffer, 10, 1024);
                        }
                        System.arraycopy(frameBuffer, 4, binprogcrc, 0, 1030);
                        System.arraycopy(chipCodec.crc16(binprogcrc), 0, frameBuffer, 1034, 2);
                        Log.d("addr", Integer.toString(blockAddress));
                        if (instance.bluetoothLink != null) {
                            instance.bluetoothLink.sendRaw(frameBuffer);
                        }
                    } else {
                        // 数据帧最后帧
                        System.arraycopy(cmdDataEnd, 0, frameBuffer, 4, 2);
                        System.arraycopy(frameBuffer, 4, binprogcrc, 0, 1030);
                        System.arraycopy(chipCodec.crc16(binprogcrc), 0, frameBuffer, 1034, 2);
                        // Resetting here lets the next transfer's DOWNLOAD steps count from offset
                        // 0 again.
                        blockAddress = 0;
                        if (instance.bluetoothLink != null) {
                            instance.bluetoothLink.sendRaw(frameBuffer);
                        }
                    }
                } else if (field.equalsIgnoreCase("DOWNLOADOVER")) {
                    // Frames the device address and the image checksum from chipCodec under the
                    // download-over command, the same layout START uses.
                    byte[] binprogcrc = new byte[1030];
                    msg_.obj = "校验...";
                    System.arraycopy(cmdDownloadOver, 0, frameBuffer, 4, 2);
                    System.arraycopy(chipCodec.addressBytes(deviceAddress), 0, frameBuffer, 6, 4);
                    System.arraycopy(chipCodec.firmwareChecksum(), 0, frameBuffer, 10, 4);
                    System.arraycopy(frameBuffer, 4, binprogcrc, 0, 1030);
                    System.arraycopy(chipCodec.crc16(binprogcrc), 0, frameBuffer, 1034, 2);
                    if (instance.bluetoothLink != null) {
                        instance.bluetoothLink.sendRaw(frameBuffer);
                    }
                } else if (field.equalsIgnoreCase("CHECK")) {
                    byte[] checksum = new byte[2];
                    // Bytes 14 and 15 of the raw reply in "all" hold the device's CRC; they must
                    // equal the CRC16 of the whole firmware image.
                    System.arraycopy(str.getByteArray("all"), 14, checksum, 0, 2);
                    byte[] checksum2 = chipCodec.crc16(firmwareData);
                    if (!Arrays.equals(checksum2, checksum)) {
                        // On a mismatch the session is torn down: the link leaves silent mode,
                        // SET_PIN goes out with download 1, codec and image are dropped, and the
                        // link's threads restart at locateInterval. Nothing is sent back to the
                        // device.
                        msg_.obj = "校验失败";
                        transferring = false;
                        instance.bluetoothLink.setSilent(false);
                        Intent intent = new Intent("com.borqs.beidou.intent.action.SET_PIN");
                        intent.putExtra("download", 1);
                        instance.sendBroadcast(intent);
                        chipCodec = null;
                        firmwareData = null;
                        if (instance.bluetoothLink != null) {
                            instance.bluetoothLink.startThreads(locateInterval);
                        }
                        return;
                    }
                    byte[] binprogcrc = new byte[1030];
                    msg_.obj = "校验成功并退出更新...";
                    // 发送校验成功指令
                    System.arraycopy(cmdSuccess, 0, frameBuffer, 4, cmdSuccess.length);
                    // Only the success command is set; the address and data areas stay padding
                    // before the CRC is added.
                    System.arraycopy(frameBuffer, 4, binprogcrc, 0, 1030);
                    System.arraycopy(chipCodec.crc16(binprogcrc), 0, frameBuffer, 1034, 2);
                    if (instance.bluetoothLink != null) {
                        instance.bluetoothLink.sendRaw(frameBuffer);
                    }
                } else if (field.equalsIgnoreCase("EXIT")) {
                    // Ends a verified transfer with the same teardown as a failed check, but the
                    // SET_PIN broadcast also carries power 0 and the link's threads are not
                    // restarted here.
                    transferring = false;
                    instance.bluetoothLink.setSilent(false);
                    Intent intent2 = new Intent("com.borqs.beidou.intent.action.SET_PIN");
                    intent2.putExtra("download", 1);
                    intent2.putExtra("power", 0);
                    instance.sendBroadcast(intent2);
                    chipCodec = null;
                    firmwareData = null;
                    if (instance.bluetoothLink != null) {
                        instance.bluetoothLink.setSilent(false);
                    }
                    msg_.obj = true;
                }
            }
        }
    };


    // 帧格式：4字节帧头 + 1030字节命令及数据 + 2字节CRC + 2字节帧尾，空位以 'w' 填充
    private static void initFrameBuffer() {
        // Padding goes in first and the header and tail are laid over it, so data shorter than
        // 1024 bytes leaves padding behind it.
        for (int i = 0; i < frameBuffer.length; i++) {
            frameBuffer[i] = 'w';
        }
        System.arraycopy(frameHeader, 0, frameBuffer, 0, 4);
        System.arraycopy(frameTail, 0, frameBuffer, 1036, 2);
    }

    /**
     * Main dispatcher for the link. Message 100 shows the send-position toast; every other message
     * carries a Bundle whose "field" selects one branch. Most incoming-record branches acknowledge
     * with sendCounter, store the packet number in ConfigStore and reset repeatCount, while UI
     * work is posted 300 ms later through DelayedRunner.
     */
    public static class MessageHandler extends Handler {
        /**
         * Reply addresses of position requests still being answered. Each scheduleLocate spaces
         * its first run by the size of this list, and an entry leaves when its position is sent or
         * the user declines.
         */
        ArrayList<Long> pendingCallers = new ArrayList<>();
        /**
         * Held weakly, so a queued message does not keep a destroyed service reachable.
         */
        private WeakReference<CtcService> serviceRef;
        /**
         * Counts duplicate reports for $HZXX cfxx; most accepted records reset it to 0.
         */
        int repeatCount = 0;

        public MessageHandler(CtcService service) {
            serviceRef = new WeakReference<>(service);
        }

        @Override
        public void handleMessage(Message msg) {
            final CtcService service = serviceRef.get();
            // Message 100 comes from the two sendLocation helpers, with the target address in obj.
            if (msg.what == 100) {
                Toast.makeText(service, "发送我的位置到：" + msg.obj, Toast.LENGTH_SHORT).show();
                return;
            }
            final Bundle getHandableData = msg.getData();
            // A missing field reads as an empty string, which matches no branch and falls through
            // to super.handleMessage.
            String strBeginFlag = getHandableData.getString("field", "");
            StringBuilder contentBuilder = new StringBuilder();
            if (null == strBeginFlag) {
                System.out.println("strBeginFlag = null");
                return;
            }
            // Answers the device: data equal to $TXXX turns the state on, and any other value,
            // null included, turns it off.
            if (strBeginFlag.equals("replyToDevice")) {
                String str = getHandableData.getString("data");
                if ("$TXXX".equals(str)) {
                    service.bluetoothLink.sendStateOn();
                } else {
                    service.bluetoothLink.sendStateOff();
                }
            } else if (strBeginFlag.equalsIgnoreCase("$ZTXX")) {
                // Copies the Beidou, GPRS and readiness flags and marks the link ready; no
                // broadcast follows, so listeners see these values with the next status broadcast.
                DeviceStatus deviceInfo = (DeviceStatus) getHandableData.get("data");
                deviceStatus.bdStatus = deviceInfo.bdStatus;
                deviceStatus.gprsStatus = deviceInfo.gprsStatus;
                deviceStatus.bdReady = deviceInfo.bdReady;
                service.bluetoothLink.ready = true;
                System.out.println("BDStatus:" + (deviceStatus.bdStatus == 0 ? "正常工作" : "未工作"));

            } else if (strBeginFlag.equalsIgnoreCase("$ICXX")) {
                service.bluetoothLink.ready = true;
                DeviceStatus deviceInfo = (DeviceStatus) getHandableData.get("data");
                deviceStatus.icAddress = deviceInfo.icAddress;
                deviceStatus.icType = deviceInfo.icType;
                deviceStatus.icEncrypted = deviceInfo.icEncrypted;
                deviceStatus.icFeature = deviceInfo.icFeature;
                deviceStatus.locateSeconds = deviceInfo.locateSeconds;
                deviceStatus.icLevel = deviceInfo.icLevel;
                deviceStatus.icLength = deviceInfo.icLength;
                // The card's locate period replaces the global interval and the link's retry
                // interval, so later countdowns and reply timers use the new value.
                locateInterval = deviceStatus.locateSeconds;
                service.bluetoothLink.setRetryInterval(locateInterval);
                service.updateForegroundNotification();
                service.sendStatusBroadcast();
                // Address 0 means no card was read; the exit broadcast is sent and the segment
                // check is skipped.
                if (deviceStatus.icAddress == 0) {
                    sendExitBroadcast("未读到IC卡信息！");
                    System.out.println("没读到IC卡地址");
                    return;
                }
                // The address must fall inside one of the inclusive number segments from $IDSC.
                // Segment 1000-1999 accepts 1500 and 1999 but not 2000; with a segment count of 0
                // nothing matches and the exit broadcast is sent, so $IDSC has to be handled
                // first.
                boolean found = false;
                for (int i = 0; i < deviceStatus.numberSegmentCount; i++) {
                    if (deviceStatus.icAddress >= deviceStatus.numberStarts[i]
                            && deviceStatus.icAddress <= deviceStatus.numberEnds[i]) {
                        found = true;
                        break;
                    }
                }
                System.out.println("ICXX,地址:" + deviceStatus.icAddress);
                System.out.println("ICXX,用户特征:" + deviceStatus.icFeature);
                System.out.println("ICXX,加密否:" + deviceStatus.icEncrypted);
                System.out.println("ICXX,等级:" + deviceStatus.icLevel);
                System.out.println("ICXX,通信长度:" + deviceStatus.icLength);
                if (!found) {
                    sendExitBroadcast("号码匹配错误!");
                    return;
                }
            } else if (strBeginFlag.equalsIgnoreCase("$BBXX")) {
                service.bluetoothLink.ready = true;
                // Copies the three version strings; they reach listeners only with the next status
                // broadcast.
                DeviceStatus deviceInfo = (DeviceStatus) getHandableData.get("data");
                deviceStatus.versionBd = deviceInfo.versionBd;
                deviceStatus.versionMcu = deviceInfo.versionMcu;
                deviceStatus.versionMachine = deviceInfo.versionMachine;
                contentBuilder.append("versionBD:" + deviceStatus.versionBd + "\r\n")
                        .append("versionMachine:" + deviceStatus.versionMachine + "\r\n")
                        .append("versionMCU:" + deviceStatus.versionMcu + "\r\n");
                System.out.println("版本信息：" + contentBuilder.toString());

            } else if (strBeginFlag.equalsIgnoreCase("$ZJXX")) {
                service.bluetoothLink.ready = true;
                // Takes the hardware, battery and inbound state plus beams 1 to 6; beams 7 to 10
                // keep their last values, which $BDBSI supplies.
                DeviceStatus deviceInfo = (DeviceStatus) getHandableData.get("data");
                deviceStatus.icStatus = deviceInfo.icStatus;
                deviceStatus.hardwareStatus = deviceInfo.hardwareStatus;
                deviceStatus.batteryLevel = deviceInfo.batteryLevel;
                deviceStatus.inboundStatus = deviceInfo.inboundStatus;
                deviceStatus.hzData = deviceInfo.hzData;
                deviceStatus.beam1 = deviceInfo.beam1;
                deviceStatus.beam2 = deviceInfo.beam2;
                deviceStatus.beam3 = deviceInfo.beam3;
                deviceStatus.beam4 = deviceInfo.beam4;
                deviceStatus.beam5 = deviceInfo.beam5;
                deviceStatus.beam6 = deviceInfo.beam6;
                // Example: the signal is lost at t and comes back at t+5 s. locateSent drops to
                // false, but less than 10 s have passed since the last send, so nothing is sent
                // and locateSent becomes true again; no trigger follows until the signal is lost
                // once more.
                if (checkSignalReady(false)) {
                    if (!service.locateSent && isLocateTimeout()) {
                        service.bluetoothLink.sendCounter(212887);
                        lastLocateTime = System.currentTimeMillis();
                    }
                    service.locateSent = true;
                } else {
                    service.locateSent = false;
                }
                service.updateForegroundNotification();
                service.sendStatusBroadcast();
            } else if (strBeginFlag.equalsIgnoreCase("$TXXX")) {
                // Stores an incoming message through handleSms. The packet number is saved and
                // repeatCount reset only after the insert succeeds, so a failed insert leaves the
                // stored packet number unchanged.
                PacketInfo sms = (PacketInfo) msg.obj;
                int realSenderAddress = getHandableData.getInt("realSenderAddress");
                boolean rv = handleSms(sms, realSenderAddress);
                if (rv) {
                    int packetNumber = getHandableData.getInt("packetNumber", -1);
                    if (packetNumber != -1) {
                        ConfigStore.getInstance(service).setLastPacketNum(packetNumber);
                    }
                    repeatCount = 0;
                }
            } else if (strBeginFlag.equalsIgnoreCase("$DWXX")) {
                // Own position: stored as kind 1 under this device's IC address with now as both
                // times, then passed to the application's location source.
                GeoPoint gpsData = (GeoPoint) getHandableData.getSerializable("data");
                Location location = new Location(
                        String.valueOf(deviceStatus.icAddress), "", 1,
                        DateUtil.now(), gpsData.longitude, gpsData.latitude, "", DateUtil.now());
                service.messageStore.insertLocation(location);
                app.locationSource.onLocationChanged(gpsData);
            } else if (strBeginFlag.equalsIgnoreCase("$SJXX")) {
                // The whole report bundle is forwarded unchanged as the time-refresh broadcast.
                Intent intent = new Intent("com.ctc.csmsv2bluetooth.intent.action.BDTIME_REFRESH");
                intent.putExtras(getHandableData);
                service.sendBroadcast(intent);
            } else if (strBeginFlag.equalsIgnoreCase("$FKXX")) {
                // Feedback for a sent command. HZSQ and HZSZ feedback is ignored; any other
                // updates the record status and may pace sending.
                String ftype = getHandableData.getString("command");
                if ("HZSQ".equals(ftype) || "HZSZ".equals(ftype)) {
                    return;
                } else {
                    String finfo = getHandableData.getString("$FKXX");
                    int flag = getHandableData.getInt("flag", -1);
                    int waitTime = getHandableData.getInt("wait_time", -1);
                    // Status 2 when flag is 0 or a wait time above 0 came back, otherwise 3: flag
                    // 1 with wait_time 30 gives 2, flag 1 with no wait time gives 3.
                    int status = flag == 0 || waitTime > 0 ? 2 : 3;
                    service.bluetoothLink.updateRecordStatus(status, -1);
                    if ("DWSQ".equals(ftype)) {
                        ftype = "定位申请";
                    }
                    final boolean isTxsq = "TXSQ".equals(ftype);
                    contentBuilder.append(isTxsq ? "" : ftype).append(finfo);
                    // Toast and pacing happen only when no countdown is running; while one runs,
                    // only the record status and the log change.
                    if (countdownSeconds < 0) {
                        Toast.makeText(service, contentBuilder.toString(), Toast.LENGTH_SHORT).show();
                        if (flag == 0) {
                            startCountdown(1);
                            if (isTxsq) {
                                service.sendBroadcast(new Intent("com.ctc.csmsv2bluetooth.intent.action.receive_fkxx"));
                            }
                        } else if (waitTime != -1) {
                            startCountdown(1);
                            // With no countdown running (Beidou mode with a network) only the
                            // sending waits.
                            if (countdownSeconds >= 0) {
                                countdownSeconds += waitTime;
                            }
                            service.bluetoothLink.delaySending(Math.max(countdownSeconds, waitTime));
                        }
                    }
                    Log.i("CtcService", "fkxx:" + contentBuilder.toString());
                }

            } else if (strBeginFlag.equalsIgnoreCase("$YHXX")) {
                String type = getHandableData.getString("$YHXX");
                // The sub-type string picks the branch in handleSettings.
                handleSettings(getHandableData, type);
            } else if (strBeginFlag.equalsIgnoreCase("$CPSI")) {
                String data_ = getHandableData.getString("validity");
                String longitudeID = getHandableData.getString("longitudeID");
                String longitude = getHandableData.getString("longitude");
                String latitudeID = getHandableData.getString("latitudeID");
                String latitude = getHandableData.getString("latitude");
                String altitude = getHandableData.getString("altitude");
                String speed = getHandableData.getString("speed");
                String direction = getHandableData.getString("direction");
                String time = getHandableData.getString("time");
            } else if (strBeginFlag.equalsIgnoreCase("$GIRT")) {
                // Another terminal's position. It is counted for the notification title, stored as
                // kind 2 with the sender's own time, and acknowledged only after the insert
                // succeeds; a failed insert returns with no acknowledgement and no packet number
                // saved.
                locationCount++;
                final GeoPoint gpsData = (GeoPoint) getHandableData.getSerializable("data");
                final Location location = new Location(
                        String.valueOf(gpsData.bid),
                        "",
                        2,
                        gpsData.time,
                        gpsData.longitude,
                        gpsData.latitude,
                        "", DateUtil.now());
                try {
                    location.id = service.messageStore.insertLocation(location);
                } catch (Exception e) {
                    ThrowableExtension.printStackTrace(e);
                    return;
                }
                service.bluetoothLink.sendCounter(getHandableData.getInt("realSenderAddress"));
                int packetNumber = getHandableData.getInt("packetNumber", -1);
                if (packetNumber != -1) {
                    service.settingsStore.setLastPacketNum(packetNumber);
                }
                repeatCount = 0;
                // After 300 ms the position is broadcast. The notification is skipped while
                // MainActivity is on top showing page 1, which also resets locationCount, and the
                // alert plays either way.
                DelayedRunner.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent("receive_others_location");
                        intent.putExtra("location_info", location);
                        service.sendBroadcast(intent);
                        if (service.isActivityTop(MainActivity.class)
                                && MainActivity.instance.currentIndex == 1) {
                            locationCount = 0;
                        } else {
                            notifyLocation(location);
                        }
                        vibrateAndRingtone();
                    }
                }, 300);

            } else if (strBeginFlag.equalsIgnoreCase("$GPCO")) {
                try {
                    // 解析调位指令消息
                    final int frequnce = getHandableData.getInt("frequnce");
                    final boolean isCenterForward = getHandableData.getBoolean("isCenterForward");
                    final int destType = getHandableData.getInt("destType");
                    final int callLocationMode = getHandableData.getInt("callLocationMode", 1);
                    final int reportType = getHandableData.getInt("reportType");
                    final long replyAddress = getHandableData.getLong("replyAddress");
                    final String dateSent = getHandableData.getString("dateSent", DateUtil.now());
                    // The caller is added before any reply is scheduled, because scheduleLocate
                    // spaces its first run by the size of this list.
                    pendingCallers.add(replyAddress);
                    service.bluetoothLink.sendCounter(getHandableData.getInt("realSenderAddress"));
                    contentBuilder.append(DeviceCommander.describeStatus(destType)).append(replyAddress)
                            .append("调我的位置");
                    DelayedRunner.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (callLocationMode == 0) {
                                Toast.makeText(service, contentBuilder.toString(), Toast.LENGTH_LONG).show();
                            }
                            if (callLocationMode == 1) {
                                GlobalDialogActivity.DialogBuilder builder = new GlobalDialogActivity.DialogBuilder()
                                        .setTitle(service.getString(R.string.attention))
                                        .setMessage(replyAddress + "调位，是否同意？")
                                        .setCancelable(true)
                                        .setPositiveButton("是", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                String msg = DeviceCommander.describeStatus(destType) + "调位：同意";
                                                service.messageStore.insertLocation(
                                                        String.valueOf(replyAddress), "", 9,
                                                        dateSent, 0.0d, 0.0d, msg, DateUtil.now());
                                                // Agreement is recorded as kind 9 with zero
                                                // coordinates before the reply is scheduled.
                                                scheduleLocate(isCenterForward, destType, reportType, replyAddress);
                                            }

                                        }).setNegativeButton("否", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // replyAddress is a long, so it is boxed to Long and
                                                // the matching value is removed, not an index.
                                                pendingCallers.remove(replyAddress);
                                                dialog.cancel();
                                            }
                                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                                            @Override
                                            public void onCancel(DialogInterface dialog) {
                                                String msg = DeviceCommander.describeStatus(destType) + "调位：拒绝";
                                                service.messageStore.insertLocation(
                                                        String.valueOf(replyAddress), dateSent, 9,
                                                        dateSent, 0.0d, 0.0d, msg, DateUtil.now());
                                            }
                                        });
                                GlobalDialogActivity.launch(service, builder);
                                vibrateAndRingtone();
                            } else {
                                // Forced requests skip the dialog but are still recorded as kind 9
                                // before the reply is scheduled.
                                String msg = DeviceCommander.describeStatus(destType) + "强制调位";
                                service.messageStore.insertLocation(
                                        String.valueOf(replyAddress), dateSent, 9,
                                        dateSent, 0.0d, 0.0d, msg, DateUtil.now());
                                scheduleLocate(isCenterForward, destType, reportType, replyAddress);
                            }
                        }
                    }, 300);
                    // The packet number is saved at once, before the user has answered the dialog.
                    int packetNumber = getHandableData.getInt("packetNumber", -1);
                    if (packetNumber != -1) {
                        service.settingsStore.setLastPacketNum(packetNumber);
                    }
                    repeatCount = 0;
                } catch (NumberFormatException e) {
                    ThrowableExtension.printStackTrace(e);
                }

            } else if (strBeginFlag.equalsIgnoreCase("$VERO")) {
                String versionBD = getHandableData.getString("properValue");
                String softwareVersion = getHandableData.getString("checkSum");
                // Only these two version strings are accepted; they become MyApplication.appKey
                // and mark the link ready, and any other value triggers the exit broadcast.
                if ("C01T08C26V".equals(versionBD)
                        || "C01T08C26Q".equals(versionBD)) {
                    System.out.println("校验成功");
                    service.bluetoothLink.ready = true;
                    MyApplication.appKey = versionBD;
                } else {
                    sendExitBroadcast("软件较验出错，不能工作!");
                }

            } else if (strBeginFlag.equalsIgnoreCase("$IDSC")) {
                // Stores the number segments read by the $ICXX address check and broadcasts them;
                // the count is used to index both arrays.
                int count = getHandableData.getInt("validCount");
                int[] starts = getHandableData.getIntArray("numberStart");
                int[] ends = getHandableData.getIntArray("numberEnd");
                deviceStatus.numberSegmentCount = count;
                deviceStatus.numberStarts = starts;
                deviceStatus.numberEnds = ends;
                service.sendStatusBroadcast();
                for (int i = 0; i < count; i++) {
                    System.out.println("号码段" + (i + 1) + ":" + starts[i] + " - " + ends[i]);
                }
            } else if (strBeginFlag.equalsIgnoreCase("HZXX")) {
                // 收到回执信息
                final int packetNumber;
                // A receipt report; its "HZXX" value selects the reaction.
                String str = getHandableData.getString("HZXX");
                // Duplicates are counted and acknowledged only on every fifth one: the fifth
                // duplicate in a row sends sendCounter and resets the count. The early return
                // skips the arrears update below.
                if ("cfxx".equals(str)) {
                    repeatCount++;
                    System.out.print("收到重复信息:" + repeatCount);
                    if (repeatCount >= 5) {
                        service.bluetoothLink.sendCounter(getHandableData.getInt("realSenderAddress"));
                        repeatCount = 0;
                    }
                    return;
                } else if ("czcg".equals(str)) {
                    // 充值成功
                    service.bluetoothLink.sendCounter(getHandableData.getInt("realSenderAddress"));
                    int packetNumber2 = getHandableData.getInt("packetNumber", -1);
                    if (packetNumber2 != -1) {
                        service.settingsStore.setLastPacketNum(packetNumber2);
                    }
                    DelayedRunner.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(service, "您已充值可正常使用", Toast.LENGTH_LONG).show();
                        }
                    }, 300);
                } else if ("received".equals(str)) {
                    packetNumber = getHandableData.getInt("packetNumber", -1);
                    // Marks the sent record with this packet number as status 4 once the other
                    // side confirms receipt.
                    service.bluetoothLink.updateRecordStatus(4, packetNumber);
                    AppLog.logDebug("对方收到, 原报文序号:%s", packetNumber);
                } else {
                    DelayedRunner.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(service, str, Toast.LENGTH_LONG).show();
                        }
                    }, 300);

                }
                // The current flag is the default for a missing isArrears, so a missing key keeps
                // the state: when already in arrears the pause and the store run again, otherwise
                // nothing happens. An explicit false while in arrears resumes sending and clears
                // the stored flag.
                if (getHandableData.getBoolean("isArrears", service.arrears)) {
                    service.arrears = true;
                    service.bluetoothLink.pauseSending();
                    service.settingsStore.setArrearsFlag(true);
                } else if (service.arrears) {
                    service.arrears = false;
                    instance.bluetoothLink.resumeSending();
                    service.settingsStore.setArrearsFlag(false);
                }
                repeatCount = 0;

            } else if (strBeginFlag.equalsIgnoreCase("$CPUV")) {
                String cpuVersion = getHandableData.getString("CPU_Version");
                deviceStatus.cpuVersion = cpuVersion;
                System.out.println("CPU VERSION: " + cpuVersion);
                service.sendStatusBroadcast();
            } else if (strBeginFlag.equalsIgnoreCase("$SARP")) {
                int setSuccess = getHandableData.getInt("set_success");
                System.out.println("回执状态设置为：" + setSuccess);
            } else if (strBeginFlag.equalsIgnoreCase("ZHXX")) {
                // Account information: acknowledged, forwarded after 300 ms as the account_info
                // broadcast with the full bundle, and saved to ConfigStore.
                service.bluetoothLink.sendCounter(getHandableData.getInt("realSenderAddress"));
                final Bundle payload = getHandableData;
                DelayedRunner.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent intent = new Intent("com.ctc.csmsv2bluetooth.intent.action.account_info");
                        intent.putExtras(payload);
                        service.sendBroadcast(intent);
                    }
                }, 300);

                String queryTime = getHandableData.getString("queryTime");
                String accountType = getHandableData.getString("accountType");
                String plansType = getHandableData.getString("plansType");
                String smsSent = getHandableData
                        .getString("smsSent");
                String balance = getHandableData.getString("balance");
                String arrears = getHandableData.getString("arrears");
                String expired = getHandableData.getString("expired");
                String payTime = getHandableData.getString("payTime");
                service.settingsStore.saveAccountInfo(accountType,
                        plansType, smsSent, balance, arrears, expired,
                        payTime, queryTime);
                // This branch can set arrears but never clears it; clearing comes only from $HZXX.
                if (getHandableData.getBoolean("isArrears")) {
                    service.arrears = true;
                    service.bluetoothLink.pauseSending();
                    service.settingsStore.setArrearsFlag(true);
                    Toast.makeText(service, "您已欠费", Toast.LENGTH_SHORT).show();
                }
                int packetNumber = getHandableData.getInt("packetNumber", -1);
                if (packetNumber != -1) {
                    service.settingsStore.setLastPacketNum(packetNumber);
                }
                repeatCount = 0;

            } else if (strBeginFlag.equalsIgnoreCase("BJXX")) {
                // Alarm or safety report from another terminal. Type 0xa7 is stored as kind 4 with
                // the alarm text; any other type is stored as kind 5 with the safety text.
                service.bluetoothLink.sendCounter(getHandableData.getInt("realSenderAddress"));
                final Bundle payload = getHandableData;

                DelayedRunner.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        String alarmType = payload.getString("content");
                        byte type = payload.getByte("type");
                        final GeoPoint gpsData = (GeoPoint) payload.getSerializable("pos");
                        final Location location = new Location(gpsData.bid, "",
                                type == (byte) 0xa7 ? 4 : 5,
                                gpsData.time, gpsData.longitude, gpsData.latitude, alarmType,
                                DateUtil.now());
                        service.messageStore.insertLocation(location);

                        String name = ContactsHelper.getInstance(service).lookupName(gpsData.bid);
                        GlobalDialogActivity.DialogBuilder dialogBuilder = new GlobalDialogActivity.DialogBuilder()
                                .setTitle(service.getString(R.string.attention))
                                .setMessage(name + (type == (byte) 0xa7 ? "向您报警:" + alarmType + "！！！" :
                                        "向您报平安:" + alarmType + "！"))
                                .setPositiveButton("确定", new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent intent = new Intent("receive_sos_location");
                                        intent.putExtra("location_info_sos",
                                                location);
                                        service.sendBroadcast(intent);
                                        Intent i = new Intent(service, MainActivity.class);
                                        i.putExtra("type", "location_info_sos");
                                        i.putExtra("location_info_sos",
                                                location);
                                        // NEW_TASK is needed because the activity is started from
                                        // a service context; CLEAR_TOP brings an existing
                                        // MainActivity to the front.
                                        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                                        service.startActivity(i);
                                    }
                                })
                                .setOnShowListener(new DialogInterface.OnShowListener() {
                                    @Override
                                    public void onShow(DialogInterface dialog) {
                                        // For 0xa7 the ringtone loops and the vibration pattern
                                        // repeats from index 0 until the dialog is dismissed;
                                        // other types get one pass of the normal alert.
                                        if (type == (byte) 0xa7) {
                                            Uri alert = Uri.parse("android.resource://" + service.getPackageName() + "/2131558400");
                                            RingtonePlayer.getInstance(service).play(alert, true);
                                            service.vibrator.vibrate(vibratePattern, 0);
                                        } else {
                                            vibrateAndRingtone();
                                        }
                                    }
                                })
                                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        if (type == (byte) 0xa7) {
                                            RingtonePlayer.getInstance(service).stop();
                                            service.vibrator.cancel();
                                        }
                                    }
                                });
                        GlobalDialogActivity.launch(service, dialogBuilder);
                    }
                }, 300);

                int packetNumber = getHandableData.getInt("packetNumber", -1);
                if (packetNumber != -1) {
                    service.settingsStore.setLastPacketNum(packetNumber);
                }
                repeatCount = 0;

            } else if (strBeginFlag.equalsIgnoreCase("BDHM")) {
                // Stores the bound number and announces it; an empty or missing value is dropped.
                String str = getHandableData.getString("BDHM", "");
                if (TextUtils.isEmpty(str)) return;
                service.settingsStore.setBindedNumber(str);
                service.sendBroadcast(new Intent("com.ctc.csmsv2bluetooth.intent.action.bind_number"));

            } else if (strBeginFlag.equalsIgnoreCase("GPSXX")) {
                // Ignored while locating is not allowed and the location mode is the Beidou one.
                if (!LocationFragment.locateAllowed && LocationFragment.locationMode.equals(service.getString(R.string.location_mode_bd)))
                    return;
                String sentencePrefix = getHandableData.getString("type", "");
                GeoPoint info = (GeoPoint) getHandableData.getSerializable("posInfo");
                // GPGGA updates only altitude. GPRMC updates position, speed, time and direction,
                // kept raw in locationData and converted in lastLocation; the update_gps broadcast
                // follows either sentence.
                if ("GPGGA".equals(sentencePrefix)) {
                    app.lastLocation.setAltitude(info.altitude);
                    app.locationData.altitude = info.altitude;
                } else if ("GPRMC".equals(sentencePrefix)) {
                    app.locationData.longitude = info.longitude;
                    app.locationData.latitude = info.latitude;
                    app.locationData.speed = info.speed;
                    app.locationData.time = info.time;
                    app.locationData.direction = info.direction;
                    // LatLng takes latitude first, so the two values are passed in the opposite
                    // order from the report's longitude and latitude fields.
                    LatLng converted = CoordinateUtil.convertFromGps(new LatLng(info.latitude, info.longitude));
                    app.lastLocation.setLongitude(converted.longitude);
                    app.lastLocation.setLatitude(converted.latitude);
                    app.lastLocation.setSpeed(info.speed);
                    app.lastLocation.setTime(info.time);
                    app.lastLocation.setDirection(info.direction);
                }
                service.sendBroadcast(new Intent("android.intent.vechicle.action.update_gps"));

            } else if (strBeginFlag.equalsIgnoreCase("$WZCOT")) {
                // Stores the track-report settings; a frequency of 0 keeps the stored frequency.
                boolean autoReport = getHandableData.getBoolean("autoReport", false);
                int commanderId = getHandableData.getInt("number", 0);
                int frequency = getHandableData.getInt("frequency", 0);
                service.settingsStore.setTrackReport(autoReport);
                service.settingsStore.setCommanderId(commanderId);
                if (frequency != 0) {
                    service.settingsStore.setTrackReportFrequency(frequency);
                }
            } else if ("$HZDXX".equals(strBeginFlag)) {
                int data = getHandableData.getInt("data");
                boolean isReport = getHandableData.getBoolean("continue_location_report");
                service.settingsStore.setContinueLocationReport(isReport);
                deviceStatus.hzData = data;
                service.sendStatusBroadcast();
            } else if ("$WZSET".equals(strBeginFlag)) {
                int reportAddress = getHandableData.getInt("report_address", 0);
                int reportFrequency = getHandableData.getInt("report_frequency", 0);
                service.settingsStore.setReportAddress(reportAddress);
                service.settingsStore.setReportFrequency(reportFrequency);
            } else if ("$ZDDWS".equals(strBeginFlag)) {
                int locate_freq = getHandableData.getInt("locate_frequency", 0);
                // Any locate_frequency other than 0x46 is stored and sets continueLocate to true;
                // 0x46 sets it to false and keeps the stored frequency. A missing value reads as 0
                // and so counts as true.
                boolean stop_locating = locate_freq != 0x46;

                if (stop_locating) {
                    service.settingsStore.setLocateFrequency(locate_freq);
                }
                service.settingsStore.setContinueLocate(stop_locating);
            } else if ("$BDBSI".equals(strBeginFlag)) {
                // Full ten-beam signal report, skipped when deviceStatus is null, as after
                // onDestroy.
                if (deviceStatus != null) {
                    DeviceStatus info = (DeviceStatus) getHandableData.getSerializable("data");
                    deviceStatus.beam1 = info.beam1;
                    deviceStatus.beam2 = info.beam2;
                    deviceStatus.beam3 = info.beam3;
                    deviceStatus.beam4 = info.beam4;
                    deviceStatus.beam5 = info.beam5;
                    deviceStatus.beam6 = info.beam6;
                    deviceStatus.beam7 = info.beam7;
                    deviceStatus.beam8 = info.beam8;
                    deviceStatus.beam9 = info.beam9;
                    deviceStatus.beam10 = info.beam10;
                    service.updateForegroundNotification();
                    service.sendStatusBroadcast();
                }
            } else if ("$BDFKI".equals(strBeginFlag)) {
                // Starts a countdown of one locate interval and extends it by wait_time when
                // present. If a countdown was already running, the wait is still added to it; with
                // none running (Beidou mode with a network) nothing is added.
                startCountdown(1);
                // A missing wait_time reads as -1 and adds nothing.
                int waitTime = getHandableData.getInt("wait_time", -1);
                if (waitTime != -1 && countdownSeconds >= 0) {
                    countdownSeconds += waitTime;
                }
            }
            // Reached only by branches that did not return early.
            super.handleMessage(msg);
        }

        /**
         * Sends this device's position to id once a fix exists. While there is no fix, each run
         * calls sendIndex(0) and tries again one period later; the first run with a fix sends,
         * removes id from pendingCallers and stops the timer. A running countdown first delays the
         * link's sending by countdownSeconds + 1.
         */
        public void scheduleLocate(final boolean continueLocating, final int destType, final int reportType,
                                   final long id) {
            if (countdownSeconds > 0 && serviceRef.get() != null) {
                serviceRef.get().bluetoothLink.delaySending(countdownSeconds + 1);
            }
            final Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    if (app.hasLocation()) {
                        GeoPoint gpsData = app.locationData;
                        // Routing: when continuing with a non-zero destType, the id is used as is.
                        // Type 0 goes to a plain number if the id looks like one, otherwise by id.
                        // All other cases go by reportType with the id narrowed to int.
                        if (continueLocating && destType != 0) {
                            sendLocationById(destType, id, gpsData.longitude, gpsData.latitude, gpsData.speed,
                                    gpsData.altitude, gpsData.direction);
                        } else if (destType == 0) {
                            if (ContactsHelper.isValidNumber(String.valueOf(id))) {
                                sendLocationByType(2, (int) id, gpsData.longitude, gpsData.latitude, gpsData.speed,
                                        gpsData.altitude, gpsData.direction);
                            } else {
                                sendLocationById(destType, id, gpsData.longitude, gpsData.latitude, gpsData.speed,
                                        gpsData.altitude, gpsData.direction);
                            }
                        } else {
                            sendLocationByType(reportType, (int) id, gpsData.longitude, gpsData.latitude,
                                    gpsData.speed, gpsData.altitude, gpsData.direction);
                        }
                        // id is a long, so it is boxed and removed by value.
                        pendingCallers.remove(id);
                        // cancel stops this task, and timer.cancel ends the timer thread made for
                        // this request.
                        cancel();
                        timer.cancel();
                    } else {
                        CtcService service = serviceRef.get();
                        if (service != null) {
                            service.bluetoothLink.sendIndex(0);
                        }
                    }
                }
            }, (pendingCallers.size() - 1) * 1000, (locateInterval + 1) * 1000);
        }

        /**
         * Stores the message, acknowledges it and posts the notification work 300 ms later. It
         * returns true as soon as the insert succeeds, before that work has run. The store status
         * is 0 when flag is 0, otherwise -1.
         */
        public boolean handleSms(final PacketInfo sms, int realSenderAddress) {
            final CtcService service = serviceRef.get();
            if (service == null) return false;
            int newMessageId;
            try {
                newMessageId = service.messageStore.insertMessage(
                        sms.senderAddress, sms.content, sms.receiveTime, sms.sendTime, 0,
                        sms.flag == 0 ? 0 : -1,
                        1, sms.senderType);
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
                return false;
            }
            // No acknowledgement for flag 1 or for a zero sender address.
            if (sms.flag != 1 && realSenderAddress != 0) {
                service.bluetoothLink.sendCounter(realSenderAddress);
            }
            final int newMessageId_ = newMessageId;
            DelayedRunner.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent("com.ctc.csmsv2bluetooth.intent.action.receive_sms");
                    final Bundle data = new Bundle();
                    data.putInt("newMessageId", newMessageId_);
                    data.putSerializable("bd_sms_content", sms);
                    intent.putExtras(data);
                    serviceRef.get().sendBroadcast(intent);

                    // The count is raised before notifySms so the summary includes this message.
                    newSmsCount++;
                    if (!serviceRef.get().isActivityTop(ConversationDetailActivity.class)
                            && !serviceRef.get().isActivityTop(SmsFragment.class)) {
                        notifySms(sms);
                    }
                    vibrateAndRingtone();
                    // Voice readout runs only when its setting is on. A name that is still a
                    // number is spoken digit by digit, e.g. 13800 as 一三八零零.
                    if (service.settingsStore.getBoolean(service.getString(R.string.key_voice_broadcast), false)) {
                        String address = ContactsHelper.getInstance(service).lookupName(sms.senderAddress);
                        if (ContactsHelper.isValidNumber(address))
                            address = toChineseDigits(address);
                        service.voiceSpeaker.speak("收到来自:" + address + "的新信息，内容为：" + sms.content);
                    }
                }
            }, 300);

            return true;
        }

        /**
         * Applies one $YHXX settings report, selected by head, to the shared status and to
         * ConfigStore. The local deviceStatus is the incoming copy and hides the static field,
         * which is why the stored one is written as CtcService.deviceStatus.
         */
        private void handleSettings(Bundle payload, String head) {
            DeviceStatus deviceStatus = (DeviceStatus) payload.getSerializable("data");
            if ("BDDZ".equals(head)) {
                final int reportAddress = deviceStatus.reportAddress;
                CtcService.deviceStatus.reportAddress = reportAddress;
                System.out.println("上报地址：" + CtcService.deviceStatus.reportAddress);
                ConfigStore.getInstance(CtcService.instance).setReportAddress(CtcService.deviceStatus.reportAddress);
            } else if ("IPDZ".equals(head)) {
                CtcService.deviceStatus.ip = deviceStatus.ip;
                CtcService.deviceStatus.port = deviceStatus.port;
                CtcService.deviceStatus.commanderId = deviceStatus.commanderId;
                System.out.println("控制中心参数-" + " ip:" + CtcService.deviceStatus.ip + ","
                        + " port:" + CtcService.deviceStatus.port + ","
                        + " commanderID:" + CtcService.deviceStatus.commanderId);
                ConfigStore.getInstance(CtcService.instance).setIp(CtcService.deviceStatus.ip);
                ConfigStore.getInstance(CtcService.instance).setPort(
                        String.valueOf(CtcService.deviceStatus.port));
                // A commander id of 0xffffff is not stored; any other value is.
                if (CtcService.deviceStatus.commanderId != 0xffffff)
                    ConfigStore.getInstance(CtcService.instance).setCommanderId(CtcService.deviceStatus.commanderId);
                CtcService service = serviceRef.get();
                if (service != null) {
                    // Both the ip and the port go to the link's connection.
                    service.bluetoothLink.getConnection().connect(CtcService.deviceStatus.ip);
                    service.bluetoothLink.getConnection().setPort(CtcService.deviceStatus.port);
                }
            } else if ("KYXX".equals(head)) {
                int type = payload.getInt("KYXX");
                // The SOS text is saved only when non-empty, while the safety text is saved even
                // when empty; both go in encrypted.
                if (type == DeviceStatus.KY_SOS) {
                    CtcService.deviceStatus.sosContent = deviceStatus.sosContent;
                    System.out.println("报警信息：" + CtcService.deviceStatus.sosContent);
                    if (!TextUtils.isEmpty(CtcService.deviceStatus.sosContent))
                        ConfigStore.getInstance(CtcService.instance).putEncryptedString(
                                CtcService.instance.getString(R.string.key_sosContent),
                                CtcService.deviceStatus.sosContent);
                } else if (type == DeviceStatus.KY_SAFE) {
                    CtcService.deviceStatus.safeContent = deviceStatus.safeContent;
                    System.out.println("平安报信息：" + CtcService.deviceStatus.safeContent);
                    ConfigStore.getInstance(CtcService.instance).putEncryptedString(
                            CtcService.instance.getString(R.string.key_safeContent),
                            CtcService.deviceStatus.safeContent);
                }

            } else if ("NTXX".equals(head)) {
                CtcService.deviceStatus.gprsStatus = deviceStatus.gprsStatus;
                System.out.println("GPRS模块状态信息 ：" + CtcService.deviceStatus.gprsStatus);
            } else if ("PDXX".equals(head)) {
                CtcService.deviceStatus.reportFrequency = deviceStatus.reportFrequency;
                System.out.println("位置上报频度：" + CtcService.deviceStatus.reportFrequency);
            } else if ("TXMS".equals(head)) {
                CtcService.deviceStatus.txmsMode = deviceStatus.txmsMode;
                System.out.println("数据通信模式："
                        + (CtcService.deviceStatus.txmsMode == DeviceStatus.TXMS_BEIDOU ? "北斗" : "自动"));
                // The mode is stored as display text, 北斗通信 for Beidou and 自动 for anything else.
                ConfigStore.getInstance(CtcService.instance).setTxms(
                        CtcService.deviceStatus.txmsMode == DeviceStatus.TXMS_BEIDOU ? "北斗通信"
                                : "自动");
            } else if ("JJXX".equals(head)) {
                instance.bluetoothLink.ready = true;
                // Non-zero contacts are kept once each in arrival order, so 1001, 0, 1001, 2002
                // gives {1001, 2002}. The set replaces the stored one, and the first list after
                // the service starts also sends the started broadcast.
                long[] elements = payload.getLongArray("JJXX");
                LinkedHashSet<String> set = new LinkedHashSet<>();
                for (long e : elements)
                    if (e != 0) {
                        set.add(String.valueOf(e));
                    }
                CtcService service = serviceRef.get();
                if (service != null) {
                    service.settingsStore.putStringSet(service.getString(R.string.key_sos_contacts), set);
                    if (!service.sosContactsSynced) {
                        service.sosContactsSynced = true;
                        service.sendBroadcast(new Intent("com.ctc.csmsv2bluetooth.action.started"));
                    }
                }
            }

        }

        /**
         * Plays the receive ringtone when enabled and vibrates the pattern once unless the vibrate
         * setting is off; vibration defaults to on.
         */
        private void vibrateAndRingtone() {
            NotificationSound.playAlertIfEnabled(instance, R.string.key_smsRingtoneOfReceiving);
            CtcService service = serviceRef.get();
            if (service != null) {
                String key = service.getString(R.string.key_msg_vibrate);
                if (ConfigStore.getInstance(service).getBoolean(key, true))
                    service.vibrator.vibrate(vibratePattern, -1);
            }
        }

        /**
         * Builds the SMS notification, id 1. With one sender the title is the name, plus (n) when
         * n is above 1, and the text is the message: two messages from A show A(2). With several
         * senders it summarises: A and B with 3 messages show 2个联系人 and 3条新信息.
         */
        private void notifySms(PacketInfo sms) {
            String senderAddress = sms.senderAddress;
            String ticker = sms.content;
            String displayText;
            if (smsSenders.contains(senderAddress) == false) {
                smsSenders.add(senderAddress);
            }

            String displayName = ContactsHelper.getInstance(instance).lookupName(senderAddress);

            Intent notificationIntent = new Intent("com.ctc.csmsv2bluetooth.intent.action.sms_detail");
            if (smsSenders.size() > 1) {
                notificationIntent.putExtra("oneSender", false);
            } else {
                notificationIntent.putExtra("oneSender", true);
                notificationIntent.putExtra("name", displayName);
                notificationIntent.putExtra("address", senderAddress);
                notificationIntent.putExtra("addressType", sms.senderType);
            }
            notificationIntent.putExtra("reset_sms_notification", true);
            if (smsSenders.size() == 1) {
                if (newSmsCount > 1)
                    displayName += "(" + newSmsCount + ")";
                displayText = ticker;
            } else {
                displayName = smsSenders.size() + "个联系人";
                displayText = newSmsCount + "条新信息";
            }
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
            // extras, so a tap always carries the latest oneSender data.
            PendingIntent contentIntent = PendingIntent.getBroadcast(instance, 0, notificationIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(instance, "csms");
            builder.setTicker(ticker).setSmallIcon(R.drawable.sms_new)
                    .setWhen(System.currentTimeMillis());
            builder.setContentTitle(displayName)
                    .setContentText(displayText).setContentIntent(contentIntent);
            Notification no = builder.build();
            // No-clear keeps it until clearSmsNotifications cancels id 1.
            no.flags |= Notification.FLAG_NO_CLEAR;
            notificationManager.notify(1, no);
        }

        /**
         * Shows received positions under id 2, titled with the sender's name for one position or
         * the count for more, e.g. 3个位置. The text holds longitude and latitude with six decimals;
         * tapping opens MainActivity with the position, and the notification cancels itself.
         */
        public static void notifyLocation(Location location) {
            Intent notificationIntent = new Intent(instance, MainActivity.class);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            notificationIntent.putExtra("type", "location_info");
            notificationIntent.putExtra("location_info", location);

            String displayName = ContactsHelper.getInstance(instance).lookupName(location.address);
            PendingIntent contentIntent = PendingIntent.getActivity(instance, 0, notificationIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(instance, "csms");

            builder.setSmallIcon(R.drawable.icon_location)
                    .setTicker("接收到位置信息").setWhen(System.currentTimeMillis())
                    .setContentTitle(locationCount > 1 ? locationCount + "个位置" : displayName)
                    .setContentText(String.format(Locale.getDefault(), "经度：%f, 纬度：%f", location.lng, location.lat))
                    .setContentIntent(contentIntent);

            Notification notif = builder.build();
            notif.flags |= Notification.FLAG_AUTO_CANCEL;
            notificationManager.notify(2, notif);
        }

    }

    /**
     * Alternating wait and vibrate times in milliseconds, starting with a 50 ms wait and lasting
     * 3100 ms in total. It plays once per alert, or repeats from index 0 for the 0xa7 alarm.
     */
    static long[] vibratePattern = {50, 500, 50, 500, 500, 500, 50, 500, 450};


    /**
     * Takes a partial wake lock with no timeout, so the CPU keeps running while the screen is off;
     * the null check makes a second call do nothing.
     */
    private void acquireWakeLock() {
        if (null == wakeLock) {
            PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "csms:WakeLockTag");
            if (null != wakeLock) {
                wakeLock.acquire();
            }
        }
    }

    //释放设备电源锁
    private void releaseWakeLock() {
        // Releases the lock and drops the reference, so a later acquireWakeLock can take a new
        // one.
        if (null != wakeLock) {
            wakeLock.release();
            wakeLock = null;
        }
    }

}
