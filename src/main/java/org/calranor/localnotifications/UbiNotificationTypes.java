/*
 * Builds the per-app action names for local, push, pressed and delete notification intents by
 * appending a fixed suffix to the package name, and creates intents that carry only those actions.
 * GetNotificationIntentFromComponentName maps a local or push name back to a new intent with that
 * action.
 */
package org.calranor.localnotifications;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public class UbiNotificationTypes
{
    // Application Running Status
    public static final int APP_RUNNING = 0;
    public static final int APP_MINIMISED = 1;
    public static final int APP_RESTARTED = 2;

    private static final String TAG = "UbiNotificationTypes";

    /**
     * Compares the given string with the local and push names for this context's package; any
     * other value, including the pressed and delete names, gives null.
     */
    public static Intent GetNotificationIntentFromComponentName(Context context, String componentName)
    {
        Intent returnedIntent = null;

        if (componentName.equals(GetLocalNotificationIntentName(context)))
        {
            returnedIntent = GetLocalNotificationIntent(context);
        }
        else if (componentName.equals(GetPushNotificationIntentName(context)))
        {
            returnedIntent = GetPushNotificationIntent(context);
        }

        return returnedIntent;
    }

    public static String GetLocalNotificationIntentName(Context context)
    {
        // For package a.b this gives a.b.intent.action.LOCAL_NOTIFICATION; since package names
        // differ between installed apps, the prefix keeps each app's names apart.
        return context.getPackageName() + ".intent.action.LOCAL_NOTIFICATION";
    }
    public static String GetPushNotificationIntentName(Context context)
    {
        return context.getPackageName() + ".intent.action.PUSH_NOTIFICATION";
    }
    public static String GetPressedNotificationIntentName(Context context)
    {
        return context.getPackageName() + ".intent.action.PRESSED_NOTIFICATION";
    }
    public static String GetDeletelNotificationIntentName(Context context)
    {
        return context.getPackageName() + ".intent.action.DELETE_NOTIFICATION";
    }

    /**
     * The intent has only its action set: no component, data or extras.
     */
    public static Intent GetLocalNotificationIntent(Context context)
    {
        return new Intent(GetLocalNotificationIntentName(context));
    }

    public static Intent GetPressedNotificationIntent(Context context)
    {
        return new Intent(GetPressedNotificationIntentName(context));
    }

    public static Intent GetDeletelNotificationIntent(Context context)
    {
        return new Intent(GetDeletelNotificationIntentName(context));
    }

    public static Intent GetPushNotificationIntent(Context context)
    {
        return new Intent(GetPushNotificationIntentName(context));
    }
}
