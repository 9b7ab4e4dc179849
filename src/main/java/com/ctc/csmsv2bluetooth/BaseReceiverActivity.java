/*
 * Base for screens that listen to broadcasts for their whole lifetime: onCreate builds a filter
 * from the subclass's registerActions and registers one receiver, and onDestroy unregisters it.
 * The norappexit action is always in the filter. If the subclass did not add it, the receiver
 * finishes the screen on it; otherwise it goes to handleBroadcast like any other action.
 */
package com.ctc.csmsv2bluetooth;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;

public abstract class BaseReceiverActivity extends BaseActivity {
    /** Context.RECEIVER_NOT_EXPORTED（API 33） */
    private static final int RECEIVER_NOT_EXPORTED = 0x4;
    private boolean exitOnNorAppExit = false;
    private IntentFilter intentFilter;
    /**
     * Registered without a Handler, so onReceive runs on the main thread and no broadcast is
     * handled before the subclass's onCreate returns.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ctc.csmsv2bluetooth.action.norappexit".equals(action) && exitOnNorAppExit) {
                finish();
            } else {
                handleBroadcast(context, intent);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        intentFilter = new IntentFilter();
        // Called from inside super.onCreate, so fields that the subclass assigns later in its own
        // onCreate are not yet set here.
        registerActions(intentFilter);
        if (!intentFilter.hasAction("com.ctc.csmsv2bluetooth.action.norappexit")) {
            intentFilter.addAction("com.ctc.csmsv2bluetooth.action.norappexit");
            exitOnNorAppExit=true;
        }else {
            exitOnNorAppExit=false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, intentFilter, RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, intentFilter);
        }
    }

    /**
     * 注册广播事件
     */
    protected abstract void registerActions(IntentFilter intentFilter);

    /**
     * 处理广播
     */
    protected abstract void handleBroadcast(Context context, Intent intent);

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // intentFilter is assigned just before registration, so a non-null value means the
        // receiver was registered and can be unregistered.
        if (intentFilter != null) {
            unregisterReceiver(receiver);
        }
    }
}
