package org.calranor.localnotifications;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONObject;

/**
 * Static front end for local notifications: ids are built as type + "$" + sku, and each id keeps
 * one request code for its PendingIntent.
 */
public class UbiNotification
{
    public static String GOOGLE_GSF_PACKAGE = "com.google.android.gsf";
    public static boolean s_GoogleGCMAvailable = false;

    public static String AMAZON_ADM_CLASS = "com.amazon.device.messaging.ADM";
    public static boolean s_AmazonADMAvailable = false;

    // Keys for the SKU found in the key 'id' in the Intent Broadcasted by
    // Notifications
    private static final String SKU_SEPARATOR = "$";
    /**
     * String.split takes a regular expression, where a bare "$" means end of input, so the
     * separator has to be escaped for splitting.
     */
    private static final String SKU_SEPARATOR_REGEXP = "\\$";

    private static final String TAG = "UbiNotification";

    private static Activity s_hostActivity = null;
    private static boolean s_nativelyInitialised = false;

    public interface OnRegistrationIDListener
    {
        public void OnRegitrationIDReceived(String registrationID);
    }
    private static OnRegistrationIDListener m_registrationIDListener; 

    /**
     * Dictionnary <SKU, notificationID>
     */
    private static HashMap<String, Integer> s_TypeAndSkuToNotificationIdMap = new HashMap<String, Integer>();

    /**
     * List of opened Messages since app launch
     */
    public static ArrayList<String> s_shownMessages = new ArrayList<String>();

    /**
     * Holds information whether the app was started from push notification or not
     */
    public static boolean startedFromNotification = false;

    public static String startedFromNotification_type = "";
    public static String startedFromNotification_sku = "";

    // Dictionary <SKU, PendingIntent >
    private static HashMap<String, PendingIntent> s_kPendingNotifications = new HashMap<String, PendingIntent>();
    // Array of pending notification's timestamp
    private static HashMap<String, Long> s_kPendingNotificationsTimeStamp = new HashMap<String, Long>();

    /**
     * The shown-message list is cleared on every call, but the rest runs only once per process, so
     * later calls keep the first activity and listener.
     */
    public static void Initialise(String gcmSenderID, Activity a_currentActivity, OnRegistrationIDListener a_registrationIDListener)
    {
        // 	Clear message list
        s_shownMessages.clear();

        if (!s_nativelyInitialised)
        {
            s_nativelyInitialised = true;
            s_hostActivity = a_currentActivity;
            
            s_GoogleGCMAvailable = false;
    		// Only a SUCCESS status counts as available; any other code leaves GCM marked
    		// unavailable and no registration starts.
    		int statusCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(s_hostActivity);
    		if (statusCode == ConnectionResult.SUCCESS)
    			s_GoogleGCMAvailable = true;

    		if (s_GoogleGCMAvailable)
            {
		        // GCM Google Push-Notification
		        Log.i("UbiNotification", "GCM Google GCM is Available. Start registration...");
		        // The listener is stored only when GCM is available, so without it registration
		        // tokens are never passed on.
		        m_registrationIDListener = a_registrationIDListener;

		        UbiPNGoogleIntentService.InitDeviceRegistrationToServer(gcmSenderID, s_hostActivity);
            }
            else
            {
            	Log.i("UbiNotification", "GCM Google GCM is NOT available. Trying ADM Amazon...");


            }
            
        }
    }

    public static void OnDeviceRegistrationTokenReceived(String registrationToken)
    {
    	if (m_registrationIDListener != null)
    	{
    		m_registrationIDListener.OnRegitrationIDReceived(registrationToken);
    	}
    }
    
    /**
     * Pending maps are cleared only while GCM is flagged available; the id map and the host
     * activity are kept.
     */
    public static void Deinitialise()
    {
        if (s_GoogleGCMAvailable)
        {
            s_GoogleGCMAvailable = false;
            s_kPendingNotifications.clear();
            s_kPendingNotificationsTimeStamp.clear();
        }
    }

    /**
     * Example: type "daily" and sku "42" give "daily$42". A type or sku that contains "$" makes
     * the id ambiguous when it is split again.
     */
    private static String GetNotificationID(String type, String sku) {
    	return type + SKU_SEPARATOR + sku;
    }

