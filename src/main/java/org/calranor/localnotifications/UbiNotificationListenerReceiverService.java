/*
 * Listens to posted and removed status bar notifications through the system notification listener
 * service, and writes one debug log line for each event without reading the notification itself.
 */
package org.calranor.localnotifications;

import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Log;

public class UbiNotificationListenerReceiverService extends NotificationListenerService
{
	public static final String TAG = "UbiNotificationListenerReceiverService";
	
	@Override
	public void onNotificationPosted(StatusBarNotification sbn)
	{
		Log.d(TAG,"Notification Received");
	}

	@Override
	public void onNotificationRemoved(StatusBarNotification sbn)
	{
		Log.d(TAG,"Notification Removed");
	}
}
