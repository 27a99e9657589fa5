/*
 * Robolectric tests of the scan screen that the launcher opens. The first test checks that the
 * Bluetooth enable request is asked for again after the user refuses it. The second test drives
 * the scan-type radio group, the two help dialogs, the upgrade buttons and the Bluetooth settings
 * icon, first while the app and market schemes resolve and then with only a web browser
 * registered. It asserts which URI or toast each control produces. The shadow's queue of started
 * activities is shared by all steps, so each step must take its own intent off it in order, or
 * later reads see the wrong one.
 */
package com.eldatro.remoteworkshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Settings;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScanScreenTest extends Host {

    @Test
    public void launcherOpensTheScanScreenWhichAsksForBluetoothAgainWhenRefused() throws Exception {
        // Opening through the launcher intent makes the test depend on the manifest's launcher
        // entry naming this screen.
        JAVA_C_Scan scan = open(app().getPackageManager().getLaunchIntentForPackage(app().getPackageName()));
        assertTrue(scan.findViewById(R.id.rv_bt).isShown());
        // The screen asks to enable Bluetooth on its own when it opens, and this takes that
        // request off the queue.
        Intent ask = shadowOf(app()).getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.getAction());
        // A cancelled result stands for the user refusing, and the next started activity must be a
        // new enable request.
        shadowOf(scan).receiveResult(ask, Activity.RESULT_CANCELED, null);
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(app()).getNextStartedActivity().getAction());
    }

    @Test
    public void controlsSwitchViewsAndOpenTheirPagesWithFallbacks() throws Exception {
        pref().edit().putString("tutorial", "true").apply();
        JAVA_C_Scan scan = open(new Intent(app(), JAVA_C_Scan.class));
        // Discards the enable request so that later reads see only the intents the controls start.
        shadowOf(app()).getNextStartedActivity();
        assertEquals("false", pref().getString("tutorial", ""));

        // Checking a button fires the group's change listener, which hides the other view with
        // INVISIBLE, not GONE.
        scan.rg_scanType.check(R.id.rb_remote);
        assertEquals(View.INVISIBLE, scan.localView.getVisibility());
        assertEquals(View.VISIBLE, scan.remoteView.getVisibility());
        scan.rg_scanType.check(R.id.rb_local);
        assertEquals(View.VISIBLE, scan.localView.getVisibility());
        assertEquals(View.INVISIBLE, scan.remoteView.getVisibility());

        assertEquals("vnd.youtube:1UqiZBI2J2s", helpLink(scan, R.id.iv_help_local, DialogInterface.BUTTON_NEGATIVE));
        assertTrue(shadowOf(dialog()).getMessage().toString().contains("pair"));
        assertEquals("market://details?id=com.eldatro.remoteconnect", helpLink(scan, R.id.iv_help_remote, DialogInterface.BUTTON_POSITIVE));
        assertEquals("market://details?id=com.eldatro.remoteworkshoppro", link(scan, R.id.bt_upgrade1));
        assertEquals("market://details?id=com.eldatro.remoteworkshoppro", link(scan, R.id.bt_upgrade2));
        scan.findViewById(R.id.iv_bt_settings).performClick();
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(app()).getNextStartedActivity().getAction());

        // Only a browser is installed now.
        shadowOf(app()).checkActivities(true);
        // With checkActivities(true), startActivity throws when nothing resolves the intent, so
        // the vnd.youtube and market intents fail. The asserts below then expect the screen's http
        // and https fallbacks, which the browser's filter matches.
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        // Implicit intents passed to startActivity carry CATEGORY_DEFAULT, so the filter needs it
        // to match.
        web.addCategory(Intent.CATEGORY_DEFAULT);
        // Both schemes are needed: the video fallback uses http and the store fallbacks use https.
        web.addDataScheme("http");
        web.addDataScheme("https");
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(browser, web);
        assertEquals("http://www.youtube.com/watch?v=1UqiZBI2J2s", helpLink(scan, R.id.iv_help_local, DialogInterface.BUTTON_NEGATIVE));
        assertEquals("https://play.google.com/store/apps/details?id=com.eldatro.remoteconnect", helpLink(scan, R.id.iv_help_remote, DialogInterface.BUTTON_POSITIVE));
        assertEquals("https://play.google.com/store/apps/details?id=com.eldatro.remoteworkshoppro", link(scan, R.id.bt_upgrade1));
        assertEquals("https://play.google.com/store/apps/details?id=com.eldatro.remoteworkshoppro", link(scan, R.id.bt_upgrade2));
        // Nothing handles the settings action any more, so the screen shows a toast instead of
        // starting an activity.
        scan.findViewById(R.id.iv_bt_settings).performClick();
        assertEquals("please open blutooth sttings from phone's settings", ShadowToast.getTextOfLatestToast());

        // Back is expected to stop the Bluetooth service and finish the screen.
        scan.onBackPressed();
        assertTrue(opens(shadowOf(app()).getNextStoppedService(), JAVA_D_BTService.class));
        assertTrue(scan.isFinishing());
    }

    /**
     * Returns the data of the next started activity; this throws if the click started nothing.
     */
    private static String link(Activity screen, int control) {
        screen.findViewById(control).performClick();
        return shadowOf(app()).getNextStartedActivity().getDataString();
    }

    private static String helpLink(Activity screen, int help, int button) {
        screen.findViewById(help).performClick();
        dialog().getButton(button).performClick();
        // A dialog button's click reaches its listener through a posted message, so the looper
        // must run before the started intent is read.
        idle();
        return shadowOf(app()).getNextStartedActivity().getDataString();
    }
}
