/*
 * Foreground service that holds a Bluetooth serial link to an OBD adapter and relays text through
 * local broadcasts. Commands arrive in the extra "obd_w_to_bt_service": an "obdWrite:" payload is
 * sent with a carriage return, "BT:disconnect" stops the link, and "BT:macAddress:<addr>" connects
 * when no link is up. Status and read results go back in the extra "obd_w_from_bt_service",
 * prefixed "btStatus:" or "obdRead:". Reads are buffered until a ">" prompt marks a complete
 * response, and connFlag, set from the listener callbacks, gates every write.
 */
package com.eldatro.remoteworkshop;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import com.macroyau.blue2serial.BluetoothSerial;
import com.macroyau.blue2serial.BluetoothSerialListener;

public class JAVA_D_BTService extends Service  implements BluetoothSerialListener {
    /**
     * Created on the first start command; null before that.
     */
    private BluetoothSerial BTSerial;
    public static final String ACTION_LOCAL_BROADCAST = "LocalBroadcast_obd_w";
    BroadcastReceiver br;

    /**
     * Set true on connect and false on disconnect or when Bluetooth is disabled. writeToOBD drops
     * messages while it is false.
     */
    Boolean connFlag=false;
    /**
     * msgRecived collects read chunks across callbacks until ">" arrives. obdMacAddress starts
     * from preferences and is replaced by a connect command.
     */
    String msgRecived="",obdMacAddress;
    SharedPreferences pref;

    public JAVA_D_BTService() {
    }


    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        pref=getSharedPreferences("pref_remoteworkshop",MODE_PRIVATE);
        // null when no address was ever stored. START_NOT_STICKY below means the system won't
        // recreate the service after killing it.
        obdMacAddress=pref.getString("obdMacAddress",null);

        // The link and the receiver are set up once per service life. A later start, such as a
        // new scan, reuses them.
        if (BTSerial == null) {
            BTconnection();
            BCreciver();
        }

