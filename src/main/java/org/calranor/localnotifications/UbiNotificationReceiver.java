/*
 * Forwards every broadcast it gets, whether alarms or notification press and dismiss, to
 * UbiNotificationReceiverService and returns at once, leaving all work to that service.
 */
package org.calranor.localnotifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Receives the scheduled alarms and the notification's press and dismiss broadcasts, and hands
 * their extras to UbiNotificationReceiverService.
 */
public class UbiNotificationReceiver extends BroadcastReceiver
{
    private static final String TAG = "UbiNotificationReceiver";

    @Override
    public void onReceive(Context context, Intent intent)
    {
        Log.d(TAG, "onReceive: [intent=" + intent + "]");
        Intent serviceIntent = new Intent(context, UbiNotificationReceiverService.class);
        // putExtras(Intent) copies only the incoming extras, not its action or data, so the
        // service must find everything it needs in the extras.
        serviceIntent.putExtras(intent);
        context.startService(serviceIntent);
    }
}
