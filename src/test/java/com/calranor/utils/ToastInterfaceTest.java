/*
 * Checks that ToastInterface.makeToast shows its text as a toast and maps its boolean to the
 * duration: true gives Toast.LENGTH_LONG and false gives Toast.LENGTH_SHORT. ShadowToast reports
 * only the latest toast, so each call is checked before the next one is made.
 */
package com.calranor.utils;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ToastInterfaceTest {

    @Test
    public void showsLongAndShortToasts() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        ToastInterface.makeToast(activity, "saved", true);
        assertEquals("saved", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());

        ToastInterface.makeToast(activity, "hi", false);
        assertEquals("hi", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().getDuration());
    }
}
