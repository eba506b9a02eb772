/*
 * Fetches a Google Cloud Messaging registration id for a sender id and reports it back.
 * InitDeviceRegistrationToServer puts the sender id in an intent extra and starts this service.
 * onHandleIntent then runs on IntentService's worker thread, makes the blocking register call and
 * passes the id to UbiNotification.OnDeviceRegistrationTokenReceived. On an IOException only an
 * error is logged, so that callback is not called and the caller gets nothing.
 */
package org.calranor.localnotifications;

import android.app.Activity;
import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

/**
 * Registers this device with Google Cloud Messaging for the game's sender id, off the main thread,
 * and hands the registration id to UbiNotification.
 */
public class UbiPNGoogleIntentService extends IntentService
{
    private static final String TAG = "UbiPNGoogleIntentService";
    private static final String EXTRA_SENDER_ID = "gcmSenderID";

    public UbiPNGoogleIntentService()
    {
        // The name given to IntentService also names its worker thread.
        super(TAG);
    }

    public static void InitDeviceRegistrationToServer(String gcmSenderID, Activity a_currentActivity)
    {
        Intent intent = new Intent(a_currentActivity, UbiPNGoogleIntentService.class);
        intent.putExtra(EXTRA_SENDER_ID, gcmSenderID);
        a_currentActivity.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        try
        {
            // register blocks on the network, which is why it runs here and not on the main
            // thread.
            String registrationID = GoogleCloudMessaging.getInstance(this).register(intent.getStringExtra(EXTRA_SENDER_ID));
            Log.i(TAG, "GCM registration id: " + registrationID);
            UbiNotification.OnDeviceRegistrationTokenReceived(registrationID);
        }
        catch (IOException e)
        {
            Log.e(TAG, "GCM registration failed: " + e.getMessage());
        }
    }
}