    // Schedule a localNotification
    public static void ScheduleLocalNotification(long timeFromNowInMillisec, String type, String sku, String message)
    {
      
        // Wall-clock time in ms, matching the RTC_WAKEUP alarm type used below; a zero or negative
        // delay gives a time at or before now.
        final long timeAlarmToBeFired = System.currentTimeMillis() + timeFromNowInMillisec;
        
        final String strNotificationID = GetNotificationID(type, sku);
        
        String strCurrentTime = new Date(System.currentTimeMillis()).toGMTString();
        String strTimeAlarmToBeFired = new Date(timeAlarmToBeFired).toGMTString();

        Log.i(TAG, "GCM Current Time " + strCurrentTime + " - and alarm will be set to "+ strTimeAlarmToBeFired);
        Log.i(TAG, "GCM ScheduleLocalNotification " + strNotificationID + " in " + timeFromNowInMillisec + "ms (timestamp(ms): " + timeAlarmToBeFired + ")  Message: " + message);

        // Unique ID for this alarm
        int notificationIndex = -1;
        if (s_TypeAndSkuToNotificationIdMap.containsKey(strNotificationID))
        {
        	notificationIndex = s_TypeAndSkuToNotificationIdMap.get(strNotificationID);
        }
        else
        {
        	// A new id takes the current map size as its index, so ids get 0, 1, 2... in
        	// first-seen order, and a rescheduled id keeps its old index.
        	notificationIndex = s_TypeAndSkuToNotificationIdMap.size();
        }
        s_TypeAndSkuToNotificationIdMap.put(strNotificationID, notificationIndex);


        Intent alarmIntent = new Intent(s_hostActivity, UbiNotificationReceiver.class);
        alarmIntent.putExtra("id", strNotificationID);
        alarmIntent.putExtra("type", type);
        alarmIntent.putExtra("sku", sku);
        alarmIntent.putExtra("notificationId", notificationIndex);
        alarmIntent.putExtra("message", message);
        alarmIntent.putExtra("intentAction", UbiNotificationTypes.GetLocalNotificationIntentName(s_hostActivity));

        // The index is the request code, so scheduling the same type and sku again reuses the same
        // PendingIntent slot with the new extras, and the new alarm replaces the earlier one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(s_hostActivity, notificationIndex
        													   , alarmIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        // Get the AlarmManager service
        AlarmManager am = (AlarmManager) s_hostActivity.getSystemService(Context.ALARM_SERVICE);
        am.set(AlarmManager.RTC_WAKEUP, timeAlarmToBeFired, pendingIntent);

        Log.d(TAG, "Scheduled notification intent=" + alarmIntent + " - pendingIntent=" + pendingIntent + " -s notificationID=" + notificationIndex + " - message=" + message);        // Add to the List of registered notification

        s_kPendingNotifications.put(strNotificationID, pendingIntent);
        s_kPendingNotificationsTimeStamp.put(strNotificationID, timeAlarmToBeFired);
    }

    // Cancel a specific scheduled local notification
    public static void CancelScheduledLocalNotification(String type, String sku)
    {
    	String strNotificationID = GetNotificationID(type, sku);
    	
        Log.i(TAG, "GCM CancelScheduledLocalNotification: " + strNotificationID);

        // Get the AlarmManager service
        if (s_kPendingNotifications.containsKey(strNotificationID)) 
        {
            AlarmManager am = (AlarmManager) s_hostActivity.getSystemService(Context.ALARM_SERVICE);
            // Cancelling needs the stored PendingIntent; an id that was never scheduled, or was
            // already removed, is skipped.
            am.cancel(s_kPendingNotifications.get(strNotificationID)); // cancel
            // AlarmManager.cancel leaves the PendingIntent itself in place
            s_kPendingNotifications.get(strNotificationID).cancel();
            
            RemovePendingNotification(strNotificationID);
        }
    }

