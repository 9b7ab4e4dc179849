/*
 * Hosts the main screen: a four-tab bottom bar that switches among message, location, contacts and
 * settings fragments, a header with a context button and a receive button, and an unread-message
 * badge. Once BLE support is confirmed, onCreate starts and binds CtcService, stores first-run
 * preferences, and restores the saved tab or shows the first one. The binding arrives
 * asynchronously, so every later call into the service's bluetoothLink is guarded. Broadcasts
 * registered through the base class drive the countdown, badge, SOS and exit flows, and incoming
 * intents can switch to the location tab with a position or a GPX track. On destruction, queued
 * unsent messages are marked in the store and the service is stopped, except across configuration
 * changes.
 */
package com.ctc.csmsv2bluetooth;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.ashokvarma.bottomnavigation.BottomNavigationBar;
import com.ashokvarma.bottomnavigation.BottomNavigationItem;
import com.ashokvarma.bottomnavigation.TextBadgeItem;
import com.ctc.apps.bluetooth.PreferenceStore;
import com.ctc.apps.data.Message2;
import com.ctc.apps.data.MessageStore;
import com.ctc.apps.data.Track;
import com.ctc.apps.fragment.ContactsFragment;
import com.ctc.apps.fragment.LocationFragment;
import com.ctc.apps.fragment.OthersFragment;
import com.ctc.apps.fragment.SmsFragment;
import com.ctc.apps.model.Contact;
import com.ctc.apps.service.CtcService;
import com.ctc.apps.update.UpdateChecker;
import com.ctc.apps.util.BitmapUtil;
import com.ctc.apps.util.ContactsHelper;
import com.ctc.apps.util.GpxFile;
import com.ctc.apps.util.LogFileWriter;
import com.ctc.apps.util.PermissionUtil2;
import com.ctc.apps.util.ToastUtil;
import com.ctc.apps.view.DialogBuilder;
import com.ctc.settings.ConfigStore;
import com.ctc.csmsv2bluetooth.dd.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;

/**
 * Tab changes arrive through onTabSelected; onClick passes each click to the base class before
 * checking for the new button.
 */
public class MainActivity extends ConnectStatusActivity implements BottomNavigationBar.OnTabSelectedListener {

    /**
     * Becomes true only after bindService succeeds, and unbinding is skipped while it is false,
     * because unbindService on a connection that was never bound throws IllegalArgumentException.
     */
    private boolean serviceBound;
    public static boolean active = true;
    public static boolean enabled;
    public static int taskId = -1;
    /**
     * Set in onCreate only after the BLE check passes, so an instance that finishes for lack of
     * BLE never assigns it.
     */
    public static MainActivity instance;

    private Intent serviceIntent;

    private MessageStore messageStore;
    private TextView titleView;
    private ImageButton newButton, receiveButton;
    private TextView countdownView;
    /**
     * The field that a contact pick fills in. It is taken from the pick button's tag just before
     * the picker starts and written in onActivityResult for request code 2.
     */
    private EditText pickTarget;

    private BottomNavigationBar navigationBar;
    private FragmentManager fragmentManager;
    private Fragment currentFragment;
    private SmsFragment smsFragment;
    private LocationFragment locationFragment;
    private ContactsFragment contactsFragment;
    private OthersFragment othersFragment;

    private ProgressDialog startingDialog;
    private ConfigStore preferences;

    private boolean initOk = true;

