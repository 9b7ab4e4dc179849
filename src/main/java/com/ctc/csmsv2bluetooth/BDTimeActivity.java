/*
 * Shows the phone's local date and time beside a Beidou date and time that arrives by broadcast,
 * and refreshes both each second. initViews starts one Timer that redraws local time every 1000
 * ms. Each BDTIME_REFRESH broadcast replaces bdCalendar, draws it, and schedules a task on that
 * same Timer that adds one second per tick. Both timer tasks post their view work through
 * runOnUiThread, and cancelling the Timer in onDestroy stops both.
 */
package com.ctc.csmsv2bluetooth;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ctc.apps.service.CtcService;
import com.ctc.apps.util.DateUtil;
import com.ctc.csmsv2bluetooth.dd.R;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

public class BDTimeActivity extends ConnectStatusActivity {
    private TextView localTimeText;
    private TextView bdTimeText;
    private TextView localDateText;
    private TextView bdDateText;
    private Button syncButton;
    private Timer ticker;
    private TimerTask bdTickTask;
    private Calendar bdCalendar;
    private String dateFormat = "yyyy-MM-dd";
    private String timeFormat = "HH:mm:ss";

    public BDTimeActivity(){
        // Starts as the current time, so bdCalendar has a value before the first broadcast
        // arrives.
        bdCalendar=Calendar.getInstance();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("北斗时间");
        initViews();
        // sendLevel(0) is sent only when both the service instance and its Bluetooth link exist;
        // otherwise the screen opens without sending it.
        if (CtcService.instance != null && CtcService.instance.bluetoothLink != null) {
            CtcService.instance.bluetoothLink.sendLevel(0);
        }
    }

    private void initViews() {
        bdTimeText =  (TextView) findViewById(R.id.tv_bdTime);
        localTimeText =  (TextView) findViewById(R.id.tv_localTime);
        bdDateText =  (TextView) findViewById(R.id.tv_bdDate);
        localDateText =  (TextView) findViewById(R.id.tv_localDate);
        syncButton= (Button)findViewById(R.id.btn_syncTime);

        showLocalTime();
        // A non-daemon Timer whose thread lives until onDestroy cancels it. A delay of 0 redraws
        // local time at once, then every 1000 ms.
        ticker =new Timer(false);
        ticker.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showLocalTime();
                    }
                });
            }
        }, 0, 1000);
        syncButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onSyncTime(bdCalendar);
            }
        });

    }

    public void onSyncTime(Calendar bdCalendar){

    }

    @Override
    public int getLayoutId() {
        return R.layout.sync_time;
    }

    private void showBdTime() {
        bdDateText.setText(DateUtil.formatDate(dateFormat, bdCalendar.getTimeInMillis()));
        bdTimeText.setText(DateUtil.formatDate(timeFormat, bdCalendar.getTimeInMillis()));
    }

    private void showLocalTime() {
          localDateText.setText(DateUtil.formatDate(dateFormat, System.currentTimeMillis()));
          localTimeText.setText(DateUtil.formatDate(timeFormat, System.currentTimeMillis()));

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ticker.cancel();
    }

    @Override
    protected void registerActions(IntentFilter intentFilter) {
        super.registerActions(intentFilter);
        intentFilter.addAction("com.ctc.csmsv2bluetooth.intent.action.BDTIME_REFRESH");
    }

    @Override
    protected void handleBroadcast(Context context, Intent intent) {
        super.handleBroadcast(context, intent);
        if ("com.ctc.csmsv2bluetooth.intent.action.BDTIME_REFRESH".equals(intent.getAction())) {
            // The broadcast must carry a Calendar under "bdTime": the cast throws on any other
            // type, and a missing extra leaves bdCalendar null for showBdTime.
            bdCalendar = (Calendar) intent.getSerializableExtra("bdTime");
            showBdTime();
            // The previous ticking task is cancelled first; otherwise each refresh would add
            // another task, and the clock would gain one second per live task on every tick.
            if (bdTickTask != null) {
                bdTickTask.cancel();
            }
            // 北斗时间每秒走一秒
            bdTickTask = new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The calendar is changed only on the UI thread. Because the delay is
                            // 0, the first run is immediate: a received 12:00:00 is drawn, becomes
                            // 12:00:01 at once, and gains one second on each later tick.
                            bdCalendar.add(Calendar.SECOND,1);
                            showBdTime();
                        }
                    });
                }
            };
            ticker.schedule(bdTickTask, 0, 1000);
        }
    }
}
