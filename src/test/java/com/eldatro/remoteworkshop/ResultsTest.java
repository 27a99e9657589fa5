/*
 * Checks the result screens against the preferences a scan would leave, without running a scan. It
 * covers the code rows and clearing the codes of a remote customer. It also covers new_scan on
 * JAVA_E_Dtc, JAVA_E_Success and JAVA_E_Failed, and rate_us and back on the code list.
 */
package com.eldatro.remoteworkshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ResultsTest extends Host {

    @Test
    public void codeRowsOpenTheirDetailsAndStayWithoutAnOkAnswer() throws Exception {
        pref().edit().putString("dtcCsv", "P0133,U0123").putString("scanMode", "remote").putString("customerUid", "uid-results").apply();
        // The customer answers "04" with "44", which has no "OK" in it.
        customer("uid-results", "04", "44");
        final String[] read = new String[1];
        listen(FirebaseDatabase.getInstance().getReference("uid-results/obdRead"), value -> read[0] = value);
        JAVA_E_Dtc dtc = open(new Intent(app(), JAVA_E_Dtc.class));

        tapRow(dtc.rv_list_dtc, 1);
        Intent details = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, details.getAction());
        // Row 1 holds U0123. The adapter lowercases the code into the details page URL.
        assertTrue(details.getDataString().endsWith("/u0123"));

        dtc.findViewById(R.id.fab).performClick();
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(() -> "44".equals(read[0]));
        // With the "44" answer, the list must keep both codes and no "DTC Cleared" toast may
        // appear.
        assertEquals(2, dtc.rv_adapter.getItemCount());
        assertNotEquals("DTC Cleared", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void emptyCodeListLeavesTheScreenEmptyAlsoWithAClearAnswerStored() throws Exception {
        pref().edit().putString("scanMode", "remote").putString("customerUid", "uid-empty").apply();
        // A clear answer is already stored, yet dtcCsv holds no codes.
        FirebaseDatabase.getInstance().getReference("uid-empty/obdRead").setValue("04OK");
        RecyclerView list = open(new Intent(app(), JAVA_E_Dtc.class)).findViewById(R.id.rv);
        idle();
        // The screen must not set any adapter, even after the looper runs.
        assertNull(list.getAdapter());
    }

    @Test
    public void resultsLeadToNewScanAndStorePageAndBackStopsTheBluetoothService() throws Exception {
        pref().edit().putString("dtcCsv", "P0133").putString("scanMode", "local").putString("failCause", "Failed to connect device").apply();
        // Each of the three screens must open a fresh JAVA_C_Scan from new_scan and finish itself.
        for (Class<? extends Activity> screen : new Class[]{JAVA_E_Dtc.class, JAVA_E_Success.class, JAVA_E_Failed.class}) {
            Activity result = open(new Intent(app(), screen));
            result.findViewById(R.id.new_scan).performClick();
            assertTrue(screen.getName(), opens(shadowOf(app()).getNextStartedActivity(), JAVA_C_Scan.class));
            assertTrue(result.isFinishing());
        }

        JAVA_E_Dtc dtc = open(new Intent(app(), JAVA_E_Dtc.class));
        dtc.findViewById(R.id.rate_us).performClick();
        // rate_us opens the app's store page through a market URI.
        assertEquals("market://details?id=com.eldatro.remoteworkshop", shadowOf(app()).getNextStartedActivity().getDataString());
        // Back on the code list must stop JAVA_D_BTService and finish the screen.
        dtc.onBackPressed();
        assertTrue(opens(shadowOf(app()).getNextStoppedService(), JAVA_D_BTService.class));
        assertTrue(dtc.isFinishing());
    }
}
