/*
 * Lists the trouble codes stored as a comma-separated string in shared preferences, and lets the
 * user clear them from the ECU either through a local Bluetooth service or through a Firebase node
 * that a remote device reads. onCreate reads the stored codes, the scan mode and the customer id,
 * fills three parallel lists for the adapter, and wires the buttons. In local mode a local
 * broadcast receiver takes replies prefixed "obdRead:". In remote mode a database listener
 * attached in onResume and removed in onPause reads the reply and logs it. Both paths end in
 * dtcClearStatus, which empties the list when the reply reports success.
 */
package com.eldatro.remoteworkshop;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

public class JAVA_E_Dtc extends AppCompatActivity {
    /**
     * One action string carries messages in both directions, and the extra key tells them apart.
     * Because the receiver listens on this same action, this activity's own outgoing broadcasts
     * reach it too, but they carry no "obd_w_from_bt_service" extra.
     */
    public static final String ACTION_LOCAL_BROADCAST = "LocalBroadcast_obd_w";
    BroadcastReceiver br;
    /**
     * Index i in all three lists describes row i. They are filled together in onCreate and cleared
     * together in dtcClearStatus, so their sizes stay equal.
     */
    public ArrayList<String> dtcImageArray = new ArrayList<>();
    public ArrayList<String> dtcTitleArray = new ArrayList<>();
    public ArrayList<String> dtcSubTitleArray = new ArrayList<>();
    JAVA_C_RV_Adapter rv_adapter;
    RecyclerView rv_list_dtc;
    SharedPreferences pref;
    FirebaseDatabase database;
    DatabaseReference myRefRead ,myRefLog,myRefWrite;
    ValueEventListener ve_myRefRead;
    private AdView mAdView;
    InterstitialAd mInterstitialAd;
    String currentDateandTime,t_millies;
    Long t_milliesLong;

    /**
     * Formats time as year, month, day, an underscore and the two-digit hour, so every log entry
     * written within the same hour lands under one child node.
     */
    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HH");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_e_dtc);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(getString(R.string.interstitial_full_screen));
        AdRequest adRequestInstial = new AdRequest.Builder().build();
        mInterstitialAd.loadAd(adRequestInstial);

        pref = getSharedPreferences("pref_remoteworkshop", MODE_PRIVATE);
        String recivedDtcs = pref.getString("dtcCsv", "");
        String scanMode = pref.getString("scanMode", "");
        String customerUid=pref.getString("customerUid","");

        database= FirebaseDatabase.getInstance();
        // All three references sit under the customer's node: obdRead holds replies, obdWrite
        // takes commands, and Log keeps a copy of each reply.
        myRefRead=database.getReference().child(customerUid).child("obdRead");
        myRefLog=database.getReference().child(customerUid).child("Log");
        myRefWrite=database.getReference().child(customerUid).child("obdWrite");


        // With no stored codes, this return skips the list setup, the receiver and the wiring of
        // every button, so those buttons then do nothing.
        if (recivedDtcs.equals("")) {
            return;
        }

        // For example "P0101,P0300" gives two rows. Duplicate codes stay as separate rows, and
        // String.split drops trailing empty entries.
        String[] separate = recivedDtcs.split(",");
        dtcTitleArray.clear();
        dtcImageArray.clear();
        dtcSubTitleArray.clear();
        Collections.addAll(dtcTitleArray, separate);

        // Each code gets the same "error" image key and a fixed subtitle, so the lists match the
        // title count.
        for (int i = 0; i < dtcTitleArray.size(); i++) {
            dtcImageArray.add("error");
            dtcSubTitleArray.add("Click details to know more");
        }

