/*
 * Drives UbiNotification through its public statics on a Robolectric device. Initialise comes
 * first, then ScheduleLocalNotification sets alarms, which the tests fire by hand before running
 * UbiNotificationReceiverService on whatever intents those alarms started. The private helpers act
 * as the device: setForeground sets the app's process importance, runReceiverService delivers
 * started service intents and waits for the service's worker threads, and posted reads what
 * NotificationManager holds. The tests pin down several rules: posting happens only in the
 * background, several messages fold into one notification, pressing or dismissing it reports back,
 * and cancelling, rescheduling and Deinitialise change the pending map. setUp resets the class's
 * static maps and flags by reflection before every test.
 */
package org.calranor.localnotifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.calranor.ubilocalnotificationsplugin.MainActivity;
import com.calranor.ubilocalnotificationsplugin.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class UbiNotificationTest {

    private Application app;
    private Activity activity;
    private ShadowAlarmManager alarms;
    /**
     * Filled by the listener passed to Initialise. It is a synchronized list because the GCM test
     * polls it from the test thread while registration completes asynchronously.
     */
    private final List<String> registrationIds = Collections.synchronizedList(new ArrayList<String>());

    @Before
    public void setUp() throws Exception {
        // The plug-in's statics outlive a test in the sandbox: start each test as a new process.
        for (String name : new String[] {"s_TypeAndSkuToNotificationIdMap", "s_kPendingNotifications", "s_kPendingNotificationsTimeStamp"}) {
            ((Map<?, ?>) field(name).get(null)).clear();
        }
        // Clearing this flag and the listener makes each test's Initialise start from scratch;
        // otherwise the static would still hold the listener of an earlier test instance.
        field("s_nativelyInitialised").set(null, false);
        field("m_registrationIDListener").set(null, null);
        // s_shownMessages is reachable directly, so it is cleared without reflection.
        UbiNotification.s_shownMessages.clear();
        app = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // ShadowAlarmManager lists the alarms the plug-in sets and fires them on demand, with no
        // real time passing.
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    /**
     * Looks up a declared field of UbiNotification by name and makes it accessible. get(null) and
     * set(null, ...) work only because every field used this way is static. A renamed field makes
     * this throw NoSuchFieldException, which fails setUp.
     */
    private static Field field(String name) throws Exception {
        Field f = UbiNotification.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /**
     * Installing a package named com.google.android.gms is what makes GooglePlayServicesUtil
     * answer SUCCESS; without it, Initialise finds Play services missing. The sender id 1234567890
     * reappears in the registration id that the GCM test checks.
     */
    private void initialise(boolean playServicesInstalled) {
        if (playServicesInstalled) {
            PackageInfo gms = new PackageInfo();
            gms.packageName = "com.google.android.gms";
            shadowOf(app.getPackageManager()).installPackage(gms);
        }
        UbiNotification.Initialise("1234567890", activity, registrationIds::add);
    }

    /** The device starts the services that the receiver asked for, one right after another, and lets their work finish. */
    private void runReceiverService() throws Exception {
        // Idling the main looper first delivers the pending broadcasts, such as fired alarms, so
        // the receiver has queued its service starts before they are read.
        shadowOf(Looper.getMainLooper()).idle();
        // A single service instance handles every queued intent, much as a running service
        // receives repeated onStartCommand calls; the start id passed is always 1.
        UbiNotificationReceiverService service = Robolectric.buildService(UbiNotificationReceiverService.class).create().get();
        // Drains the queue until getNextStartedService returns null, so intents from alarms fired
        // together are all handled in one pass.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            service.onStartCommand(started, 0, 1);
        }
        // The service's work runs on threads named UbiNotificationReceiverService. Joining each of
        // them, for up to 10 s apiece, lets the assertions see the finished results.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals("UbiNotificationReceiverService")) {
                t.join(10000);
            }
        }
    }

    /**
     * Robolectric's ActivityManager will then report a single process, this app, at either
     * foreground or cached importance. The plug-in reads this value to decide whether to post, as
     * messageIsDroppedWhileTheAppIsInTheForeground shows.
     */
    private void setForeground(boolean foreground) {
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        info.processName = app.getPackageName();
        info.importance = foreground ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(info));
    }

    /** Fires the next alarm as the device would and runs the service it starts. */
    private void fireNextAlarm() throws Exception {
        // peekNextScheduledAlarm picks the earliest alarm. For example, with delays of 1000 and
        // 2000 ms, the first call delivers the 1000 ms message.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        runReceiverService();
    }

    /**
     * Leaves one posted notification with the app in the background: message "Come back", type
     * event, sku 7. The press and dismiss tests start from this state.
     */
    private void postInTheBackground() throws Exception {
        initialise(false);
        setForeground(false);
        UbiNotification.ScheduleLocalNotification(1000, "event", "7", "Come back");
        fireNextAlarm();
    }

    private List<Notification> posted() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void initialiseRegistersThroughGcmWhenPlayServicesIsInstalled() throws Exception {
        initialise(true);
        shadowOf(Looper.getMainLooper()).idle();
        // With the gms package installed, Initialise starts UbiPNGoogleIntentService. That intent
        // is read back and run as a real service start.
        Robolectric.buildService(UbiPNGoogleIntentService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // Registration finishes off the test thread, so this polls for up to 100 × 50 ms = 5 s
        // before asserting.
        for (int i = 0; i < 100 && registrationIds.isEmpty(); i++) {
            Thread.sleep(50);
        }
        assertEquals(1, registrationIds.size());
        // GoogleCloudMessaging.register builds package:senderIds:installId, so the id must begin
        // with the package name and sender 1234567890. The install id part is random and is not
        // checked.
        assertTrue(registrationIds.get(0).startsWith(app.getPackageName() + ":1234567890:"));
    }

    @Test
    public void initialiseWithoutPlayServicesStartsNoRegistration() {
        initialise(false);
        // Without the gms package, Initialise starts no registration service at all.
        assertNull(shadowOf(app).getNextStartedService());
        // A token that arrives anyway must not reach the listener when Play services was missing.
        UbiNotification.OnDeviceRegistrationTokenReceived("token");
        assertTrue(registrationIds.isEmpty());
    }

    @Test
    public void scheduledNotificationIsPostedInTheBackground() throws Exception {
        initialise(false);
        setForeground(false);
        UbiNotification.ScheduleLocalNotification(60000, "daily", "42", "Your reward is ready");
        // A delay of 60000 ms gives exactly one alarm, of type RTC_WAKEUP, which is set on
        // wall-clock time and wakes the device.
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(AlarmManager.RTC_WAKEUP, alarms.peekNextScheduledAlarm().type);

        fireNextAlarm();
        Notification note = posted().get(0);
        // The title matches the activity title checked in MainActivityTest. The scheduled message
        // becomes the text, and cast_ic_notification_0 is the small icon.
        assertEquals("Local Notifications", note.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Your reward is ready", note.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(R.drawable.cast_ic_notification_0, note.getSmallIcon().getResId());
    }

    @Test
    public void secondMessageGivesOneNotificationListingBoth() throws Exception {
        initialise(false);
        setForeground(false);
        UbiNotification.ScheduleLocalNotification(1000, "daily", "1", "first");
        UbiNotification.ScheduleLocalNotification(2000, "daily", "2", "second");
        fireNextAlarm();
        fireNextAlarm();

        // Both alarms fire, yet only one notification remains. Its text is the message count, and
        // its big text joins the shown messages with a newline, in the order they were shown.
        assertEquals(1, posted().size());
        Notification note = posted().get(0);
        assertEquals("2 new messages", note.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("first\nsecond", note.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());

        // alarms that go off together start the service together, and each message is shown once
        UbiNotification.s_shownMessages.clear();
        // Each message is scheduled 1000 ms ahead and its alarm fired straight away, before any
        // service runs, so runReceiverService gets all six intents in one pass.
        for (int i = 3; i < 9; i++) {
            UbiNotification.ScheduleLocalNotification(1000, "daily", "" + i, "" + i);
            alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        }
        runReceiverService();
        // Sorted before comparing because the worker threads may record the messages in any order.
        // A duplicate or a missing message makes the lists differ.
        List<String> shown = new ArrayList<String>(UbiNotification.s_shownMessages);
        Collections.sort(shown);
        assertEquals(Arrays.asList("3", "4", "5", "6", "7", "8"), shown);
    }

    @Test
    public void messageIsDroppedWhileTheAppIsInTheForeground() throws Exception {
        initialise(false);
        setForeground(true);
        UbiNotification.ScheduleLocalNotification(1000, "daily", "1", "first");
        // In the foreground the alarm still fires, but nothing is posted and nothing is added to
        // s_shownMessages.
        fireNextAlarm();
        assertTrue(posted().isEmpty());
        assertTrue(UbiNotification.s_shownMessages.isEmpty());
    }

    @Test
    public void pressingTheNotificationOpensTheLaunchActivity() throws Exception {
        postInTheBackground();

        // Sending contentIntent mimics the user's tap. runReceiverService then handles whatever
        // that started before the opened activity is inspected.
        posted().get(0).contentIntent.send();
        runReceiverService();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        // The opened MainActivity must carry the pressed-notification extra. The statics must hold
        // the pressed message's type and sku, and the shown list must be empty again.
        assertTrue(opened.hasExtra(UbiNotificationTypes.GetPressedNotificationIntentName(app)));
        assertTrue(UbiNotification.startedFromNotification);
        assertEquals("event", UbiNotification.startedFromNotification_type);
        assertEquals("7", UbiNotification.startedFromNotification_sku);
        assertTrue(UbiNotification.s_shownMessages.isEmpty());
    }

    @Test
    public void pressingALaterNotificationReportsItsOwnTypeAndSku() throws Exception {
        postInTheBackground();
        UbiNotification.ScheduleLocalNotification(1000, "quest", "wood", "Wood chopped");
        fireNextAlarm();

        // posted().get(0) is the single combined notification, which now carries the later
        // message, so pressing it must report quest and wood rather than event and 7.
        posted().get(0).contentIntent.send();
        runReceiverService();
        assertEquals("quest", UbiNotification.startedFromNotification_type);
        assertEquals("wood", UbiNotification.startedFromNotification_sku);
    }

    @Test
    public void dismissingTheNotificationClearsTheShownMessages() throws Exception {
        postInTheBackground();
        assertEquals(1, UbiNotification.s_shownMessages.size());

        // deleteIntent is what Android sends when the user dismisses the notification.
        posted().get(0).deleteIntent.send();
        runReceiverService();
        assertTrue(UbiNotification.s_shownMessages.isEmpty());
    }

    @Test
    public void cancellingByTypeLeavesOtherTypes() throws Exception {
        initialise(false);
        UbiNotification.ScheduleLocalNotification(1000, "a", "1", "one");
        UbiNotification.ScheduleLocalNotification(1000, "ab", "1", "two");
        // Cancelling type a must leave type ab alone, so types are matched exactly, not by prefix.
        UbiNotification.CancelScheduledLocalNotifications("a");

        assertEquals(1, alarms.getScheduledAlarms().size());
        assertFalse(UbiNotification.existsPendingNotificationWithID("a", "1"));
        assertTrue(UbiNotification.existsPendingNotificationWithID("ab", "1"));
        // Keys of the timestamp JSON are the type and sku joined by $.
        assertEquals(Collections.singletonList("ab$1"), names(UbiNotification.GetAllScheduledLocalNotificationsTimeStamp()));
    }

    @Test
    public void cancellingOneOrAllLeavesNothingToFire() throws Exception {
        initialise(false);
        UbiNotification.ScheduleLocalNotification(1000, "daily", "1", "one");
        UbiNotification.ScheduleLocalNotification(1000, "daily", "2", "two");
        UbiNotification.ScheduleLocalNotification(1000, "weekly", "1", "three");
        UbiNotification.CancelScheduledLocalNotification("daily", "2");
        assertFalse(UbiNotification.existsPendingNotificationWithID("daily", "2"));
        assertEquals(2, alarms.getScheduledAlarms().size());

        UbiNotification.CancelAllScheduledLocalNotifications();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertFalse(UbiNotification.existsPendingNotificationWithID("daily", "1"));
        // With nothing pending, the timestamp JSON is the empty object {}.
        assertEquals("{}", UbiNotification.GetAllScheduledLocalNotificationsTimeStamp());
    }

    @Test
    public void rescheduledIdIsPendingUntilItPostsTheNewMessage() throws Exception {
        initialise(false);
        setForeground(false);
        long before = System.currentTimeMillis();
        UbiNotification.ScheduleLocalNotification(60000, "daily", "1", "one");
        // rescheduling keeps the id's slot, so the new alarm replaces the earlier one
        UbiNotification.ScheduleLocalNotification(90000, "daily", "1", "one again");
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertTrue(UbiNotification.existsPendingNotificationWithID("daily", "1"));
        // The stored value is an absolute due time in ms. Bounding it by the clock before and
        // after the call shows that the 90000 ms delay replaced the 60000 ms one, without pinning
        // the exact instant.
        long at = Long.parseLong(new JSONObject(UbiNotification.GetAllScheduledLocalNotificationsTimeStamp()).getString("daily$1"));
        assertTrue(at >= before + 90000 && at <= System.currentTimeMillis() + 90000);

        fireNextAlarm();
        // Once its alarm fires, the id is no longer pending.
        assertFalse(UbiNotification.existsPendingNotificationWithID("daily", "1"));
        assertFalse(UbiNotification.existsPendingNotificationWithID("daily", "never scheduled"));
        assertEquals("one again", posted().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void deinitialiseClearsPendingOnlyWhenGcmWasAvailable() throws Exception {
        initialise(false);
        UbiNotification.ScheduleLocalNotification(1000, "daily", "1", "one");
        // With s_GoogleGCMAvailable false, Deinitialise keeps the pending timestamps. Only when
        // the flag is true does it clear them and reset the flag.
        UbiNotification.Deinitialise();
        assertEquals("[daily$1]", names(UbiNotification.GetAllScheduledLocalNotificationsTimeStamp()).toString());

        // The flag is reachable directly, so the test sets it without going through a
        // registration.
        UbiNotification.s_GoogleGCMAvailable = true;
        UbiNotification.Deinitialise();
        assertEquals("{}", UbiNotification.GetAllScheduledLocalNotificationsTimeStamp());
        assertFalse(UbiNotification.s_GoogleGCMAvailable);
    }

    /**
     * Returns the keys of a JSON object, such as the one
     * GetAllScheduledLocalNotificationsTimeStamp returns. A malformed string throws JSONException.
     */
    private static List<String> names(String json) throws Exception {
        List<String> names = new ArrayList<String>();
        new JSONObject(json).keys().forEachRemaining(names::add);
        return names;
    }

    @Test
    public void notificationTypesAreNamedForThePackage() {
        // Action names are the package name plus intent.action. and a fixed suffix.
        // GetNotificationIntentFromComponentName builds an intent for the local and push actions,
        // but gives null for the pressed action.
        String local = "com.calranor.ubilocalnotificationsplugin.intent.action.LOCAL_NOTIFICATION";
        assertEquals(local, UbiNotificationTypes.GetLocalNotificationIntentName(app));
        assertEquals(local, UbiNotificationTypes.GetNotificationIntentFromComponentName(app, local).getAction());
        String push = UbiNotificationTypes.GetPushNotificationIntentName(app);
        assertEquals("com.calranor.ubilocalnotificationsplugin.intent.action.PUSH_NOTIFICATION", push);
        assertEquals(push, UbiNotificationTypes.GetNotificationIntentFromComponentName(app, push).getAction());
        assertNull(UbiNotificationTypes.GetNotificationIntentFromComponentName(app, UbiNotificationTypes.GetPressedNotificationIntentName(app)));
        assertEquals("com.calranor.ubilocalnotificationsplugin.intent.action.DELETE_NOTIFICATION",
                UbiNotificationTypes.GetDeletelNotificationIntent(app).getAction());
    }

    @Test
    public void broadcastAndListenerReceiversLogWhatTheyGet() {
        // Broadcasting the push intent and idling the main looper runs UbiBroadcastReceiver, whose
        // log line must mention the action.
        app.sendBroadcast(UbiNotificationTypes.GetPushNotificationIntent(app));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(logged("UbiBroadcastReceiver", "PUSH_NOTIFICATION"));

        UbiNotificationListenerReceiverService listener = Robolectric.setupService(UbiNotificationListenerReceiverService.class);
        // Both callbacks are given null; they must not throw and must each leave a log line.
        listener.onNotificationPosted(null);
        listener.onNotificationRemoved(null);
        assertTrue(logged(UbiNotificationListenerReceiverService.TAG, "Notification Received"));
        assertTrue(logged(UbiNotificationListenerReceiverService.TAG, "Notification Removed"));
    }

    /**
     * True when any log entry under the tag contains the text as a substring.
     */
    private static boolean logged(String tag, String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }
}
