/*
 * Starts MainActivity under Robolectric and checks its action bar title and its options menu. The
 * menu must hold exactly one item, Settings, and clicking Settings must be consumed. An unrelated
 * item id must fall through to default handling and return false.
 */
package com.calranor.ubilocalnotificationsplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.Menu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launcherShowsSettingsMenuAndConsumesIt() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Local Notifications", activity.getActionBar().getTitle());

        Menu menu = new RoboMenu(activity);
        assertTrue(activity.onCreateOptionsMenu(menu));
        assertEquals(1, menu.size());
        assertEquals("Settings", menu.findItem(R.id.action_settings).getTitle());
        // clickMenuItem returns what the activity's menu-selection handling returned, so true
        // means the activity consumed the Settings click.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_settings));
        // any other item goes to the default handling, which does not consume it
        assertFalse(activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.copy)));
    }
}
