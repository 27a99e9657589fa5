/*
 * Drives the remote scan, in which commands and answers pass through the Firebase Realtime
 * Database instead of Bluetooth. A customer's uid is stored in a file named by their mail in a
 * temporary folder, which the tests name through the firebase.storage.folder property. customer(),
 * or the test itself, plays the customer's side: it writes BTStatus, allowAccess and obdRead under
 * the uid and watches obdWrite. Each test checks the next screen started, the saved preferences or
 * the latest toast.
 */
package com.eldatro.remoteworkshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.AutoCompleteTextView;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class RemoteScanTest extends Host {
    /**
     * A fresh folder per test, so a mail stored by one test is unknown to the others.
     */
    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    @Test
    public void remoteScanFromCustomerMailToClearedCodes() throws Exception {
        // Remote answers carry no spaces. For example, "43020133C123" is expected to give
        // P0133,U0123.
        customer("uid-job", "ATZ", "ELM327v1.5", "0902", "490201574C", "ATSP0", "OK", "0101", "4101820765",
                "03", "43020133C123", "04", "04OK");

        askAccess(open(new Intent(app(), JAVA_C_Scan.class)), "driver@example.com", "uid-job");
        Intent scanning = next();
        assertTrue(opens(scanning, JAVA_D_ScanRemote.class));
        // The uid is saved before JAVA_D_ScanRemote opens; scanRemote() relies on the same key.
        assertEquals("uid-job", pref().getString("customerUid", ""));
        open(scanning);

        Intent result = next();
        assertTrue(opens(result, JAVA_E_Dtc.class));
        assertEquals("P0133,U0123", pref().getString("dtcCsv", ""));
        assertEquals("remote", pref().getString("scanMode", ""));

        listsAndClears(result, "P0133", "U0123");
    }

    @Test
    public void mailIsCheckedSavedAsSuggestionAndItsUidFetched() throws Exception {
        System.setProperty("firebase.storage.folder", storage.getRoot().getPath());
        JAVA_C_Scan scan = open(new Intent(app(), JAVA_C_Scan.class));
        // Both an empty mail and a text holding two lines must be refused with the same toast.
        for (String mail : new String[]{"", "a@b.c\nd@e.f"}) {
            scan.et_customerEmail.setText(mail);
            scan.findViewById(R.id.ib_scan).performClick();
            assertEquals("Error in mail address", ShadowToast.getTextOfLatestToast());
        }
        scan.et_customerEmail.setText("unknown@example.com");
        scan.findViewById(R.id.ib_scan).performClick();
        // No file exists for this mail, so the uid lookup fails. until() waits because the lookup
        // answers asynchronously.
        until(() -> "Failed to fetch Id".equals(ShadowToast.getTextOfLatestToast()));

        AutoCompleteTextView mail = open(new Intent(app(), JAVA_C_Scan.class)).findViewById(R.id.et_customerEmail);
        // The mail tried above is expected at position 1 of a fresh screen's suggestions.
        assertEquals("unknown@example.com", mail.getAdapter().getItem(1));
    }

    @Test
    public void approvalGivenWhileTheScreenWasLeftOpensTheScanOnReturn() throws Exception {
        // Built by hand instead of through open(), so the test can pause, stop and restart the
        // screen.
        ActivityController<JAVA_C_Scan> screen = Robolectric.buildActivity(JAVA_C_Scan.class).setup();
        askAccess(screen.get(), "away@example.com", "uid-away");
        // The screen is left only after ve is set, so the approval below arrives while the screen
        // is stopped.
        until(() -> screen.get().ve != null);
        screen.pause().stop();
        FirebaseDatabase.getInstance().getReference("uid-away/allowAccess").setValue("true");
        idle();
        // The scan must open once the screen comes back, although the approval came while the
        // screen was stopped.
        screen.restart().resume();
        assertTrue(opens(next(), JAVA_D_ScanRemote.class));
    }

    @Test
    public void accessWithdrawnDuringTheScanReturnsToTheScanScreen() throws Exception {
        DatabaseReference user = scanRemote("uid-withdrawn");
        // Withdrawing access mid-scan must lead back to JAVA_C_Scan with the "Disconnected by the
        // user" toast.
        user.child("allowAccess").setValue("false");
        Intent back = next();
        assertTrue(opens(back, JAVA_C_Scan.class));
        assertEquals("Disconnected by the user", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void linkLostTwiceAtTheCustomerEndsOnFailed() throws Exception {
        DatabaseReference user = scanRemote("uid-lost");
        user.child("BTStatus").setValue("Disconnected");
        // One Disconnected opens nothing; the second ends on JAVA_E_Failed, as in the local scan.
        idle();
        assertNull(shadowOf(app()).getNextStartedActivity());
        user.child("BTStatus").setValue("Disconnected");
        assertTrue(opens(next(), JAVA_E_Failed.class));
    }

    @Test
    public void shortOrEmptyAnswerLeavesTheScanWaiting() throws Exception {
        DatabaseReference user = scanRemote("uid-short");
        final String[] written = new String[1];
        listen(user.child("obdWrite"), value -> written[0] = value);
        // After "OK" the app writes 0101. The empty answer and the short "410182" must neither
        // fail the scan nor move it on. Only the full "4101820765" leads to the write of 03.
        for (String answer : new String[]{"ELM", "VIN", "OK", "", "410182"}) {
            user.child("obdRead").setValue(answer);
        }
        until(() -> "0101".equals(written[0]));
        assertNull(shadowOf(app()).getNextStartedActivity());
        user.child("obdRead").setValue("4101820765");
        until(() -> "03".equals(written[0]));
    }

    @Test
    public void countOfTenIn7E8AnswerGivesTheFirstNineCodes() throws Exception {
        DatabaseReference user = scanRemote("uid-ten");
        // The code answer is four joined frames, each beginning with 7E8. Only nine codes are
        // expected in dtcCsv.
        for (String answer : new String[]{"ELM", "VIN", "OK", "41018A000000",
                "7E81016430A01010102" + "7E82101030104010501" + "7E82206010701080109" + "7E82301100000000000"}) {
            user.child("obdRead").setValue(answer);
        }
        assertTrue(opens(next(), JAVA_E_Dtc.class));
        assertEquals("P0101,P0102,P0103,P0104,P0105,P0106,P0107,P0108,P0109", pref().getString("dtcCsv", ""));
    }

    /**
     * Stores the customer's uid under their mail, passes over the scan screen's Bluetooth request,
     * and asks for access from its remote view.
     */
    private void askAccess(JAVA_C_Scan scan, String mail, String uid) throws Exception {
        // The uid is the whole text of "<mail>.txt", which the lookup finds through the folder
        // named in the property.
        Files.write(new File(storage.getRoot(), mail + ".txt").toPath(), uid.getBytes());
        System.setProperty("firebase.storage.folder", storage.getRoot().getPath());
        // Drops the Bluetooth request started when the screen opened, so next() later returns the
        // screen the scan opens.
        shadowOf(app()).getNextStartedActivity();
        scan.rg_scanType.check(R.id.rb_remote);
        scan.et_customerEmail.setText(mail);
        scan.findViewById(R.id.ib_scan).performClick();
    }

    /** Opens JAVA_D_ScanRemote for a customer whose link is up, and who answers nothing by itself. */
    private static DatabaseReference scanRemote(String uid) throws Exception {
        // Saved first, in the same key askAccess leads the app to fill, so the screen finds the
        // customer when it opens.
        pref().edit().putString("customerUid", uid).apply();
        DatabaseReference user = FirebaseDatabase.getInstance().getReference(uid);
        user.child("BTStatus").setValue("Connected");
        open(new Intent(app(), JAVA_D_ScanRemote.class));
        return user;
    }
}