    // Cancel all scheduled local notifications of a given type
    public static void CancelScheduledLocalNotifications(String type)
    {
        Log.i(TAG, "GCM CancelScheduledLocalNotifications with type: " + type);

        // Matching ids are gathered first and cancelled afterwards, because cancelling removes
        // entries from the map being iterated.
        Set<String> kPendingNotifications = s_kPendingNotifications.keySet();
        Iterator<String> kNotificationList = kPendingNotifications.iterator();

        ArrayList<String> kIdsToDelete = new ArrayList<String>();
        // Dump list of registered notification
        while(kNotificationList.hasNext())
        {
            String notificationKey = kNotificationList.next();
            Log.i(TAG, "Evaluating id:" + notificationKey);

            // Appending the separator keeps type "a" from matching ids of type "ab".
            if (notificationKey.startsWith(type + SKU_SEPARATOR)) {
                kIdsToDelete.add(notificationKey);
            }
            
        }

        for (String notificationID : kIdsToDelete) {

            // Split at the first "$" only, so an empty sku or one containing "$" comes back whole.
            String[] elements = notificationID.split(SKU_SEPARATOR_REGEXP, 2);

            Log.i(TAG, ""+elements.length);
            Log.i(TAG, elements[0]);
            Log.i(TAG, elements[1]);

            CancelScheduledLocalNotification(elements[0], elements[1]);
        }
    }

    // Remove from the internal List the trace of a pending notification
    public static void RemovePendingNotification(String notificationID)
    {
    	if (s_kPendingNotifications.containsKey(notificationID))
    		s_kPendingNotifications.remove(notificationID);

    	if (s_kPendingNotificationsTimeStamp.containsKey(notificationID))
    		s_kPendingNotificationsTimeStamp.remove(notificationID);
    }

    // Exposing method
    public static PendingIntent getPendingIntentWithString(String id)
    {
    	return s_kPendingNotifications.get(id);
    }

    public static HashMap<String, Integer> getNotificationsIDsMap()
    {
    	return s_TypeAndSkuToNotificationIdMap;
    }

    public static boolean existsPendingNotificationWithID(String type, String sku)
    {
		String strNotificationID = GetNotificationID(type, sku);

	    // Create alarm intent
	    Intent alarmIntent = new Intent(s_hostActivity, UbiNotificationReceiver.class);
	
	    // An id that was never scheduled has no index, so nothing of it is pending; else this looks up
	    // the one-shot broadcast made when scheduling, which is gone once sent or cancelled.
	    if (!s_TypeAndSkuToNotificationIdMap.containsKey(strNotificationID))
	    	return false;
	    PendingIntent pendingIntent = PendingIntent.getBroadcast(s_hostActivity, s_TypeAndSkuToNotificationIdMap.get(strNotificationID), alarmIntent,  PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_NO_CREATE);
	
	    return pendingIntent != null ;
    }

    public static void CancelAllScheduledLocalNotifications()
    {
        Context context = s_hostActivity.getApplicationContext();
        AlarmManager alarmManager = (AlarmManager) s_hostActivity.getSystemService(Context.ALARM_SERVICE);
        // The stored PendingIntents are the ones the alarms were set with, so cancel matches them.
        for (PendingIntent pi : s_kPendingNotifications.values())
        {
            alarmManager.cancel(pi);
            pi.cancel();
        }
        s_kPendingNotifications.clear();
        s_kPendingNotificationsTimeStamp.clear();
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes every notification this app is showing, not only the ones scheduled here.
        nm.cancelAll();
    } 

    public static String GetAllScheduledLocalNotificationsTimeStamp()
    {
        Log.i(TAG, "GCM GetAllScheduledLocalNotifications");

        JSONObject notificationsJObj = new JSONObject();
        Iterator<String> iter = s_kPendingNotificationsTimeStamp.keySet().iterator();

        while (iter.hasNext()) 
        {
            String key = iter.next();
            try
            {
            	// Times are written as strings in epoch ms, for example
            	// {"daily$42":"1700000000000"}; put errors are dropped, so that entry is left out.
            	notificationsJObj.put(key, ""+s_kPendingNotificationsTimeStamp.get(key).longValue());
            } 
            catch (Exception e) 
            {}
        }

        return notificationsJObj.toString();
    }
}
