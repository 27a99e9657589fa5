/*
 * Drives the local scan from start to end under Robolectric. Paired devices are set on the shadow
 * Bluetooth adapter, and a fake ELM327 answers on the host socket. JAVA_D_BTService runs through a
 * ServiceController, so it gets a start command only when a test passes one on. Screens open from
 * the Intents the app starts. The scan screen and the service talk through local broadcasts on
 * "LocalBroadcast_obd_w", carrying "obd_w_to_bt_service" or "obd_w_from_bt_service" extras, which
 * the helpers send and record. Several tests skip the service and feed JAVA_D_ScanLocal its
 * answers directly.
 */
package com.eldatro.remoteworkshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;

import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocalScanTest extends Host {

    @Test
    public void localScanFromPairedDeviceToClearedCodesThenAgainOnTheRunningService() throws Exception {
        // The LinkedHashSet keeps this order, so row 0 is the headset and row 1 is the OBD adapter
        // whose MAC the scan must save.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new LinkedHashSet<>(Arrays.asList(
                device("11:22:33:44:55:66", "Headset"), device("00:1D:A5:68:98:8B", "OBDII"))));
        // The adapter looks up each command exactly; a command missing from this table gets "?".
        // The "03" answer here is expected to give the codes P0133 and U0123.
        obdAdapter("ATZ", "ELM327 v1.5", "0902", "49 02 01 57 30 4C", "ATSP0", "OK", "ATDP", "AUTO",
                "07", "47 00", "0A", "4A 00", "0101", "41 01 82 07 65 04", "03", "43 02 01 33 C1 23", "04", "OK");
        // One service is created for the whole test, so the second scan finds the link from the
        // first still held by the same instance.
        ServiceController<JAVA_D_BTService> service = Robolectric.buildService(JAVA_D_BTService.class).create();

        JAVA_C_Scan scan = open(new Intent(app(), JAVA_C_Scan.class));
        open(choose(scan, 1, service));
        // The scan screen lists the bonded devices in the order the shadow adapter returns them.
        assertEquals(Arrays.asList("Headset", "OBDII"), scan.btNameArray);
        assertEquals("00:1D:A5:68:98:8B", pref().getString("obdMacAddress", null));
        // next() runs the looper while JAVA_D_ScanLocal and the adapter thread exchange commands,
        // until a result screen is started.
        Intent result = next();
        assertTrue(opens(result, JAVA_E_Dtc.class));
        assertEquals("P0133,U0123", pref().getString("dtcCsv", ""));
        assertEquals("local", pref().getString("scanMode", ""));
        final Object[] log = new Object[1];
        // The scan logs to a node named from a fixed prefix and the current yyyyMM.
        listen(FirebaseDatabase.getInstance().getReference("000000YM_" + new SimpleDateFormat("yyyyMM").format(new Date())),
                value -> log[0] = value);
        // The log write lands asynchronously, so the test waits until it names the second code.
        until(() -> String.valueOf(log[0]).contains("_dtc1=U0123"));
        // listsAndClears also expects the "OK" answer to "04" to empty the list and show "DTC
        // Cleared".
        JAVA_E_Dtc dtc = listsAndClears(result, "P0133", "U0123");

        // New scan, the same device: the running service's link is still up, so the scan goes on over it.
        dtc.findViewById(R.id.new_scan).performClick();
        // The same row again: the fresh scan screen comes from new_scan, and the same controller
        // takes the second start command.
        open(choose(open(next()), 1, service));
        result = next();
        assertTrue(opens(result, JAVA_E_Dtc.class));
        listsAndClears(result, "P0133", "U0123");

        // Another device: the scan asks the service to drop the link and to connect to that device.
        final List<String> toService = messages("obd_w_to_bt_service");
        open(choose(open(new Intent(app(), JAVA_C_Scan.class)), 0, service));
        until(() -> toService.size() >= 3);
        // Expected order: the new MAC, then a disconnect, then the MAC again. Only the first three
        // messages are checked.
        assertEquals(Arrays.asList("BT:macAddress:11:22:33:44:55:66", "BT:disconnect", "BT:macAddress:11:22:33:44:55:66"),
                toService.subList(0, 3));
    }

    @Test
    public void serviceJoinsAnswersUpToThePromptAndWritesOnlyWhileConnected() throws Exception {
        // Registered before the service starts, so every reply it sends is recorded.
        final List<String> fromService = messages("obd_w_from_bt_service");
        // Started with no Intent; from here on the test drives the service only through local
        // broadcasts.
        Robolectric.buildService(JAVA_D_BTService.class).create().startCommand(0, 1);
        BluetoothSocket link = socket();
        InputStream written = shadowOf(link).getOutputStreamSink();
        final InputStream received = link.getInputStream();

        toService("obdWrite:ATZ");
        idle();
        // A write sent before any connection must not reach the socket, so the sink stays empty
        // after the looper settles.
        assertEquals(0, written.available());

        // The host hands the same shadow socket for every device, so this MAC connects over the
        // link taken above.
        toService("BT:macAddress:00:1D:A5:68:98:8B");
        until(() -> fromService.contains("btStatus:connected:null"));
        toService("obdWrite:0100");
        // Five bytes: the four command characters plus the carriage return written after them.
        until(() -> available(written) == 5);
        byte[] command = new byte[5];
        written.read(command);
        assertEquals("0100\r", new String(command));

        shadowOf(link).getInputStreamFeeder().write("41 00 BE\r\n".getBytes());
        // The first chunk has no ">" prompt. The test waits until the service has read all of it
        // before feeding the rest.
        until(() -> available(received) == 0);
        shadowOf(link).getInputStreamFeeder().write(" 3F\r\r>".getBytes());
        // The two chunks, "41 00 BE\r\n" and " 3F\r\r>", must be reported once as "4100BE3F", with
        // spaces and line ends removed. The first chunk must not be reported alone.
        until(() -> fromService.contains("obdRead:4100BE3F"));
        assertFalse(fromService.contains("obdRead:4100BE"));
    }

    @Test
    public void serviceOnAPhoneWithoutBluetoothSaysSo() {
        // With no Bluetooth support, starting the service is expected to toast the raw text
        // "no_bluetooth".
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        Robolectric.buildService(JAVA_D_BTService.class).create().startCommand(0, 1);
        assertEquals("no_bluetooth", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void noStoredFaultsEndsOnSuccess() throws Exception {
        // A 0101 answer of 4101000765, unlike the 4101820765 used when codes follow, must end the
        // scan on JAVA_E_Success.
        assertTrue(opens(scanLocal("ELM", "VIN", "OK", "AUTO", "NODATA", "NODATA", "4101000765"), JAVA_E_Success.class));
    }

    @Test
    public void badAnswerOrSecondLinkFailureEndsOnFailedWithItsCause() throws Exception {
        // A "?" as the third answer fails the scan at once.
        Intent failed = scanLocal("ELM", "VIN", "?");
        assertTrue(opens(failed, JAVA_E_Failed.class));
        TextView cause = open(failed).findViewById(R.id.tv_failCause);
        assertEquals("Failed to connect device", cause.getText().toString());

        // One Disconnected status opens nothing; a second one ends on JAVA_E_Failed, so the scan
        // tolerates a single dropped link.
        open(new Intent(app(), JAVA_D_ScanLocal.class));
        fromService("btStatus:Disconnected");
        assertEquals(null, shadowOf(app()).getNextStartedActivity());
        fromService("btStatus:Disconnected");
        assertTrue(opens(next(), JAVA_E_Failed.class));
    }

    @Test
    public void storedCodesAreReadFromEachAnswerLayout() throws Exception {
        // Each row gives the 0101 answer, the code answer in one layout, and the codes expected in
        // dtcCsv. The layouts vary: a leading 7E8, other bytes before 43, numbered 0:, 1:, 2:
        // frames, and repeated 43 blocks padded with zero pairs. The zero pairs yield no code.
        String[][] layouts = {
                {"4101820765", "43020133C123", "P0133,U0123"},
                {"4101820765", "7E80643020133C123", "P0133,U0123"},
                {"4101820765", "87F111430133C123", "P0133,U0123"},
                {"4101840765", "00E0:4304013342341:8345C456000000", "P0133,C0234,B0345,U0456"},
                {"4101830765", "430133423483454300000000", "P0133,C0234,B0345"},
        };
        for (String[] layout : layouts) {
            // Cleared so each row's dtcCsv is its own, not one left by the previous pass.
            pref().edit().putString("dtcCsv", "").apply();
            Intent result = scanLocal("ELM", "VIN", "OK", "AUTO", "NODATA", "NODATA", layout[0], layout[1]);
            // The code answer is the assertion message, so a failure names its layout.
            assertTrue(layout[1], opens(result, JAVA_E_Dtc.class));
            assertEquals(layout[1], layout[2], pref().getString("dtcCsv", ""));
        }
    }

    /**
     * Turns Bluetooth on for the scan screen, taps a paired device, and starts the service as
     * Android does: created once, then a start command for each startService. Returns the next screen.
     */
    private static Intent choose(JAVA_C_Scan scan, int row, ServiceController<JAVA_D_BTService> service) throws Exception {
        // The scan screen asks for Bluetooth when it opens; answering RESULT_OK lets it list the
        // paired devices.
        shadowOf(scan).receiveResult(shadowOf(scan).getNextStartedActivity(), Activity.RESULT_OK, null);
        tapRow(scan.rv_list_bt, row);
        assertTrue(scan.isFinishing());
        // The tap only records the startService Intent. Passing it to the controller here gives
        // one start command per tap, as on a device.
        service.withIntent(shadowOf(app()).getNextStartedService()).startCommand(0, 1);
        Intent scanning = next();
        assertTrue(opens(scanning, JAVA_D_ScanLocal.class));
        return scanning;
    }

    /** Opens JAVA_D_ScanLocal, reports the link up, and answers its commands in turn as the service would. */
    private static Intent scanLocal(String... answers) throws Exception {
        open(new Intent(app(), JAVA_D_ScanLocal.class));
        fromService("btStatus:connected:OBDII");
        for (String answer : answers) {
            fromService("obdRead:" + answer);
        }
        // The answers are delivered in order, each one settled by idle() before the next is sent.
        return next();
    }

    private static void fromService(String message) throws InterruptedException {
        LocalBroadcastManager.getInstance(app()).sendBroadcast(
                new Intent("LocalBroadcast_obd_w").putExtra("obd_w_from_bt_service", message));
        // Local broadcasts are delivered through the main looper, so idle() hands the message over
        // before this returns.
        idle();
    }

    /** The messages that carry this extra on the app's local broadcast action, from now on. */
    private static List<String> messages(final String extra) {
        // The list fills only as the looper runs; callers read it after until() or idle().
        final List<String> messages = new ArrayList<>();
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.hasExtra(extra)) messages.add(intent.getStringExtra(extra));
            }
        }, new IntentFilter("LocalBroadcast_obd_w"));
        return messages;
    }

    private static void toService(String message) {
        LocalBroadcastManager.getInstance(app()).sendBroadcast(
                new Intent("LocalBroadcast_obd_w").putExtra("obd_w_to_bt_service", message));
    }

    private static int available(InputStream stream) {
        try {
            return stream.available();
        } catch (Exception e) {
            // The checked exception becomes -1 so the lambdas in until() can call this. -1 never
            // equals the counts they wait for.
            return -1;
        }
    }
}
