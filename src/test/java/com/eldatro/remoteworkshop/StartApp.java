package com.eldatro.remoteworkshop;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start on its host: Robolectric runs the activity that the launcher intent names and
 * reports what opened. README: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp extends Host {
    @Test
    public void start() throws Exception {
        Activity activity = open(app().getPackageManager().getLaunchIntentForPackage(app().getPackageName()));
        assertTrue(activity.findViewById(R.id.rg_scanType).isShown());
        System.out.println(activity.getLocalClassName() + " opened; it asks for "
                + shadowOf(activity).getNextStartedActivity().getAction());
    }
}