        rv_list_dtc = findViewById(R.id.rv);
        // Only local mode needs the broadcast receiver. Remote mode gets its replies from the
        // listener that onResume attaches.
        if (scanMode.equals("local")) {
            BCreciver();
        }
        listDtcInitialize();
        clearDtc();
        newScan();
        rateUs();
    }

    private void rateUs() {
        Button rate_us=findViewById(R.id.rate_us);
        rate_us.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Tries the store app's market scheme first and falls back to the web page
                    // when no app can handle it.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.eldatro.remoteworkshop")));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.eldatro.remoteworkshop")));
                }
            }
        });
    }

    private void newScan() {
        Button button=findViewById(R.id.new_scan);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unregisters before leaving. finish() then removes this screen, so going back
                // from the scan screen does not return here.
                if (br != null) {
                    LocalBroadcastManager.getInstance(JAVA_E_Dtc.this).unregisterReceiver(br);
                }
                Intent newScan=new Intent(JAVA_E_Dtc.this,JAVA_C_Scan.class);
                startActivity(newScan);
                finish();
            }
        });

    }

    private void getData() {
        // The listener fires once with the value already in obdRead when it is attached, and again
        // on each later change, so an earlier reply is handled again on every resume.
        ve_myRefRead=myRefRead.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                String read = dataSnapshot.getValue(String.class);
                // A null value means the obdRead node is absent, and nothing is logged.
                if (read==null) return;
                else {
                    currentDateandTime = sdf.format(new Date());
                    t_milliesLong=System.currentTimeMillis();
                    t_millies=t_milliesLong.toString();
                    // If the time in milliseconds is 12345, the reply is stored at Log/<hour
                    // key>/12345_04.
                    myRefLog.child(currentDateandTime).child(t_millies+"_04").setValue(read);
                    dtcClearStatus(read);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    public void listDtcInitialize() {
        LinearLayoutManager rvLayoutManager = new LinearLayoutManager(this);
        rvLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        rv_list_dtc.setLayoutManager(rvLayoutManager);
        rv_adapter = new JAVA_C_RV_Adapter(this, dtcImageArray, dtcTitleArray, dtcSubTitleArray, "dtc", JAVA_E_Dtc.this);
        rv_list_dtc.setAdapter(rv_adapter);
    }


    //-------------------------Back button press event-----------------//
    @Override
    public void onBackPressed() {
        // The receiver is removed first, then the service is asked to disconnect and is then
        // stopped, all before the ad decides how the screen closes.
        if (br != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(br);
        }
        sendBroadcastMessage("BT:disconnect");
        Intent bluetoothServiceTerminate = new Intent(getBaseContext(), JAVA_D_BTService.class);
        stopService(bluetoothServiceTerminate);

        // When an ad is ready, the activity finishes only once the ad is closed. Otherwise the
        // default back handling closes it at once.
        if (mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
            mInterstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                    finish();
                }
            });
        } else {
            super.onBackPressed();
        }

    }

    private void sendBroadcastMessage(String cmd) {
        if (cmd != null) {
            Intent intent = new Intent(ACTION_LOCAL_BROADCAST);
            intent.putExtra("obd_w_to_bt_service", cmd);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
    }

    private void clearDtc() {
        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(JAVA_E_Dtc.this);
                builder.setTitle("WARNING:");
                builder.setIcon(R.drawable.error);
                builder.setMessage("All DTCs in the ECU will be cleared..!!\n\n Note:\n 1) Make sure the key is in the ignition ON and the engine is OFF\n 2)The same DTC might come back immediately when reset with out fix the issues.\n3)Sometimes the DTC may occur due to random failure and there’s nothing to fix, It must not come back after reset.\n4)After the reset, the car may run poorly while it performs re-calibration.\n5)Scan again after reset to make sure all DTCs are cleared ");
                builder.setCancelable(false);
                builder.setPositiveButton("Clear DTC", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // The mode is read again when the button is clicked. Any mode other than
                        // "local" or "remote" sends nothing, but the dialog still closes.
                        String sMode = pref.getString("scanMode", "");
                        if (sMode.equals("local")) {
                            sendBroadcastMessage("obdWrite:04");
                        } else if (sMode.equals("remote")) {
                            // The remote device is expected to pick up "04" from obdWrite and
                            // answer in obdRead, which the getData listener watches.
                            myRefWrite.setValue("04");
                        }
                        dialog.cancel();
                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();

            }
        });
    }

    private void BCreciver() {
        br = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Broadcasts sent by this activity lack this extra, so they stop here as null.
                String msg = intent.getStringExtra("obd_w_from_bt_service");
                if (msg == null) {
                    return;
                } else if (msg.contains("obdRead:")) {
                    String msg1 = msg.replace("obdRead:", "");
                    dtcClearStatus(msg1);
                }
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(br, new IntentFilter(ACTION_LOCAL_BROADCAST));
    }

    private void dtcClearStatus(String clearDtcResponce) {
        // A reply counts as a successful clear only if it contains both "04" and "OK" anywhere in
        // the text. Any other reply leaves the list unchanged and shows no message. With no stored
        // codes, onCreate set up no list, so there is no adapter to notify.
        if (clearDtcResponce.contains("04")) {
            if (clearDtcResponce.contains("OK")) {
                dtcImageArray.clear();
                dtcTitleArray.clear();
                dtcSubTitleArray.clear();
                if (rv_adapter != null) rv_adapter.notifyDataSetChanged();
                Toast.makeText(JAVA_E_Dtc.this, "DTC Cleared", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onResume() {
        // Attaches a fresh listener on each resume. Its handle is kept in ve_myRefRead so onPause
        // can detach it and avoid stacking duplicates.
        String scanMode= pref.getString("scanMode","");
        if (scanMode.equals("remote")){
            getData();
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        if (ve_myRefRead!=null){
            myRefRead.removeEventListener(ve_myRefRead);
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Covers exits that skip the back and new-scan handlers, such as the system destroying the
        // activity.
        if (br != null) LocalBroadcastManager.getInstance(this).unregisterReceiver(br);

    }
}