    /**
     * Index of the shown tab: 0 messages, 1 location, 2 contacts, 3 others. It is saved in
     * onSaveInstanceState and decides what the new button does.
     */
    public int currentIndex = 0;
    /**
     * Badge on the messages tab; it must exist before setBadgeCount first runs.
     */
    private TextBadgeItem badge;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without BLE, initialize never runs: the service is not bound and messageStore stays
        // null. initOk false makes onDestroy skip releaseResources for that reason.
        if (!PreferenceStore.getInstance(this).isBleSupported()) {
            initOk = false;
            Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        initialize();

        // The update check runs only when storage permission is already granted; otherwise it is
        // skipped for this launch.
        if (PermissionUtil2.hasStoragePermission(this)) {
            new UpdateChecker(this,
                    "https://updates.example/app/version-dd.json",
                    "提示").checkUpdate(false);
        }
        instance = this;
        // After recreation the fragment manager already holds the old fragments, so the fields are
        // pointed at them before the saved tab is selected; otherwise showFragment would add fresh
        // instances next to them.
        if (savedInstanceState != null) {
            currentIndex = savedInstanceState.getInt("currentIndex", 0);
            rebindFragments();
            navigationBar.selectTab(currentIndex);
        } else {
            // A first launch shows the messages fragment directly, which matches tab 0, the value
            // currentIndex already holds.
            smsFragment = new SmsFragment();
            currentFragment = smsFragment;
            showFragment(currentFragment);
        }
        // A launching intent that carries a data URI is treated the same way as one delivered to
        // onNewIntent.
        handleIntent(getIntent());
    }

    /**
     * Matches restored fragments by type. This runs before any tab selection, so onTabSelected
     * reuses them.
     */
    private void rebindFragments() {
        for (Fragment fragment : fragmentManager.getFragments()) {
            if (fragment instanceof SmsFragment) {
                smsFragment = (SmsFragment) fragment;
            } else if (fragment instanceof LocationFragment) {
                locationFragment = (LocationFragment) fragment;
            } else if (fragment instanceof ContactsFragment) {
                contactsFragment = (ContactsFragment) fragment;
            } else {
                othersFragment = (OthersFragment) fragment;
            }
        }
    }

