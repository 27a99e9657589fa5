/*
 * Drives the screen where a scan is chosen, with a local path and a remote path. On create it
 * loads ads, clears a pending tutorial flag and asks for Bluetooth to be turned on. Once that is
 * granted, the bonded devices fill three parallel lists that back the RecyclerView. For a remote
 * scan, the typed customer email names a text file in Firebase Storage that holds the customer's
 * uid. That uid is saved, an access request is posted, and the customer's allowAccess node is
 * watched until it reads "true", which opens the remote scan screen and finishes this one. The
 * field ve links the request code to the pause and resume hooks.
 */
package com.eldatro.remoteworkshop;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Set;

public class JAVA_C_Scan extends AppCompatActivity {

    /**
     * Same value as the service's own action constant, so an intent sent with this action reaches
     * the receiver the service registers.
     */
    public static final String ACTION_LOCAL_BROADCAST = "LocalBroadcast_obd_w";

    /**
     * Index i of each of the three lists describes the same paired device. pairedDevices always
     * appends to all three together, so they stay the same length.
     */
    public ArrayList<String> btNameArray=new ArrayList<>();
    public ArrayList<String> btMacArray=new ArrayList<>();
    public ArrayList<String> btIconArray=new ArrayList<>();
    /**
     * Tags the Bluetooth-enable request so onActivityResult can tell its result from any other.
     */
    private static final int REQUEST_ENABLE_BLUETOOTH =1;

    JAVA_C_RV_Adapter rv_adapter;
    RecyclerView rv_list_bt;

    RadioButton rb_local, rb_remote;
    LinearLayout localView, remoteView;
    RadioGroup rg_scanType;

    AutoCompleteTextView et_customerEmail;
    File localFile;
    FirebaseDatabase database;
    DatabaseReference myRefallowAccessRequest,myRefallowAccess;
    /**
     * Listener on the current customer's allowAccess node. It is null until the first remote
     * request and is never set back to null, so a non-null ve also means myRefallowAccess has been
     * assigned.
     */
    ValueEventListener ve;

    String Emailsuggestions_str;
    SharedPreferences pref;
    SharedPreferences.Editor prefEditor;

    ProgressDialog pd;

