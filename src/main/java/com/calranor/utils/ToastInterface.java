/*
 * Shows a Toast from any thread by posting creation and display to the activity's UI thread, where
 * Toast must run. isLong selects LENGTH_LONG over LENGTH_SHORT.
 */
package com.calranor.utils;

import android.app.Activity;
import android.widget.Toast;

public class ToastInterface {
	public static void makeToast (final Activity activity, final String text, final boolean isLong)
	{
	    activity.runOnUiThread(new Runnable()
	    { 
	        public void run()
	        { 
	        	int duration = isLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT;
	
	        	Toast toast = Toast.makeText(activity, text, duration);  
	        	toast.show(); 
	        } 
	    });
	}
}
