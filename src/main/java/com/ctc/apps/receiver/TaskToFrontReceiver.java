/*
 * Handles one broadcast action that brings the main screen forward. If MainActivity.taskId is -1,
 * it launches MainActivity in a new task; otherwise ActivityManager moves that existing task to
 * the front.
 */
package com.ctc.apps.receiver;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ctc.csmsv2bluetooth.MainActivity;

public class TaskToFrontReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if("com.ctc.csmsv2bluetooth.action.bring_task_to_front".equals(action)) {
            if(MainActivity.taskId == -1) {
                Intent mainActivityIntent = new Intent(context, MainActivity.class);
                // A receiver's context is not an Activity, so starting an activity from it needs
                // FLAG_ACTIVITY_NEW_TASK.
                mainActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(mainActivityIntent);
            } else {
                ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                am.moveTaskToFront(MainActivity.taskId, ActivityManager.MOVE_TASK_WITH_HOME);
            }
        }
    }

}