    private AdView mAdView;
    InterstitialAd mInterstitialAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_c_scan);

        // The service opens the same preferences file name, so both classes share one store.
        pref=getSharedPreferences("pref_remoteworkshop", MODE_PRIVATE);
        prefEditor=pref.edit();

        localFile=null;
        pd=new ProgressDialog(JAVA_C_Scan.this);
        rv_list_bt=findViewById(R.id.rv_bt);

        btMacArray.clear();btNameArray.clear();btIconArray.clear();


        //---------Add Banner------------------------------------//
        // Load ads into Banner Ads
        mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        // Prepare an Interstitial Ad
        mInterstitialAd = new InterstitialAd(this);
        // Set the adUnitId (defined in values/strings.xml)
        mInterstitialAd.setAdUnitId(getString(R.string.interstitial_full_screen));

        // Load ads into Interstitial Ads
        AdRequest adRequest1 = new AdRequest.Builder().build();
        mInterstitialAd.loadAd(adRequest1);


        // A stored "true" becomes "false", so the flag is consumed once. Any other value,
        // including a missing key read as "", is left as it is.
        if(pref.getString("tutorial","").equals("true"))    //if tutorial
        {
            prefEditor.putString("tutorial","false");
            prefEditor.apply();
        }

        // rvInitialize must run first, because the Bluetooth result later calls pairedDevices,
        // which needs rv_adapter. localScan only launches the request, and its answer arrives
        // afterwards in onActivityResult.
        rvInitialize();
        localScan();
        scanType();
        remoteScan();
        Buttons();
        upgrade();
    }

    /**
     * Both upgrade buttons open the same store listing. The market: scheme is tried first, and
     * when no app can handle it the web listing is opened instead.
     */
    private void upgrade() {
        LinearLayout upgrade1 = findViewById(R.id.bt_upgrade1);
        LinearLayout upgrade2 = findViewById(R.id.bt_upgrade2);

        upgrade1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + "com.eldatro.remoteworkshoppro")));
                } catch (android.content.ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + "com.eldatro.remoteworkshoppro")));
                }
            }
        });

        upgrade2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + "com.eldatro.remoteworkshoppro")));
                } catch (android.content.ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + "com.eldatro.remoteworkshoppro")));
                }
            }
        });
    }

    /*Local SCAN*/
    private void localScan(){
        //Ask to the user turn the bluetooth on
        Intent turnBTon = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        // The answer comes back in onActivityResult under REQUEST_ENABLE_BLUETOOTH. Paired devices
        // are listed only after a RESULT_OK.
        startActivityForResult(turnBTon,REQUEST_ENABLE_BLUETOOTH);
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if(requestCode == REQUEST_ENABLE_BLUETOOTH) {
            // Any result other than RESULT_OK launches the same request again, so the prompt keeps
            // returning until the user allows it.
            if(resultCode == RESULT_OK){
                pairedDevices(); //get paired devices
            }
            else {
                //Ask again to turn the bluetooth on
                Intent turnBTon = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(turnBTon,REQUEST_ENABLE_BLUETOOTH);
            }

        }
    }
    /**
     * Reads the adapter's bonded set, appends each device's name, MAC and the icon name "ic_bt" to
     * the parallel lists, then tells the adapter its data changed. If nothing is bonded, the list
     * stays empty.
     */
    private void pairedDevices(){
        //Get the paired devices and show them in the list
        Set<BluetoothDevice>pairedDevices = BluetoothAdapter.getDefaultAdapter().getBondedDevices();

        for (BluetoothDevice bt : pairedDevices)
        {
            btNameArray.add(bt.getName());
            btMacArray.add(bt.getAddress());
            btIconArray.add("ic_bt");
        }

        rv_adapter.notifyDataSetChanged();

    }
    public void rvInitialize(){
        LinearLayoutManager llm = new LinearLayoutManager(this);
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        rv_list_bt.setLayoutManager(llm);
        // The adapter is handed the three parallel lists, the mode string "scan", and this
        // activity in two parameters.
        rv_adapter=new JAVA_C_RV_Adapter(this,btIconArray,btNameArray,btMacArray,"scan",this);
        rv_list_bt.setAdapter(rv_adapter);
    }


    /*Remote SCAN*/
    private void scanType() {
        localView=findViewById(R.id.localView);
        remoteView=findViewById(R.id.remoteView);
        rb_local=findViewById(R.id.rb_local);
        rb_remote=findViewById(R.id.rb_remote);
        rg_scanType=findViewById(R.id.rg_scanType);

        rg_scanType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {

                // Only the local button's id shows the local panel; any other checked id shows the
                // remote one. INVISIBLE keeps the hidden panel's layout space.
                if(i==rb_local.getId())
                {
                    localView.setVisibility(View.VISIBLE);
                    remoteView.setVisibility(View.INVISIBLE);
                }
                else
                {
                    localView.setVisibility(View.INVISIBLE);
                    remoteView.setVisibility(View.VISIBLE);
                }

            }
        });
    }
    private void remoteScan() {

        et_customerEmail=findViewById(R.id.et_customerEmail);
        Emailsuggestions_str=pref.getString("Emailsuggestions","");
        String []Emailsuggestions_array=Emailsuggestions_str.split("\n");
        // The adapter is built once from the stored string, so an address added by a later press
        // shows up as a suggestion the next time this screen is created.
        ArrayAdapter adapter=new ArrayAdapter(this, android.R.layout.simple_list_item_1, Emailsuggestions_array);
        et_customerEmail.setAdapter(adapter);

        ImageButton scan=findViewById(R.id.ib_scan);
        scan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog is shown before validation. Each rejection, the download failure and
                // the database cancel hide it, and the success path hides it once access reads
                // "true".
                pd.setMessage("Processing...");
                pd.show();
                String customerEmail= et_customerEmail.getText().toString();

                // An empty address names no file and is rejected here.
                if(customerEmail.equals(""))
                {
                    Toast.makeText(JAVA_C_Scan.this, "Error in mail address", Toast.LENGTH_SHORT).show();
                    pd.hide();
                }
                else if(customerEmail.contains("\n"))
                {
                    Toast.makeText(JAVA_C_Scan.this, "Error in mail address", Toast.LENGTH_SHORT).show();
                    pd.hide();
                }
                else
                {
                    // Only a whole stored address counts, not one that merely contains it.
                    if(!(("\n"+Emailsuggestions_str+"\n").contains("\n"+customerEmail+"\n")))
                    {
                        //add email to suggestions
                        Emailsuggestions_str=Emailsuggestions_str+"\n"+customerEmail;
                        prefEditor.putString("Emailsuggestions",Emailsuggestions_str);
                        prefEditor.apply();
                    }

                    // Runs whether or not the address was new.
                    downloadUidFile(customerEmail);
                }

            }
        });

    }
    /**
     * Downloads "<email>.txt" from the root of the default Storage bucket into a fresh temp file
     * and reads its text as the customer's uid. If the temp file can't be created, it returns
     * before any download starts.
     */
    private void downloadUidFile(final String customerEmail){
        // Create a storage reference from our app
        StorageReference storageRef = FirebaseStorage.getInstance().getReference();
        StorageReference uidFileRef = storageRef.child(customerEmail+".txt");
        try {
            // Kept in a field so the success callback can find the downloaded file.
            localFile = File.createTempFile("userUid", "txt");
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }

        uidFileRef.getFile(localFile).addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
            @Override
            public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {

                // The buffer is sized to the whole file, with its long length cast to int, and
                // filled by one read call. The bytes become the uid with the platform default
                // charset, untrimmed, so any trailing newline in the file stays part of it.
                byte [] bytes= new byte[(int) localFile.length()];
                FileInputStream is=null;
                try {
                    is=new FileInputStream(localFile);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
                try {
                    is.read(bytes);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                finally {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                String recivedUserUid=new String(bytes);


                // The email and uid are stored before the request is posted, so they persist even
                // if access is never granted.
                prefEditor.putString("customerEmail",customerEmail);
                prefEditor.putString("customerUid",recivedUserUid);
                prefEditor.apply();

                requestAccessPermission(customerEmail,recivedUserUid);


            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception exception) {
                // Handle any errors
                pd.hide();
                // Reached, for example, when no file exists for the typed address. The dialog is
                // hidden, and no database request is made.
                Toast.makeText(JAVA_C_Scan.this, "Failed to fetch Id", Toast.LENGTH_SHORT).show();
            }
        });

    }
    /**
     * Posts a request under "<uid>/allowAccessRequest" at the database root, then watches
     * "<uid>/allowAccess". A value listener is called at once with the node's current value, so a
     * "true" that is already stored lets the scan proceed straight away.
     */
    private void requestAccessPermission(String customerEmail, final String receivedUserUid) {
        //post an access request under the customer's uid
        database = FirebaseDatabase.getInstance();
        myRefallowAccessRequest = database.getReference(receivedUserUid).child("allowAccessRequest");
        myRefallowAccessRequest.setValue(customerEmail);
        myRefallowAccessRequest.setValue("");

        // The listener of an earlier press is removed, so only this customer's answer counts.
        if (ve != null) {
            // This must come before the reassignment below, while myRefallowAccess still points at
            // the previous customer's node.
            myRefallowAccess.removeEventListener(ve);
        }
        myRefallowAccess = database.getReference(receivedUserUid).child("allowAccess");
        ve=new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                String allow= dataSnapshot.getValue(String.class);

                // A missing node reads as null. Like any value other than "true", it leaves the
                // listener waiting.
                if(allow==null){
                    return;
                }

                if(allow.equals("true")) //allow access
                {
                    pd.hide();

                    Intent scanRemote = new Intent(JAVA_C_Scan.this,JAVA_D_ScanRemote.class);
                    startActivity(scanRemote);

                    // Detached before finish so the closing screen gets no further callbacks.
                    if (ve != null) {
                        myRefallowAccess.removeEventListener(ve);
                    }
                    finish();
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                // Called when the read is refused, for example by database rules. The listener
                // then stays attached to its reference.
                pd.hide();
                Toast.makeText(JAVA_C_Scan.this, "Failed to get access", Toast.LENGTH_SHORT).show();
            }
        };
        myRefallowAccess.addValueEventListener(ve);
    }


    /**
     * Wires the two help icons and the Bluetooth settings icon to their actions.
     */
    private void Buttons() {
        ImageView iv_help_local=findViewById(R.id.iv_help_local);
        iv_help_local.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                help_local();
            }
        });
        ImageView iv_help_remote=findViewById(R.id.iv_help_remote);
        iv_help_remote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                help_remote();
            }
        });
        ImageView iv_bt_settings=findViewById(R.id.iv_bt_settings);
        iv_bt_settings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bt_settigs();
            }
        });

    }
    /**
     * The dialog can't be dismissed by tapping outside; only OK or Tutorial closes it.
     */
    private void help_local() {

        AlertDialog.Builder adb=new AlertDialog.Builder(this);
        adb.setTitle("HELP:");
        adb.setIcon(R.drawable.ic_help_black);
        adb.setMessage("Before start please read all instructions below \n" +
                "\n" +
                " 1)Using local scan you can scan a vehicle near by ie, in bluetooth range .\n" +
                " 2)To scan a local vehicle the OBD device must pair via bluetooth using phone's bluetooth settings using default pair code: 1234 or 0000.\n" +
                "3)Choose the device to scan from the list.\n");
        adb.setCancelable(false);
        adb.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        adb.setNegativeButton("Tutorial", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                tutorial();

                dialog.cancel();
            }
        });
        AlertDialog ad=adb.create();
        ad.show();
    }
    /**
     * Tries the video app's own scheme first and falls back to the web page when no app handles
     * it.
     */
    private void tutorial() {
        Intent dataintent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + "1UqiZBI2J2s"));
        Intent dataintent1 = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.youtube.com/watch?v=" + "1UqiZBI2J2s"));
        try {
            startActivity(dataintent);
        } catch (ActivityNotFoundException ex) {
            startActivity(dataintent1);
        }
    }

    /**
     * A non-cancelable dialog whose positive button opens the companion app's store listing, with
     * the same market-then-web fallback.
     */
    private void help_remote() {

        AlertDialog.Builder adb=new AlertDialog.Builder(this);
        adb.setTitle("HELP:");
        adb.setIcon(R.drawable.ic_help_black);
        adb.setMessage("Before start please read all instruction below \n" +
                "\n" +
                " 1)Remote scan is used to scan a remote vehicle, this is mainly for vehicle service centers or for an vehicle service expert to scan customers vehicles upon need.\n" +
                "2)To scan a remote vehicle, the customer must install OBD Remote connect(OBD-C) app and share the g-mail, signed with the app to the vehicle service expert.\n");
        adb.setCancelable(false);
        adb.setPositiveButton("get OBD-C", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + "com.eldatro.remoteconnect")));
                } catch (android.content.ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + "com.eldatro.remoteconnect")));
                }
                dialog.cancel();
            }
        });
        adb.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                dialog.cancel();
            }
        });

        AlertDialog ad=adb.create();
        ad.show();
    }
    /**
     * Any exception from opening the system Bluetooth settings turns into a toast and a log entry.
     */
    private void bt_settigs() {

        try {
            startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
        }catch (Exception e){
            Toast.makeText(JAVA_C_Scan.this, "please open blutooth sttings from phone's settings", Toast.LENGTH_SHORT).show();
            Log.e("","error loading bt settings");
        }

    }

    /**
     * Detaching while paused stops callbacks to a hidden screen. Checking ve is enough, because
     * myRefallowAccess is always assigned before ve.
     */
    @Override
    protected void onPause() {
        // Remove the ValueEventListener when the Activity pauses
        if (ve != null) {
            myRefallowAccess.removeEventListener(ve);
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The listener removed on pause is added again, so an approval given meanwhile is taken.
        if (ve != null) {
            myRefallowAccess.addValueEventListener(ve);
        }
    }

    /**
     * Stops the Bluetooth service first. If an interstitial is ready, it is shown and the screen
     * finishes when the ad closes. Otherwise the default back handling runs.
     */
    @Override
    public void onBackPressed() {
        stopService(new Intent(getBaseContext(), JAVA_D_BTService.class));

        if (mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
            mInterstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                    finish();
                }
            });
        }
        else
        super.onBackPressed();

    }

    /*Bluetooth Connection*/
    private void sendBroadcastMessage(String str) {
        // Uses the extra key "obd_w_to_bt_service", the key the service's receiver reads. A null
        // string sends nothing.
        if (str != null) {
            Intent intent = new Intent(ACTION_LOCAL_BROADCAST);
            intent.putExtra("obd_w_to_bt_service", str);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
    }




}
