/*
 * Turns start intents into work on short-lived threads: onStartCommand queues each intent and
 * starts a thread that takes one intent from the queue and routes it by its extras. Intents
 * carrying an "action" extra report that a posted notification was pressed or dismissed. A press
 * relaunches the app's launch activity and records the type and sku in UbiNotification, and both a
 * press and a dismissal clear the shared UbiNotification.s_shownMessages list. Intents without
 * that extra describe a scheduled notification (id, notificationId, message, type, sku,
 * intentAction), and the service posts it only when repeated sampling finds the app mostly not in
 * the foreground. The posted notification sums up every message collected in that list and gives
 * its own press and dismissal broadcasts the two action values that the first branch checks for.
 */
package org.calranor.localnotifications;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;

import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class UbiNotificationReceiverService extends Service
{
    private static final String TAG = "UbiNotificationReceiverService";
    /**
     * Request code of the press broadcast and value of its "action" extra; the worker compares the
     * extra against this to pick the pressed branch.
     */
    private static final int PRESSED_NOTIFICATION = 0xCAFE;
    /**
     * Same role as PRESSED_NOTIFICATION for the dismiss broadcast; the two values must differ so
     * the two PendingIntent slots and the two branches stay apart.
     */
    private static final int CANCELLED_NOTIFICATION = 0xB0CA;

    /**
     * Shared between the main thread, which adds, and the worker threads, which poll; the
     * concurrent queue lets those calls run on different threads at once.
     */
    private final Queue<Intent> m_startIntents = new ConcurrentLinkedQueue<Intent>();

    final String GROUP_KEY_MESSAGES = "group_key_messages";

    public UbiNotificationReceiverService()
    {
    }

    @Override
    public void onCreate()
    {
    }

    @Override
    public void onDestroy()
    {
    }

    @Override
    public int onStartCommand(Intent a_intent, int flags, int startId)
    {
        int result;

        // The system passes a null intent when it recreates a sticky service after killing it;
        // there is nothing to post then, and START_NOT_STICKY keeps this start from bringing it
        // back again.
        if (a_intent == null)
        {
            result = Service.START_NOT_STICKY;
        }
        else
        {
            Log.d(TAG, "GCM onStartCommand: [intent=" + a_intent.toString() + "; flags=" + flags + "; startId=" + startId + "]");
            // The intent goes through a queue to the worker thread, so each start is handled by
            // one thread even when a second start comes before the first thread runs.
            m_startIntents.add(a_intent);
            Thread smallTask = new Thread(null, m_runnableTask, "UbiNotificationReceiverService");
            smallTask.start();
            // START_STICKY asks the system to recreate the service if its process is killed while
            // work is pending.
            result = Service.START_STICKY;
        }

        return result;
    }

    @Override
    public IBinder onBind(Intent a_intent)
    {
        logIntent("onBind", a_intent);
        return m_binder;
    }

    static private void logIntent(String a_strMethod, Intent a_intent)
    {
        Log.d(TAG, a_strMethod + ": [intent=" + a_intent.toString() + "]");
    }

    private Runnable m_runnableTask = new Runnable()
    {
        @SuppressWarnings("deprecation")
        @Override
        public void run()
        {
            // Takes the head of the queue; each started thread polls once, so each queued intent
            // is handled by one thread.
            Intent intent = m_startIntents.poll();
            Bundle intentExtrasBundle = intent.getExtras();
            if (intentExtrasBundle != null)
            {
                // The press and dismiss broadcasts built in createNotification carry "action"; the
                // alarm intent made by UbiNotification.ScheduleLocalNotification does not, so it
                // takes the else branch.
                if (intentExtrasBundle.containsKey("action"))
                {
                    int action = intentExtrasBundle.getInt("action");
                    if (action == PRESSED_NOTIFICATION)
                    {
                    	PackageManager pm = getPackageManager();
                        // The app's launch intent supplies the activity class that is started
                        // after a press.
                        Intent notifInt = pm.getLaunchIntentForPackage(getPackageName());
                        ComponentName componentName = notifInt.getComponent();
                        Class<?> mainActivityClass = null;
                        try
                        {
                            mainActivityClass = Class.forName(componentName.getClassName());
                        }
                        catch (ClassNotFoundException e)
                        {
                            e.printStackTrace();
                        }
                        String intentAction = intent.getExtras().getString("intentAction");
                        Log.i(TAG, "notification PRESSED: " + 0);
                        // CLEAR_TOP with SINGLE_TOP brings an existing instance of the launch
                        // activity to the top and delivers the intent to it instead of stacking a
                        // new copy.
                        Intent notificationIntent = new Intent(UbiNotificationReceiverService.this, mainActivityClass);
                        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    	// The activity recognises the press by an extra whose key is the
                    	// pressed-notification intent name, with the value 0.
                    	notificationIntent.putExtra(intentAction, 0);
                    	// Request code 0 with FLAG_ONE_SHOT; send then starts the activity from
                    	// this service's context.
                    	PendingIntent pendingIntent = PendingIntent.getActivity(UbiNotificationReceiverService.this, 0, notificationIntent , PendingIntent.FLAG_ONE_SHOT);
                    	try {
            				pendingIntent.send(UbiNotificationReceiverService.this, 0, notificationIntent);
            			} catch (PendingIntent.CanceledException e) {
            				 Log.i(TAG, "GCM pendingIntent cancelled: " + e);
            			}

                        // These statics let the app read, after launch, that it was opened from a
                        // notification and which type and sku the pressed notification was posted
                        // with.
                        UbiNotification.startedFromNotification = true;
                        UbiNotification.startedFromNotification_type = intent.getExtras().getString("type");
                        UbiNotification.startedFromNotification_sku = intent.getExtras().getString("sku");
                        // We start fresh, so the app is restarted.  Clear msg list.
                        UbiNotification.s_shownMessages.clear();
                    }
                    else
                    if (action == CANCELLED_NOTIFICATION)
                    {
                        Log.i(TAG, "notification CANCELLED");
                        // Dismissing drops the messages collected so far, so the next notification
                        // counts from one again.
                        UbiNotification.s_shownMessages.clear();
                    }
                }
                else
                {
                    // Extras as put by UbiNotification.ScheduleLocalNotification: id is type and
                    // sku joined by "$", and notificationId is that pair's index.
                    String id = intentExtrasBundle.getString("id");
                    int notificationID = intentExtrasBundle.getInt("notificationId");
                    String message = intentExtrasBundle.getString("message");
                    Log.i(TAG, "New notification - id: "+ id +" notificationID: " + notificationID+" message: '"+message+"'");
                    // A missing id still gives a non-null extra value on the launch intent.
                    if (id == null) id = "empty";
                    String intentAction = intent.getExtras().getString("intentAction");

                    // activityNotVisible starts at 1, so a tie, or no sample finding the app's
                    // process, counts as not visible.
                    int activityVisible=0, activityNotVisible=1;

                    PackageManager pm = getPackageManager();

                    // Read Activity Visibility Flags
                    try
                    {
                        PackageInfo packageInfo = pm.getPackageInfo(getPackageName(), 0);

                        // Sixteen samples 50 ms apart spread the check over about 800 ms, so a
                        // brief change in foreground state does not decide it alone.
                        int nbTest = 16;
                        for (int n = 0; n < nbTest; n++)
                        {
                            SystemClock.sleep(50);
                            ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);

                            if (am != null)
                            {
                                List<ActivityManager.RunningAppProcessInfo> l = am.getRunningAppProcesses();
                                Iterator<ActivityManager.RunningAppProcessInfo> i = l.iterator();
                                while (i.hasNext()) 
                                {
                                    ActivityManager.RunningAppProcessInfo info = i.next();
                                    // Matches the app's own process by the process name taken from
                                    // its package info.
                                    if(info.processName.equals(packageInfo.applicationInfo.processName))
                                    {
                                        if(info.importance==ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
                                            activityVisible++;
                                        else 
                                            activityNotVisible++;

                                        // Stops after the app's own process, so each sample counts
                                        // at most once.
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    catch (PackageManager.NameNotFoundException e)
                    {
                        // If the package lookup fails, no sample is taken and the counts stay 0
                        // and 1, so the notification is still posted.
                        e.printStackTrace();
                    }

                    // Worked example: 10 foreground samples and 6 others give 10 against 7, so
                    // nothing is posted; 8 and 8 give 8 against 9, so it is posted.
                    if(activityNotVisible>activityVisible)
                    {
                        ComponentName componentName = pm.getLaunchIntentForPackage(getPackageName()).getComponent();
                        Class<?> mainActivityClass = null;
                        try
                        {
                            mainActivityClass = Class.forName(componentName.getClassName());
                        }
                        catch (ClassNotFoundException e)
                        {
                            e.printStackTrace();
                        }

                        // If the launch activity class cannot be loaded, nothing is posted and the
                        // message is not added to the shown list.
                        if(mainActivityClass!=null)
                        {
                            Intent notificationIntent = new Intent(UbiNotificationReceiverService.this, mainActivityClass);
                            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            // The launch activity gets the notification id (type$sku) under a key
                            // equal to the local-notification intent name that the alarm carried.
                            notificationIntent.putExtra(intentAction, id);
                            // Request code notificationID gives each type and sku pair its own
                            // activity PendingIntent slot.
                            PendingIntent contentIntent = PendingIntent.getActivity(UbiNotificationReceiverService.this, notificationID, notificationIntent , PendingIntent.FLAG_ONE_SHOT);

                            // The small icon drawable is looked up by name in the app's resources
                            // at run time.
                            int resId = getResources().getIdentifier("cast_ic_notification_0", "drawable",getPackageName());

                            // Added before createNotification, so the count and text it builds
                            // include this message.
                            UbiNotification.s_shownMessages.add(message);
                            
                            
                            // Hides previous shown notification
                            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(UbiNotificationReceiverService.this);
                            // Together with the shared message list, this leaves one notification
                            // on screen that sums up every message since the last press or
                            // dismissal.
                            notificationManager.cancelAll();

                            Notification note = createNotification(message, resId, contentIntent, intentExtrasBundle.getString("type"), intentExtrasBundle.getString("sku"));
 
                            NotificationManager m_notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
                            // Posted under the pair's index, the same number used as the alarm's
                            // request code.
                            m_notificationManager.notify(notificationID, note);

                            Log.i(TAG, "Pushing notification with id: "+ notificationID +" and message: '"+message+"'");
                        }
                    }
                }
            }
            // Stops the service once this intent is handled, whichever branch ran.
            stopSelf();
        }
    };

    private Notification createNotification(String message, int resId, PendingIntent pIntent, String type, String sku)
    {
    	// The app_name string, looked up by name, is the title in both layouts.
    	int sharedId    = getResources().getIdentifier("app_name", "string",getPackageName());
        
        String sharedString = getResources().getString(sharedId); 
    	
    	NotificationCompat.BigTextStyle bigStyle =  new NotificationCompat.BigTextStyle();

    	NotificationCompat.Builder build = null;    	
    	
    	// The caller adds the message first, so the list has at least one entry; with three
    	// messages collected, the text reads "3 new messages" and the expanded view lists all
    	// three, oldest first, one per line.
    	if(UbiNotification.s_shownMessages.size()!=1)
    	{
    		build = new NotificationCompat.Builder(this)
        	.setDefaults(Notification.DEFAULT_SOUND)
            .setContentTitle(sharedString) //shared title "$app_name"
            .setContentText(UbiNotification.s_shownMessages.size()!=1?UbiNotification.s_shownMessages.size()+" new messages":message)//shared msg "X new messages"
            .setSmallIcon(resId)
            .setWhen(System.currentTimeMillis())
            .setContentIntent(pIntent)
            .setStyle(bigStyle);
    		
    		String elements = UbiNotification.s_shownMessages.get(0);//first string msg

    		for(int i=1; i<UbiNotification.s_shownMessages.size(); i++)
    		{
    			elements += "\n"+UbiNotification.s_shownMessages.get(i);
    		}
    		bigStyle.bigText(elements);
    	}
    	else
    	{
    		// A single message is shown unchanged, both collapsed and expanded.
    		build = new NotificationCompat.Builder(this)
        	.setDefaults(Notification.DEFAULT_SOUND)
        	.setContentTitle(sharedString) //shared title "$app_name"
        	.setContentText(message)  //mesage content
            .setSmallIcon(resId)
            .setWhen(System.currentTimeMillis())
            .setContentIntent(pIntent)
            .setStyle(bigStyle);
    		
    		bigStyle.bigText(message);
    	}
    	
    	// Built from the package name, so it matches
    	// UbiNotificationTypes.GetPressedNotificationIntentName.
    	String pressedNameIntent =  getPackageName() + ".intent.action.PRESSED_NOTIFICATION";
    	Log.d(TAG, getPackageName());
    	Intent pressedI = new Intent(pressedNameIntent);
    	pressedI.putExtra("action", PRESSED_NOTIFICATION);
    	// The worker's pressed branch uses intentAction as the extra key on the launch intent;
    	// type and sku end up in UbiNotification.startedFromNotification_type and
    	// startedFromNotification_sku.
    	pressedI.putExtra("intentAction", UbiNotificationTypes.GetPressedNotificationIntentName(this));
    	pressedI.putExtra("type", type);
    	pressedI.putExtra("sku", sku);

    	String cancelPressedIntent =  getPackageName() + ".intent.action.CANCELLED_NOTIFICATION";
    	Intent cancelPressedI = new Intent(cancelPressedIntent);
    	cancelPressedI.putExtra("action", CANCELLED_NOTIFICATION);
    	cancelPressedI.putExtra("intentAction", UbiNotificationTypes.GetDeletelNotificationIntentName(this));
        
        Notification note = build.build();
        // These broadcasts replace the content intent set on the builder; the fixed request codes
        // mean every notification shares one press slot and one dismiss slot, and the press slot
        // takes the type and sku of the message just posted.
        note.contentIntent = PendingIntent.getBroadcast(this, PRESSED_NOTIFICATION, pressedI, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
        note.deleteIntent = PendingIntent.getBroadcast(this, CANCELLED_NOTIFICATION, cancelPressedI, PendingIntent.FLAG_ONE_SHOT);
        // FLAG_AUTO_CANCEL removes the notification when it is pressed.
        note.flags |= Notification.FLAG_AUTO_CANCEL;
        note.defaults |= Notification.DEFAULT_SOUND;

        return note;
    }
    
    /**
     * Hands every transaction to the default Binder handling, so bound clients get no calls beyond
     * the standard ones.
     */
    private final IBinder m_binder = new Binder()
    {
        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
        {
            return super.onTransact(code, data, reply, flags);
        }
    };
}
