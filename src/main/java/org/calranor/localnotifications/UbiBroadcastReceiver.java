/*
 * Receives broadcasts and only logs the context and intent at verbose level; onReceive starts no
 * work and changes no state.
 */
package org.calranor.localnotifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class UbiBroadcastReceiver extends BroadcastReceiver
{
	static private final String TAG = "UbiBroadcastReceiver";
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		Log.v(TAG, "onReceive: [context=" + context.toString() + "] [intent=" + intent.toString()+ "]");
	}
}