    /**
     * Order matters here. messageStore must exist before initBottomNavigation, because the badge
     * count reads it. initBottomNavigation looks up receiveButton, so the button's listener can
     * only be attached afterwards.
     */
    private void initialize() {
        taskId = getTaskId();
        fragmentManager = getSupportFragmentManager();
        preferences = ConfigStore.getInstance(this);
        messageStore = new MessageStore(this);

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        initDefaultPreferences();

        serviceIntent = new Intent(this, CtcService.class);
        bindCtcService();

        startingDialog = new ProgressDialog(this);
        startingDialog.setMessage(getString(R.string.bluetooth_starting));

        initBottomNavigation();
        // Nothing happens unless the service reports a ready signal. A receive request (counter 0)
        // goes out only when the service is bound, has a link and the last locate has timed out.
        // The send time is then stamped, so a second press within the timeout sends nothing. The
        // toast appears whenever the signal check passes.
        receiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!CtcService.checkSignalReady(true)) {
                    return;
                }
                if (service != null && service.bluetoothLink != null && CtcService.isLocateTimeout()) {
                    service.bluetoothLink.sendCounter(0);
                    CtcService.lastLocateTime = System.currentTimeMillis();
                }
                Toast.makeText(MainActivity.this, "已发起一次数据接收申请", Toast.LENGTH_LONG).show();
            }
        });
        // The guide opens on every launch until agree_clause is stored as true. A RESULT_OK from
        // it finishes this activity (request code 0 in onActivityResult).
        if (!preferences.getBoolean("agree_clause", false)) {
            openGuide();
        }
    }

    /**
     * Because the service is started before it is bound, it keeps running after an unbind, so a
     * recreated activity can bind to the same service. Only unbindCtcService's stopService ends
     * it. A failed bind leaves serviceBound false and service null, and shows a toast.
     */
    private void bindCtcService() {
        startService(serviceIntent);
        if (bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT)) {
            serviceBound = true;
        } else {
            Toast.makeText(this, "服务绑定失败", Toast.LENGTH_SHORT).show();
        }
    }

    private void unbindCtcService() {
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
        }
        stopService(serviceIntent);
    }

    /**
     * Null until onServiceConnected runs, and null again after an unexpected disconnect. Each use
     * checks both it and its bluetoothLink for null.
     */
    private CtcService service;
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            CtcService.ServiceBinder b = (CtcService.ServiceBinder) binder;
            service = b.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
        }
    };

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String type = intent.getStringExtra("type");
        // Location intents carry a MessageStore.Location extra stored under the same key as the
        // type value. Nothing switches if the location tab is already shown. An existing fragment
        // is not given the new location; only a newly built one receives it.
        if ("location_info_sos".equals(type) || "location_info".equals(type)) {
            if (currentIndex != 1) {
                MessageStore.Location location = (MessageStore.Location) intent.getSerializableExtra(type);
                if (locationFragment == null) {
                    locationFragment = LocationFragment.newInstance(location);
                }
                navigationBar.selectTab(1);
            }
        }
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        // Only intents with data are handled: the URI is resolved to a file path and read as a GPX
        // track.
        Uri uri = intent.getData();
        if (uri != null) {
            String path = LogFileWriter.getPathFromUri(this, uri);
            Track track = GpxFile.readGpx(path);
            // A new fragment gets the track through newInstance and shows it once it is added; an
            // existing fragment shows it at once.
            if (track != null) {
                if (locationFragment == null) {
                    locationFragment = LocationFragment.newInstance(track);
                } else {
                    locationFragment.showTrack(track);
                }
            } else {
                ToastUtil.showToast(this, R.string.read_tack_file_failed);
            }
            // The tab switch is posted 100 ms later on the button's view queue, so it runs after
            // the current call, such as onCreate, returns. It happens even when the file could not
            // be read.
            receiveButton.postDelayed(() -> navigationBar.selectTab(1), 100);
        }
    }

    /**
     * Called on the service's started broadcast to show the SOS settings notice with a single
     * confirm button.
     */
    private void showSosSettingsIfNeeded() {
        if ("didiao".equals("didiao")) {
            new DialogBuilder(this).setTitle(R.string.attention)
                    .setMessage(R.string.message_sos_settings)
                    .setPositiveButton(R.string.confirm, null)
                    .show();
        } else if (preferences.getStringSet(getString(R.string.key_sos_contacts)).size() == 0) {
            showSosContactDialog();
        }
    }


    /**
     * The four tabs are added in the order messages, location, contacts, settings, and their
     * positions 0 to 3 are the ones onTabSelected switches on. Only the first tab carries the
     * badge.
     */
    private void initBottomNavigation() {
        navigationBar = (BottomNavigationBar) findViewById(R.id.bottom_navigation_bar);
        navigationBar.setMode(BottomNavigationBar.MODE_FIXED);
        navigationBar.setBackgroundStyle(BottomNavigationBar.BACKGROUND_STYLE_RIPPLE);
        badge = new TextBadgeItem();
        setBadgeCount(messageStore.countUnread());

        navigationBar.addItem(new BottomNavigationItem(R.drawable.tab_communication, R.string.communication).setActiveColorResource(R.color.teal).setBadgeItem(badge))
                .addItem(new BottomNavigationItem(R.drawable.tab_location, R.string.location).setActiveColorResource(R.color.blue_grey))
                .addItem(new BottomNavigationItem(R.drawable.tab_contacts, R.string.title_contacts).setActiveColorResource(R.color.blue))
                .addItem(new BottomNavigationItem(R.drawable.tab_settings, R.string.title_others).setActiveColorResource(R.color.brown))
                .initialise();
        navigationBar.setTabSelectedListener(this);
        titleView = (TextView) findViewById(R.id.tv_title);
        newButton = (ImageButton) findViewById(R.id.btn_new);
        receiveButton = (ImageButton) findViewById(R.id.btn_receive_msg);
        countdownView = (TextView) findViewById(R.id.iv_countdown);
        newButton.setOnClickListener(this);
    }

    /**
     * Re-reads the unread count from the store; called on the receive_sms and action_update_badge
     * broadcasts.
     */
    public void updateBadge() {
        setBadgeCount(messageStore.countUnread());
    }

    /**
     * A count of zero or less clears the text and hides the badge. For example, 5 while hidden
     * sets "5" and shows it, a following 6 only changes the text, and 0 hides it again.
     */
    public void setBadgeCount(int count) {
        if (count <= 0) {
            badge.setText("").hide();
        } else if (badge.isHidden()) {
            badge.setText(String.valueOf(count)).show();
        } else {
            badge.setText(String.valueOf(count));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent dataIntent) {
        super.onActivityResult(requestCode, resultCode, dataIntent);
        // Request code 2 is the contact picker started by pickContactListener. The first picked
        // contact's address goes into pickTarget with the cursor placed at the end; an empty
        // address leaves the field unchanged.
        if (requestCode == 2 && dataIntent != null) {
            ArrayList<Contact> contacts = (ArrayList<Contact>) dataIntent
                    .getSerializableExtra("picked_contacts");
            String phoneNo = contacts.get(0).address;
            if (!TextUtils.isEmpty(phoneNo)) {
                pickTarget.setText(phoneNo);
                pickTarget.setSelection(pickTarget.length());
            }
        } else if (requestCode == 0 && resultCode == RESULT_OK) {
            finish();
        }
    }

    /**
     * Builds a non-cancelable dialog for one SOS number and the SOS message text.
     */
    private void showSosContactDialog() {
        DialogBuilder builder = new DialogBuilder(this, true);
        builder.setTitle("设置紧急联系人");
        builder.setCancelable(false);
        final View contentView = View.inflate(this, R.layout.sos_setting, null);
        builder.setView(contentView);
        // The number field sits inside the included et_sos_contact1 layout, so it is found through
        // that view.
        final EditText contactInput = (EditText) contentView.findViewById(R.id.et_sos_contact1).findViewById(R.id.contact_address);
        // Caps input at 11 characters, so an 11-digit number parsed below fits in a long:
        // 99999999999 is far below Long.MAX_VALUE.
        InputFilter[] filters = {new InputFilter.LengthFilter(11)};
        contactInput.setFilters(filters);
        ImageButton pickContactButton = (ImageButton) contentView.findViewById(R.id.et_sos_contact1)
                .findViewById(R.id.btn_select_contacts);
        // The tag carries the target field to pickContactListener, which stores it in pickTarget
        // for onActivityResult.
        pickContactButton.setTag(contactInput);
        pickContactButton.setOnClickListener(pickContactListener);
        final EditText contentInput = (EditText) contentView.findViewById(R.id.et_sos_content);
        // Prefills the stored SOS text, which is kept encrypted, or empty if none is stored.
        contentInput.setText(preferences.getDecryptedString(getString(R.string.key_sosContent), ""));
        builder.setPositiveButtonRes(R.string.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String number = contactInput.getText().toString();
                String content = contentInput.getText().toString();
                LinkedHashSet<String> sosNumbers = new LinkedHashSet<>();
                long[] sosNumberArray = new long[1];
                // An empty number or one that fails the mobile check only shows a toast: nothing
                // is saved and dismiss is not called.
                if (TextUtils.isEmpty(number)) {
                    Toast.makeText(MainActivity.this, "请填写正确的手机号", Toast.LENGTH_SHORT).show();
                } else if (!ContactsHelper.isMobileNumber(number)) {
                    Toast.makeText(MainActivity.this, "请填写正确的手机号", Toast.LENGTH_SHORT).show();
                } else {
                    // The saved set replaces the previous one and holds just this number. It is
                    // sent to the device as a single long value when a link exists, and it is
                    // saved even when there is no link.
                    sosNumbers.add(number);
                    sosNumberArray[0] = Long.parseLong(number);
                    preferences.putStringSet(getString(R.string.key_sos_contacts), sosNumbers);
                    if (service != null && service.bluetoothLink != null) {
                        service.bluetoothLink.sendLongValues(sosNumberArray);
                    }

                    // A blank message falls back to the field's hint text before it is stored and
                    // sent with code 1.
                    if (TextUtils.isEmpty(content)) {
                        content = contentInput.getHint().toString();
                    }
                    preferences.putEncryptedString(getString(R.string.key_sosContent), content);
                    if (service != null && service.bluetoothLink != null) {
                        service.bluetoothLink.sendStringWithCode(1, content);
                    }
                    dialog.dismiss();
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.show();
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (R.id.btn_new == v.getId()) {
            if (currentIndex == 0) {
                openSendMessage();
            } else if (currentIndex == 2) {
                contactsFragment.showContactDialog(null);
            }
        }
    }

    /**
     * The first show adds the fragment to R.id.content; later shows only unhide it, so each
     * fragment is added once and keeps its state. A null fragment is ignored.
     */
    private void showFragment(Fragment fragment) {
        if (fragment != null) {
            if (fragment.isAdded()) {
                fragmentManager.beginTransaction().show(fragment).commit();
            } else {
                fragmentManager.beginTransaction().add(R.id.content, fragment).commit();
            }
        }
    }

    /**
     * Null or never-added fragments are ignored, because tabs not yet visited have no fragment.
     */
    private void hideFragment(Fragment fragment) {
        if (fragment != null && fragment.isAdded()) {
            fragmentManager.beginTransaction().hide(fragment).commit();
        }
    }

    public void openGuide() {
        Intent intent = new Intent(this, GuideActivity.class);
        startActivityForResult(intent, 0);
    }

    private void openSendMessage() {
        startActivity(new Intent(this, SendMsgActivity.class));
    }

    /**
     * Guarded by key_initialized, so the defaults are written only on the first run: message
     * silence on, and the default SOS and safe texts stored encrypted. Later runs keep the user's
     * edits.
     */
    private void initDefaultPreferences() {
        if (!preferences.getBoolean(getString(R.string.key_initialized), false)) {
            preferences.putBoolean(getString(R.string.key_initialized), true);
            preferences.putBoolean(getString(R.string.key_msg_silence), true);
            preferences.putEncryptedString(getString(R.string.key_sosContent), getString(R.string.default_sos_content));
            preferences.putEncryptedString(getString(R.string.key_safeContent), getString(R.string.default_safe_content));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Messages still in status 1 in the link's queue, when the service is connected and has a
     * link, are stored with status 3 before the service is unbound and stopped.
     */
    private void releaseResources() {
        if (preferences != null) {
            preferences.setLastPacketNum(0);
        }
        // This runs before unbindCtcService because the link's queue is read through the
        // still-bound service; unbindCtcService then unbinds and also stops it.
        if (service != null && service.bluetoothLink != null) {
            Iterator<Message2> it = service.bluetoothLink.iterateRecords();
            while (it.hasNext()) {
                Message2 msg = it.next();
                if (msg.getStatus() == 1) {
                    messageStore.updateStatus(msg.getId(), 3);
                }
            }
        }
        unbindCtcService();
        PreferenceStore.getInstance(this).disable();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The location fragment gets the first look at key events; when it returns true, no exit
        // dialog opens.
        if (currentFragment instanceof LocationFragment) {
            if (((LocationFragment) currentFragment).handleBackKey(keyCode, event)) {
                return true;
            }
        }
        // Back never leaves directly; it opens a cancelable confirm dialog instead.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            showConfirmDialog(getString(R.string.exit_dialog_message), true);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Confirming finishes the activity only when there is no link or the link's outbox is empty.
     * With queued messages, a toast asks the user to wait and the activity stays. Passing
     * cancelable as false leaves out the cancel button, as the norappexit broadcast does.
     */
    private void showConfirmDialog(String text, boolean cancelable) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.attention))
                .setMessage(text)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (service != null && service.bluetoothLink != null
                                && service.bluetoothLink.getOutboxSize() != 0) {
                            Toast.makeText(MainActivity.this,
                                    "有待发信息，请保持有信号等待发送完成",
                                    Toast.LENGTH_LONG).show();
                        } else {
                            finish();
                        }
                    }
                });
        if (cancelable) {
            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
        }
        builder.show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        BitmapUtil.clearCache();
        if (initOk && isChangingConfigurations()) {
            // Recreated at once: the service, its link and queued messages stay for the new
            // instance, which binds again; only this instance's binding goes.
            if (serviceBound) {
                unbindService(serviceConnection);
            }
        } else if (initOk) {
            // Any other destruction after a completed initialize tears everything down through
            // releaseResources.
            releaseResources();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void registerActions(IntentFilter filter) {
        super.registerActions(filter);
        filter.addAction("com.ctc.csmsv2bluetooth.action.norappexit");
        filter.addAction("com.ctc.csmsv2bluetooth.action.sos");
        filter.addAction("com.ctc.csmsv2bluetooth.action.started");
        filter.addAction("com.ctc.csmsv2bluetooth.intent.action.STOP_SOS");
        filter.addAction("com.ctc.csmsv2bluetooth.intent.action.sms_detail");
        filter.addAction("com.ctc.csmsv2bluetooth.intent.action.COUNT_DOWN");
        filter.addAction("com.ctc.csmsv2bluetooth.intent.action.receive_sms");
        filter.addAction("action_update_badge");
    }

    @Override
    protected void handleBroadcast(Context context, Intent intent) {
        super.handleBroadcast(context, intent);
        String action = intent.getAction();
        // An automatic stop cancels the notification silently; a manual stop also shows a toast.
        if ("com.ctc.csmsv2bluetooth.intent.action.STOP_SOS".equals(action)) {
            boolean auto = intent.getBooleanExtra("autoStop", false);
            CtcService.cancelSmsNotification();
            if (!auto) {
                Toast.makeText(this, getString(R.string.sos_stoped), Toast.LENGTH_SHORT).show();
            }
        } else if ("com.ctc.csmsv2bluetooth.action.norappexit".equals(action)) {
            // An exit request from the service opens a non-cancelable dialog showing its tip text.
            // Its confirm button still checks the outbox before finishing.
            startingDialog.dismiss();
            showConfirmDialog(intent.getStringExtra("tip"), false);
        } else if ("com.ctc.csmsv2bluetooth.action.started".equals(action)) {
            // The service has started: dismiss the progress dialog if it is showing, then show the
            // SOS notice.
            if (startingDialog.isShowing()) {
                startingDialog.dismiss();
            }
            showSosSettingsIfNeeded();
        } else if ("com.ctc.csmsv2bluetooth.intent.action.sms_detail".equals(action)) {
            // A missing oneSender extra counts as true. One sender opens the conversation detail
            // with all the extras. Otherwise this activity is brought forward with CLEAR_TOP,
            // carrying the extras, and notifications are cleared only when the reset flag is set.
            boolean oneSender = intent.getBooleanExtra("oneSender", true);
            if (oneSender) {
                Intent detailIntent = new Intent(this, ConversationDetailActivity.class);
                detailIntent.putExtras(intent);
                startActivity(detailIntent);
            } else {
                Intent mainIntent = new Intent(this, MainActivity.class);
                mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                mainIntent.putExtras(intent);
                startActivity(mainIntent);
                if (intent.getBooleanExtra("reset_sms_notification", false)) {
                    CtcService.clearSmsNotifications();
                }
            }
        } else if ("com.ctc.csmsv2bluetooth.intent.action.COUNT_DOWN".equals(action)) {
            // On the first tick, while the button is still enabled, the button is disabled and the
            // counter animates in. For example, ticks 3, 2 and 1 only update the text, and 0
            // re-enables the button and animates the counter out. A missing time reads as 0, which
            // ends a countdown.
            int time = intent.getIntExtra("time", 0);
            if (receiveButton.isEnabled()) {
                receiveButton.setEnabled(false);
                animateCountdown(true);
            }
            countdownView.setText(String.valueOf(time));
            if (time == 0) {

                receiveButton.setEnabled(true);
                animateCountdown(false);
            }
        } else if ("com.ctc.csmsv2bluetooth.intent.action.receive_sms".equals(action)
                || "action_update_badge".equals(action)) {
            updateBadge();
        }
    }

    /**
     * Fades and scales the counter together in one animator set. Showing sets VISIBLE before
     * animating up from 0, so the growth is seen. Hiding sets GONE only when the animation ends,
     * so the shrink plays out.
     */
    void animateCountdown(boolean visible) {
        AnimatorSet animatorSet = new AnimatorSet();
        float alphaFrom, alphaTo, scaleXFrom, scaleXTo, scaleYFrom, scaleYTo;
        if (visible) {
            // show
            countdownView.setVisibility(View.VISIBLE);
            alphaFrom = 0;
            alphaTo = 1;
            scaleXFrom = 0;
            scaleXTo = 1;
            scaleYFrom = 0;
            scaleYTo = 1;
        } else {
            // hide
            alphaFrom = 1;
            alphaTo = 0;
            scaleXFrom = 1;
            scaleXTo = 0;
            scaleYFrom = 1;
            scaleYTo = 0;
            animatorSet.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    countdownView.setVisibility(View.GONE);
                }
            });
        }
        animatorSet.play(ObjectAnimator.ofFloat(countdownView, "alpha", alphaFrom, alphaTo))
                .with(ObjectAnimator.ofFloat(countdownView, "scaleX", scaleXFrom, scaleXTo))
                .with(ObjectAnimator.ofFloat(countdownView, "scaleY", scaleYFrom, scaleYTo));
        animatorSet.start();
    }

    @Override
    public void onTabSelected(int position) {
        String title = "通信";
        switch (position) {
            case 0:
                if (smsFragment == null) {
                    smsFragment = new SmsFragment();
                }
                currentFragment = smsFragment;
                showFragment(smsFragment);
                hideFragment(locationFragment);
                hideFragment(contactsFragment);
                hideFragment(othersFragment);

                title = getString(R.string.title_communication);
                newButton.setVisibility(View.VISIBLE);
                newButton.setImageResource(R.drawable.icon_new_smg);
                break;
            case 1:
                if (locationFragment == null) {
                    locationFragment = new LocationFragment();
                }
                currentFragment = locationFragment;
                showFragment(locationFragment);
                hideFragment(smsFragment);
                hideFragment(contactsFragment);
                hideFragment(othersFragment);

                title = getString(R.string.title_locate);

                newButton.setVisibility(View.GONE);
                break;

            case 2:
                if (contactsFragment == null) {
                    contactsFragment = new ContactsFragment();
                }
                currentFragment = contactsFragment;
                showFragment(contactsFragment);
                hideFragment(smsFragment);
                hideFragment(locationFragment);
                hideFragment(othersFragment);

                title = getString(R.string.title_contacts);

                newButton.setVisibility(View.VISIBLE);
                newButton.setImageResource(R.drawable.icon_new_contact);
                break;

            case 3:
                if (othersFragment == null) {
                    othersFragment = new OthersFragment();
                }
                currentFragment = othersFragment;
                showFragment(othersFragment);
                hideFragment(smsFragment);
                hideFragment(locationFragment);
                hideFragment(contactsFragment);

                title = getString(R.string.title_others);
                newButton.setVisibility(View.GONE);
                break;
            default:
                break;
        }
        titleView.setText(title);
        currentIndex = position;
    }

    @Override
    public void onTabUnselected(int position) {

    }

    @Override
    public void onTabReselected(int position) {

    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_main;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate to reselect the same tab after recreation.
        outState.putInt("currentIndex", currentIndex);
    }

    int grayColor = Color.parseColor("#757575");
    /**
     * Opens the contact picker through a custom action with contacts_type 2. Its result arrives in
     * onActivityResult as request code 2.
     */
    private View.OnClickListener pickContactListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            pickTarget = (EditText) v.getTag();
            Intent intent = new Intent("com.ctc.csmsv2bluetooth.intent.action.singlepick");
            intent.putExtra("contacts_type", 2);
            startActivityForResult(intent, 2);
        }
    };
}
