// Stand-in for Google Cloud Messaging's client (play-services-gcm is not served, and GCM is
// Google's server). register hands out a registration id made for this app and sender, from an
// install id that is drawn once per install and kept in the app's preferences.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging
{
    private static final String PREFS_NAME = "gcm_stand_in";
    private static final String INSTALL_ID_KEY = "install_id";

    private final Context m_context;

    private GoogleCloudMessaging(Context context)
    {
        m_context = context.getApplicationContext();
    }

    public static GoogleCloudMessaging getInstance(Context context)
    {
        // A new object is returned on every call, whereas the real getInstance returns a
        // singleton.
        return new GoogleCloudMessaging(context);
    }

    /**
     * This never throws, unlike the real register, which fails with IOException on network errors.
     */
    public String register(String... senderIds) throws IOException
    {
        SharedPreferences prefs = m_context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String installId = prefs.getString(INSTALL_ID_KEY, null);
        if (installId == null)
        {
            installId = UUID.randomUUID().toString();
            prefs.edit().putString(INSTALL_ID_KEY, installId).commit();
        }
        return m_context.getPackageName() + ":" + String.join(",", senderIds) + ":" + installId;
    }
}