        return START_NOT_STICKY;
    }
    /**
     * The two prefix checks run one after the other on the same string and use contains and
     * replace, not starts-with. For example, "obdWrite:010C" writes "010C", and
     * "BT:macAddress:AA:BB:CC:DD:EE:FF" connects to "AA:BB:CC:DD:EE:FF".
     */
    private void BCreciver() {
        br = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String value_str=intent.getStringExtra("obd_w_to_bt_service");

                // The service's own replies use the same action but a different extra, so they
                // reach this receiver with a null value and stop here.
                if(value_str==null)
                    return;

                if(value_str.contains("obdWrite:"))
                {
                    value_str=value_str.replace("obdWrite:","");
                    writeToOBD(value_str);
                }
                if(value_str.contains("BT:"))
                {
                    value_str=value_str.replace("BT:","");
                    if(value_str.equals("disconnect"))
                    {
                        if(BTSerial.isConnected())
                            BTSerial.stop();
                    }
                    else if(value_str.contains("macAddress:"))
                    {
                        if(!(BTSerial.isConnected()))
                        {
                            obdMacAddress=value_str.replace("macAddress:","");
                            BTSerial.connect(obdMacAddress);
                        }
                        else
                        {
                            sendBroadcastMessage("btStatus:connected already");
                        }
                    }


                }

            }
        };

        // Registered with LocalBroadcastManager, so only broadcasts from inside this app's process
        // arrive.
        LocalBroadcastManager.getInstance(this).registerReceiver(br, new IntentFilter(ACTION_LOCAL_BROADCAST));
    }

    private void sendBroadcastMessage(String str) {
        if (str != null) {
            Intent intent = new Intent(ACTION_LOCAL_BROADCAST);
            intent.putExtra("obd_w_from_bt_service", str);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
    }


    /**
     * This service is passed as the listener, so the library's status and read events land in the
     * callbacks below. Listening starts only when Bluetooth is supported, enabled and not yet
     * connected.
     */
    private void BTconnection() {
        BTSerial = new BluetoothSerial(this, this);
        BTSerial.setup();
        // Check Bluetooth availability
        if (BTSerial.checkBluetooth() && BTSerial.isBluetoothEnabled()) {
            if (!BTSerial.isConnected())
            {
                // Start listening to incoming connections
                BTSerial.start();
            }
        }

    }
    @Override
    public void onBluetoothNotSupported() {
        // A service has no window to show a dialog in, so the message is a toast.
        Toast.makeText(JAVA_D_BTService.this,"no_bluetooth",Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onBluetoothDisabled() {
        connFlag=false;
        Toast.makeText(JAVA_D_BTService.this,"Bluetooth disabled",Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onBluetoothDeviceConnected(String name, String address) {
        connFlag=true;
        sendBroadcastMessage("btStatus:connected:"+name);

    }

    @Override
    public void onBluetoothDeviceDisconnected() {
        connFlag=false;
        sendBroadcastMessage("btStatus:Disconnected");

    }

    @Override
    public void onConnectingBluetoothDevice() {
        sendBroadcastMessage("btStatus:connecting...");

    }

    /**
     * Null or empty messages, and any message sent while connFlag is false, are dropped without
     * notice. Otherwise a carriage return is appended, e.g. "010C" goes out as "010C\r".
     */
    private void writeToOBD(String msg) {

        if(msg==null)
        {
            return;
        }
        if(msg.equals(""))
        {
            return;
        }

        if(msg != null && msg.length() > 0) {

            if(!connFlag) {
                return;
            }
            BTSerial.write(msg+"\r");


        }

    }
    @Override
    public void onBluetoothSerialWrite(String message) {
    }

    /**
     * Chunks are joined with CR and LF removed, and the result is sent only once ">" appears. For
     * example, "41 0C" then " 1A F8\r\r>" give "41 0C 1A F8>", then "410C1AF8", broadcast as
     * "obdRead:410C1AF8", after which the buffer is cleared.
     */
    @Override
    public void onBluetoothSerialRead(String message) {
        msgRecived=msgRecived+message;
        msgRecived=msgRecived.replace("\r","");
        msgRecived=msgRecived.replace("\n","");


        if(msgRecived.contains(">"))
        {
            msgRecived=msgRecived.replace(">","");
            msgRecived=msgRecived.replace(" ","");
            msgRecived=msgRecived.trim();
            sendBroadcastMessage("obdRead:"+msgRecived);
            msgRecived="";
        }


    }

    /**
     * Unregisters the receiver and closes an open link. The null check on BTSerial covers a
     * service that was created but never started.
     */
    @Override
    public void onDestroy() {

        super.onDestroy();

        if(br != null){
            LocalBroadcastManager.getInstance(this).unregisterReceiver(br);
        }
        if (BTSerial != null && BTSerial.isConnected())
            BTSerial.stop();
    }

    @Override
    public boolean stopService(Intent name) {

        if(BTSerial.isConnected()){
            BTSerial.stop();
        }
        if(br != null){
            LocalBroadcastManager.getInstance(this).unregisterReceiver(br);
        }
        return super.stopService(name);

    }

    /**
     * Makes the service foreground with a notification whose tap opens JAVA_D_ScanLocal. On API 26
     * and above, the "default" channel is created when missing. Any exception here is only logged,
     * and the service carries on without the foreground notification.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        try {

            Intent notificationIntent = new Intent(this, JAVA_D_ScanLocal.class);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            String CHANNEL_ID = "default";
            if (Build.VERSION.SDK_INT >= 26) {
                NotificationChannel channel = null;
                if (notificationManager != null) {
                    channel = notificationManager.getNotificationChannel(CHANNEL_ID);
                }
                if (channel == null) {
                    CharSequence channelName = "OBD-W"; // The user-visible name of the channel.
                    int importance = NotificationManager.IMPORTANCE_HIGH;
                    channel = new NotificationChannel(CHANNEL_ID, channelName, importance);   // Create a notification channel
                    channel.enableVibration(false);

                    if (notificationManager != null) {
                        notificationManager.createNotificationChannel(channel);
                    }
                }
            }
            Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setSmallIcon(R.drawable.logo)
                    .setContentTitle("OBD-W")
                    .setContentText("BT connection")
                    .setContentIntent(pendingIntent)
                    .build();
            startForeground(1337, notification);

        }catch(Exception e){
            Log.e("","notification");

        }


    }


}
