package com.eldatro.remoteworkshop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/** Steps that the tests share: the host's main looper, the screens that the app starts, and the outside parties. */
public abstract class Host {
    /** The local broadcasts start afresh, without the receivers of the screens of earlier tests. */
    @Before
    public void freshBroadcasts() throws Exception {
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences pref() {
        return app().getSharedPreferences("pref_remoteworkshop", Context.MODE_PRIVATE);
    }

    /** Runs the main looper, delayed posts included, while the Bluetooth threads go on, until done. */
    static void until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (done.getAsBoolean()) return;
            Thread.sleep(10);
        }
        fail();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next screen that the app starts. */
    static Intent next() throws InterruptedException {
        final Intent[] started = new Intent[1];
        until(() -> (started[0] = shadowOf(app()).getNextStartedActivity()) != null);
        return started[0];
    }

    static boolean opens(Intent intent, Class<?> screen) {
        return intent.getComponent().getClassName().equals(screen.getName());
    }

    /** Opens the screen that an Intent names, as the system would. */
    static <T extends Activity> T open(Intent intent) throws ClassNotFoundException {
        @SuppressWarnings("unchecked")
        Class<T> screen = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    static void tapRow(RecyclerView list, int row) {
        list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 800, 1200);
        list.getChildAt(row).performClick();
    }

    /** Opens the code list from the scan's result, lists the codes, and clears them with "Clear DTC". */
    static JAVA_E_Dtc listsAndClears(Intent result, String... codes) throws Exception {
        JAVA_E_Dtc dtc = open(result);
        assertEquals(Arrays.asList(codes), dtc.dtcTitleArray);
        dtc.findViewById(R.id.fab).performClick();
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(() -> dtc.rv_adapter.getItemCount() == 0);
        assertEquals("DTC Cleared", ShadowToast.getTextOfLatestToast());
        return dtc;
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static BluetoothDevice device(String mac, String name) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        shadowOf(device).setName(name);
        return device;
    }

    /** The socket that the host hands to the app for any device. */
    static BluetoothSocket socket() throws Exception {
        return device("00:00:00:00:00:00", "").createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
    }

    /**
     * An ELM327 OBD adapter on the host's socket: it echoes each command, answers it from the
     * table ("?" for any other), and ends the answer with the ">" prompt, in two chunks.
     */
    static void obdAdapter(String... commandsAndAnswers) throws Exception {
        final Map<String, String> answers = table(commandsAndAnswers);
        BluetoothSocket link = socket();
        final InputStream fromApp = shadowOf(link).getOutputStreamSink();
        final OutputStream toApp = shadowOf(link).getInputStreamFeeder();
        Thread adapter = new Thread(() -> {
            try {
                StringBuilder command = new StringBuilder();
                for (int c; (c = fromApp.read()) >= 0; ) {
                    if (c != '\r') {
                        command.append((char) c);
                        continue;
                    }
                    String answer = answers.containsKey(command.toString()) ? answers.get(command.toString()) : "?";
                    toApp.write((command + "\r" + answer).getBytes());
                    toApp.flush();
                    toApp.write("\r\r>".getBytes());
                    toApp.flush();
                    command.setLength(0);
                }
            } catch (Exception e) {
                // The link is gone.
            }
        });
        adapter.setDaemon(true);
        adapter.start();
    }

    /**
     * The customer's app under this uid: it grants access when asked, keeps BTStatus
     * "Connected", and answers each command written to obdWrite in obdRead.
     */
    static void customer(String uid, String... commandsAndAnswers) {
        final Map<String, String> answers = table(commandsAndAnswers);
        final DatabaseReference user = FirebaseDatabase.getInstance().getReference(uid);
        user.child("BTStatus").setValue("Connected");
        listen(user.child("allowAccessRequest"), request -> {
            if (!request.isEmpty()) user.child("allowAccess").setValue("true");
        });
        listen(user.child("obdWrite"), command -> {
            if (answers.containsKey(command)) user.child("obdRead").setValue(answers.get(command));
        });
    }

    interface Values {
        void on(String value);
    }

    static void listen(DatabaseReference node, final Values values) {
        node.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                Object value = snapshot.getValue(Object.class);
                if (value != null) values.on(value.toString());
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
    }

    private static Map<String, String> table(String... keysAndValues) {
        Map<String, String> table = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            table.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return table;
    }
}
