/*
 * Plays one scripted session of the app under Robolectric and prints what each step produces
 * rather than asserting it. launchApp starts the launcher activity, and both plug-in steps then
 * use that activity. localNotifications registers for push messages, schedules and cancels
 * notifications, and fires the pending alarms. Robolectric only records startService calls, so
 * every requested service is built and started by hand here. crossPromotion unpacks the default
 * data into the library's data path, then plays the more-games page's script answers through the
 * handler the page's WebView exposes.
 */
package example;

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
import android.view.Menu;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.Button;

import com.calranor.crosspromolibtool.CrossPromoNative;
import com.calranor.crosspromolibtool.JavaScriptHandlerNew;
import com.calranor.crosspromolibtool.TouchBlackHoleView;
import com.calranor.ubilocalnotificationsplugin.MainActivity;
import com.calranor.ubilocalnotificationsplugin.R;
import com.calranor.utils.ToastInterface;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.calranor.localnotifications.UbiNotification;
import org.calranor.localnotifications.UbiNotificationReceiverService;
import org.calranor.localnotifications.UbiPNGoogleIntentService;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

/**
 * README's start example: Robolectric is the device, and this class plays the game that calls the
 * two plug-ins. The game's native library is the stand-in shadow in stubs/, which prints each
 * callback as "native <- ...".
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    /**
     * The Robolectric application; the package manager, activity manager, alarm manager and
     * notification manager used below are all looked up from it.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void run() throws Exception {
        // launchApp must run first, because both later steps need the activity it returns.
        Activity activity = launchApp();
        localNotifications(activity);
        crossPromotion(activity);
    }

    private Activity launchApp() {
        // The launch intent is whatever activity the manifest marks as launcher; getComponent is
        // dereferenced on the next line, so this relies on one resolving.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        System.out.println("== App: " + launch.getComponent().getClassName());
        System.out.println("action bar title: " + activity.getActionBar().getTitle());
        // RoboMenu is an in-memory Menu, so the activity can inflate its options into it without a
        // real action bar.
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            System.out.println("options menu item: " + menu.getItem(i).getTitle());
        }
        // clickMenuItem returns whether the activity handled the item, so the printed value is
        // that boolean.
        System.out.println("choosing Settings returns " + shadowOf(activity).clickMenuItem(R.id.action_settings));
        ToastInterface.makeToast(activity, "Welcome back!", true);
        // ShadowToast keeps the text of the most recently shown toast, which is how the makeToast
        // call above is observed.
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        return activity;
    }

    private void localNotifications(Activity activity) throws Exception {
        System.out.println("== Local notifications");
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        // Makes a package with that name appear installed in the shadow package manager, so code
        // that looks for it finds it.
        shadowOf(app.getPackageManager()).installPackage(playServices);

        // A one-element array because the lambda cannot assign to a local variable; it stays null
        // until the registration callback runs.
        String[] registrationID = {null};
        UbiNotification.Initialise("408123456789", activity, id -> registrationID[0] = id);
        // Runs any main-looper work Initialise posted, so its service start request is recorded
        // before the next line reads it.
        shadowOf(Looper.getMainLooper()).idle();
        // Builds and starts the recorded service. Its onHandleIntent runs on IntentService's
        // worker thread, so the id arrives asynchronously.
        Robolectric.buildService(UbiPNGoogleIntentService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // Polls at most 100 times 50 ms, about five seconds; if registration fails, the loop just
        // ends and null is printed.
        for (int i = 0; i < 100 && registrationID[0] == null; i++) {
            Thread.sleep(50);
        }
        System.out.println("registration id received: " + registrationID[0]);

        // Delays are in milliseconds: 60 000, 120 000 and 180 000, so the alarms come due one, two
        // and three minutes apart.
        UbiNotification.ScheduleLocalNotification(60 * 1000, "energy", "full", "Your energy is full!");
        UbiNotification.ScheduleLocalNotification(2 * 60 * 1000, "event", "halloween", "The Halloween event has started");
        UbiNotification.ScheduleLocalNotification(3 * 60 * 1000, "daily", "bonus", "Your daily bonus is waiting");
        System.out.println("scheduled: " + UbiNotification.GetAllScheduledLocalNotificationsTimeStamp());
        // Cancels the third notification by the same two keys it was scheduled with, so the two
        // printed listings can be compared.
        UbiNotification.CancelScheduledLocalNotification("daily", "bonus");
        System.out.println("after cancelling daily$bonus: " + UbiNotification.GetAllScheduledLocalNotificationsTimeStamp());

        // the player leaves the game; the device fires the alarms when they are due
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.processName = app.getPackageName();
        // IMPORTANCE_CACHED marks the game's own process as backgrounded for any code that
        // inspects the running processes.
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = null;
        // Fires alarms in due order until none remain. Each fire only delivers a broadcast to the
        // receiver, which asks for a service, hence runReceiverService.
        while (alarms.peekNextScheduledAlarm() != null) {
            alarms.fireAlarm(alarms.peekNextScheduledAlarm());
            runReceiverService();
            // This prints every notification currently posted, not only the new one, and leaves
            // the last one in shown.
            for (Notification note : shadowOf(notifications).getAllNotifications()) {
                shown = note;
                System.out.println("notification: title=" + note.extras.getCharSequence(Notification.EXTRA_TITLE)
                        + " | text=" + note.extras.getCharSequence(Notification.EXTRA_TEXT)
                        + " | big text=" + String.valueOf(note.extras.getCharSequence(Notification.EXTRA_BIG_TEXT)).replace("\n", " / "));
            }
        }

        // If no alarm posted a notification, shown is still null here and this throws. Sending the
        // content intent goes through the receiver again, so the service is run once more.
        shown.contentIntent.send();
        runReceiverService();
        // Reads the activity the service started in response to the press; opened is dereferenced,
        // so one must have been started.
        Intent opened = shadowOf(app).getNextStartedActivity();
        System.out.println("pressed: opened " + opened.getComponent().getClassName() + " with extras " + String.join(", ", opened.getExtras().keySet()));
        System.out.println("startedFromNotification=" + UbiNotification.startedFromNotification
                + " type=" + UbiNotification.startedFromNotification_type + " sku=" + UbiNotification.startedFromNotification_sku);
    }

    /** The device starts the service that the receiver asked for and lets its work finish. */
    private void runReceiverService() throws Exception {
        // Lets the receiver's startService request be recorded before the next line takes it.
        shadowOf(Looper.getMainLooper()).idle();
        Robolectric.buildService(UbiNotificationReceiverService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // Waits up to 10 seconds for each live thread with that exact name, so notifications
        // posted from it are visible afterwards; if none exists, it returns at once.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals("UbiNotificationReceiverService")) {
                t.join(10000);
            }
        }
    }

    private void crossPromotion(Activity activity) throws Exception {
        System.out.println("== Cross promotion");
        CrossPromoNative cp = CrossPromoNative.getInstance();
        // The store, game name, version and JSON game-params string end up in the page's
        // placeholders, as CrossPromoNativeTest shows.
        cp.SetActivity(activity, "GOOGLE", "Example Game", "1.0", "{\"level\":3}");
        String path = cp.getFilePath();
        System.out.println("data path: " + path);

        // the native side copies the default data and unpacks it
        File zip = new File(path, "data.zip");
        // The default zip holds data/moregames.html, data/interstitial.html and data/banner.html,
        // so unpacking it into the data path gives showWebview its pages.
        System.out.println("copyDefaultZip: " + cp.copyDefaultZip(zip.getPath()));
        unzip(zip, new File(path));

        cp.showWebview(CrossPromoNative.CPContentTypes_MOREGAMES, "");
        WebView page = webView(cp);
        // The loaded data is the page after placeholder substitution. The substring takes the text
        // of the first paragraph and throws if there is no <p> or </p>.
        String html = shadowOf(page).getLastLoadDataWithBaseURL().data;
        System.out.println("page loaded: " + html.substring(html.indexOf("<p>") + 3, html.indexOf("</p>")));
        // the page's script answers through MyHandler, as it would in a real WebView
        shadowOf(page).getWebViewClient().onPageFinished(page, "about:blank");
        // Width and height are percentages of the activity's decor view, so this asks for a
        // full-size popup; content available is what lets the display step follow.
        handler(page).setResult("{\"isThereContentToDisplay\":true,\"transparent\":\"true\",\"width\":\"100\","
                + "\"height\":\"100\",\"position\":\"18\",\"MoreGamesID\":\"moregames-1\",\"cpedata\":{}}");
        // displaying true opens the popup; the cpedata object is kept and injected as the page's
        // __CPEDATA__ the next time a page loads.
        handler(page).updateParamsOnDisplay("{\"displaying\":true,\"cpedata\":{\"views\":1}}");
        System.out.println("popup showing: " + shadowOf(app).getLatestPopupWindow().isShowing());

        System.out.println("player taps the page's exit:// link");
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "exit://");

        System.out.println("new data is coming: old data deleted, banner requested");
        cp.deleteOldData();
        // With the data deleted, banner.html is missing, so this request ends in the banner's
        // not-available error.
        cp.showWebview(CrossPromoNative.CPContentTypes_BANNER, "");

        TouchBlackHoleView hole = new TouchBlackHoleView(activity);
        hole.addView(new Button(activity));
        MotionEvent touch = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0);
        // The view swallows the touch and returns true without passing it on; after
        // disable_touch(false) it returns false.
        System.out.println("touch on TouchBlackHoleView swallowed: " + hole.dispatchTouchEvent(touch));
        hole.disable_touch(false);
        System.out.println("after disable_touch(false), swallowed: " + hole.dispatchTouchEvent(touch));
    }

    private static WebView webView(CrossPromoNative cp) throws Exception {
        // The WebView is private to the library, so it is read by reflection; a renamed field
        // makes getDeclaredField throw NoSuchFieldException.
        Field field = CrossPromoNative.class.getDeclaredField("m_webView");
        field.setAccessible(true);
        return (WebView) field.get(cp);
    }

    private static JavaScriptHandlerNew handler(WebView page) {
        // The handler is the object registered under "MyHandler", the name the library's
        // javascript: URLs call through window.MyHandler.
        return (JavaScriptHandlerNew) shadowOf(page).getJavascriptInterface("MyHandler");
    }

    /**
     * Writes each entry under into, creating parent folders such as data/ first; transferTo copies
     * only the current entry, up to its end.
     */
    private static void unzip(File zip, File into) throws Exception {
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                File out = new File(into, entry.getName());
                out.getParentFile().mkdirs();
                try (OutputStream os = new FileOutputStream(out)) {
                    in.transferTo(os);
                }
                System.out.println("unpacked " + entry.getName());
            }
        }
    }
}
