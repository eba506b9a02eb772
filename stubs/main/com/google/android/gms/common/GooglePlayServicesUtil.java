// Stand-in for Google Play services on the device: the served library checks for a Google-signed
// Play services app, which no test device has. This one answers SUCCESS when the package
// com.google.android.gms is installed on the device, else SERVICE_MISSING.
package com.google.android.gms.common;

import android.content.Context;
import android.content.pm.PackageManager;

public class GooglePlayServicesUtil
{
    private static final String GOOGLE_PLAY_SERVICES_PACKAGE = "com.google.android.gms";

    public static int isGooglePlayServicesAvailable(Context context)
    {
        try
        {
            // Only the package's presence is checked here. The real library also reports outdated,
            // disabled or invalid Play services with other codes.
            context.getPackageManager().getPackageInfo(GOOGLE_PLAY_SERVICES_PACKAGE, 0);
            return ConnectionResult.SUCCESS;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            return ConnectionResult.SERVICE_MISSING;
        }
    }
}
