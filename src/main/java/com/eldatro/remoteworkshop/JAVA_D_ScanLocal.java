/*
 * Runs a local OBD fault scan by trading text messages with a Bluetooth service through local
 * broadcasts that share one action string. onCreate loads an interstitial ad, reads the user id
 * from preferences, registers the receiver, asks the service to connect to the stored MAC address,
 * writes session details to Firebase and plays a loading animation. Once BTstatus sees a
 * connection, getData walks a fixed command chain (ATZ, 0902, ATSP0, ATDP, 07, 0A, 0101, 03), with
 * cmd naming the reply it expects next. getMIL reads the fault count from the 0101 reply, getDTC
 * decodes the 03 reply into codes, and each end path unregisters the receiver, saves to
 * preferences and opens a result screen after one second.
 */
package com.eldatro.remoteworkshop;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageButton;
import android.widget.Toast;

import com.cunoraz.gifview.library.GifView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * All scan state lives in the activity fields and changes only on the main thread through
 * broadcast callbacks, so one instance runs one scan at a time.
 */
public class JAVA_D_ScanLocal extends AppCompatActivity{

    // ToDo comments
    //1. currently scanning always start with ATZ -- code in below sendBroadcastMessage("obdWrite:ATZ");
    // can be changes by using  cmd variable
    //2. use obdWrite:.... msg for send command write to bt service

    // db
    FirebaseDatabase database;
    /**
     * Set in onCreate but replaced on every logIt call, so the value here only matters until the
     * first log write.
     */
    DatabaseReference myRefLog;
    // constants

    public static final String ACTION_LOCAL_BROADCAST = "LocalBroadcast_obd_w";
    /**
     * Registered in BCreciver and unregistered on each end path and again in onDestroy.
     */
    BroadcastReceiver br; //bt service broadcast

    SharedPreferences pref;
    /**
     * One editor is shared by all writes; each write is followed by apply().
     */
    SharedPreferences.Editor prefEditor;

    ImageButton ib_mail;

    // start scan variables
    String dtcCsv = ""; //out put of scan
    /**
     * Holds a lowercase label for the command most recently sent; getData, getMIL and getDTC pick
     * their parsing branch by this value.
     */
    String cmd = ""; // pending obd command
    /**
     * Set from the 0101 reply and capped at 9; getDTC checks the 03 reply's count against it and
     * decodes this many codes.
     */
    Integer noOfFaults = 0; // mil result

    //TTS
    TextToSpeech tts;

    // timestamps used as log keys
    String scanStartTime="";
    /**
     * Millisecond stamps are used as prefixes in log keys, so entries of one scan sort in the
     * order they were written.
     */
    String t_millies, currentDateYM, currentDateD;
    Long t_milliesLong;
    /**
     * Both formats use the default locale; logIt uses them to build a year-month and a day bucket
     * for log paths.
     */
    SimpleDateFormat sdfYM = new SimpleDateFormat("yyyyMM");
    SimpleDateFormat sdfD = new SimpleDateFormat("dd");

    // for bt  check
    int btFailCount=1;
    /**
     * Set on any end path so that later failed Bluetooth statuses do not start a second failure
     * screen.
     */
    Boolean stopFlag=false;
    /**
     * True after a disconnect sent because the service was linked to a different MAC; the next
     * non-connected status then reconnects instead of counting as a failure.
     */
    boolean macChange=false;

    //login data
    String userUid,userEmail;

    //ADS
    InterstitialAd mInterstitialAd;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The layout must be set before loading() looks up the gif view.
        setContentView(R.layout.activity_d_scan_process);

        // ads
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(getString(R.string.interstitial_full_screen));
        AdRequest adRequest = new AdRequest.Builder().build();
        mInterstitialAd.loadAd(adRequest);

        // userUid and userEmail must be read before log() runs, because logIt puts the uid into
        // every Firebase path.
        pref = getSharedPreferences("pref_remoteworkshop", Context.MODE_PRIVATE);
        prefEditor = pref.edit();

        database= FirebaseDatabase.getInstance();

        userUid=pref.getString("userUid","default");
        userEmail = pref.getString("userEmail","default");
        myRefLog=database.getReference().child(userUid).child("Log");

        textToSpeech();//TTS

        // The receiver is registered before BTconnect sends its request, so a fast reply from the
        // service is not missed.
        BCreciver(); // initialize Broadcast receiver
        BTconnect(); // connect the Bluetooth
        // Runs before startScan, so these entries are written while scanStartTime still has its
        // initial value.
        log();
        loading();
    }
    private void textToSpeech() {
        tts=new TextToSpeech(getApplicationContext(), new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                // The US locale is set only when initialization does not report an error; the
                // later speak calls use tts either way.
                if(status != TextToSpeech.ERROR) {
                    tts.setLanguage(Locale.US);
                }
            }
        });
    }

    private void BCreciver() {
        br = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                // Outgoing messages from this activity carry only the to-service extra but use the
                // same action, so this receiver also gets them; this lookup then returns null and
                // they are ignored.
                String message=intent.getStringExtra("obd_w_from_bt_service");
                if (message == null){
                    return;
                }else if (message.contains("obdRead:")){
                    // replace removes every occurrence of the prefix, not only the leading one.
                    String msg=message.replace("obdRead:","");
                    getData(msg);
                }else if (message.contains("btStatus:")) {
                    String msg=message.replace("btStatus:","");
                    BTstatus(msg);
                }
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(br, new IntentFilter(ACTION_LOCAL_BROADCAST));
    }

    private void BTconnect() {
        // Sends the MAC address stored in preferences, which defaults to an empty value when none
        // is stored.
        sendBroadcastMessage("BT:macAddress:" + pref.getString("obdMacAddress", ""));
    }

    private void sendBroadcastMessage(String message) {
        // to send message to the obd_w_bt_service
        if (message != null) {
            Intent intent = new Intent(ACTION_LOCAL_BROADCAST);
            intent.putExtra("obd_w_to_bt_service", message);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
    }

    /**
     * Handles three cases: already connected, newly connected, and anything else, which counts as
     * a failed attempt.
     */
    private void BTstatus(String message) {

        if (message == null){ // check if message is null
            return;
        }else if (message.contains("connected already")) { // when already connected
            String currentMacAddress= pref.getString("obdMacAddress", ""); //current mac address
            String lastConnectedMAC = pref.getString("lastConnectedMAC", ""); //last connected mac address

            // If the service is still linked to a different device, it disconnects first; the
            // reconnect happens when the following status arrives in the else branch.
            if (!lastConnectedMAC.equals(currentMacAddress)){ // check if current and last connected mac address is same
                macChange=true; // disconnect if not same
                sendBroadcastMessage("BT:disconnect");
            }else {
                startScan(); // if same start scan
            }
        }else if (message.contains("connected:")) { // connected message
            String currentMacAddress= pref.getString("obdMacAddress", ""); //current mac address
            // Records the MAC that is now linked, so a later "connected already" status can be
            // compared against it.
            prefEditor.putString("lastConnectedMAC", currentMacAddress);// put it to preferance as last connected address
            prefEditor.apply();
            startScan();    // start scan
        }else {
            if (macChange){ // reconnected if disconnected while connecting to correct mac address
                macChange=false;
                sendBroadcastMessage("BT:macAddress:" + pref.getString("obdMacAddress", ""));
                return;
            }
            // fail scan if connection fails twice and scan is not already stopped
            if (btFailCount>=2 && !stopFlag){
                scanFailed_btConnection();
            }
            btFailCount++;
        }

    }

    /**
     * Unregisters first so that late replies cannot reach getData or BTstatus while the failure
     * screen is starting.
     */
    private void scanFailed_btConnection() {
        if (br != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(br);
        }

        stopFlag=true;
        sendBroadcastMessage("BT:disconnect");
        prefEditor.putString("failCause", "Failed to connect device");
        prefEditor.apply();
        // The one-second delay lets the disconnect request go out before speech starts and the
        // activity closes.
        new Handler().postDelayed(
                new Runnable() {
                    public void run() {
                        tts.speak("Scanning Failed",TextToSpeech.QUEUE_FLUSH, null);
                        Intent i = new Intent(JAVA_D_ScanLocal.this, JAVA_E_Failed.class);
                        startActivity(i);
                        finish();
                    }
                },
                1000);

    }

    /**
     * The start time becomes the key scan_<millis> under which logIt groups every entry of this
     * scan.
     */
    private void startScan() {
        //init scan process
        t_milliesLong = System.currentTimeMillis();
        scanStartTime="scan_"+t_milliesLong.toString();



        cmd="atz";
        sendBroadcastMessage("obdWrite:ATZ");
    }

    /**
     * Every reply is logged under <millis>_<cmd> before parsing; the null check comes after the
     * log call.
     */
    private void getData(String message) {
        t_milliesLong = System.currentTimeMillis();
        t_millies = t_milliesLong.toString();
        logIt(t_millies+"_"+cmd,message);

        if (message==null){
            return;
        }else if (cmd.equals("atz") && (message.length() > 0)){
            cmd="0902";
            sendBroadcastMessage("obdWrite:0902");
        }else if (cmd.equals("0902") && (message.length() > 0)){
            cmd="atsp0";
            sendBroadcastMessage("obdWrite:ATSP0");
        }else if (cmd.equals("atsp0")){
            // ATSP0 is the only step whose reply content is checked here: it must contain OK.
            if (!message.contains("OK")){
                scanFailed_btConnection();
            }else {
                cmd="atdp";
                sendBroadcastMessage("obdWrite:ATDP");
            }
        }else if (cmd.equals("atdp") && (message.length() > 0)){
            cmd="07";
            sendBroadcastMessage("obdWrite:07");
        }else if (cmd.equals("07") && (message.length() > 0)){
            // The pending and permanent code replies are only logged raw and are never decoded.
            logIt("pendingDTC",message);
            cmd="0A";
            sendBroadcastMessage("obdWrite:0A");
        }else if (cmd.equals("0A") && (message.length() > 0)){
            logIt("permanentDTC",message);
            cmd="0101";
            sendBroadcastMessage("obdWrite:0101");
        }else {
            // Reached for the 0101 and 03 replies and for any empty reply in the earlier steps.
            getMIL(message);
        }
    }

    /**
     * Writes to 000000YM_<yyyyMM>/d_<dd>/<uid>/Log/<scanStartTime>/<tags>, so logs are bucketed by
     * month and day before the user.
     */
    private void logIt(String tags, String logMsg) {
        currentDateYM = sdfYM.format(new Date());
        currentDateD = sdfD.format(new Date());
        myRefLog= database.getReference().child("000000YM_"+currentDateYM).child("d_"+currentDateD).child(userUid).child("Log");

        myRefLog.child(scanStartTime).child(tags).setValue(logMsg);
    }

    /**
     * The length check applies to every reply passed in, including the 03 reply before it reaches
     * getDTC.
     */
    private void getMIL(String message) {

        if(message.length()<8){
            scanFailed_btConnection();
            return;
        }

        if (cmd.equals("0101")){ // for MIL
            if (!(message.contains("4101"))){
                scanFailed_btConnection();
                return;
            }
            // Drops anything before the first 4101, such as an echoed command or a header, so the
            // data byte always follows at index 4.
            String msg="4101"+message.substring(message.indexOf("4101")+4);
            if (!(msg.substring(0, 4).equals("4101"))){
                scanFailed_btConnection();
                return;
            }

            // The byte after 4101 is read as hex, for example 83 gives 131 and the binary string
            // 10000011.
            String binary = Integer.toBinaryString(Integer.parseInt(msg.substring(4, 6), 16));

            for(int i = 0; i < 8-binary.length(); i++){
                binary = "0" + binary;
            }

            if(binary.substring(0, 1).equals("1")){
                // MIL lamp bit; not used
            }
            // The top bit is the lamp flag and the lower seven bits are the count; for 10000011
            // the count is 3.
            String noOfFaultsBinary=binary.substring(1);
            noOfFaults = Integer.parseInt(noOfFaultsBinary,2);
            t_milliesLong = System.currentTimeMillis();
            t_millies = t_milliesLong.toString();
            logIt(t_millies+"_FAULTS_STORED_01",Integer.toString(noOfFaults));

            // No stored faults means there is nothing to read with 03, so the scan ends as a
            // success without sending it.
            if (noOfFaults==0){
                 scanCompleated_zeroError();
                 return;
            }

            // The count byte of the 03 reply is capped the same way before the two are compared.
            if(noOfFaults>9){
                noOfFaults=9;
            }

            cmd="03";
            sendBroadcastMessage("obdWrite:03");

        }else {
            getDTC(message);
        }

    }

    /**
     * Ends a scan with no faults; unlike scanCompleated it does not write dtcCsv or scanMode.
     */
    private void scanCompleated_zeroError() {
        if (br != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(br);
        }

        stopFlag=true;
        prefEditor.putString("failCause", "Failed to connect device");
        prefEditor.apply();
        new Handler().postDelayed(
                new Runnable() {
                    public void run() {
                        tts.speak("Scanning Success",TextToSpeech.QUEUE_FLUSH, null);
                        Intent i = new Intent(JAVA_D_ScanLocal.this, JAVA_E_Success.class);
                        startActivity(i);
                        finish();
                    }
                },
                1000);
    }

    /**
     * Each reply format is stripped of its headers so that message starts with four-hex-digit
     * codes; formats tagged DTC_FORMAT_01 are ones whose frame headers were already removed.
     */
    private void getDTC(String message) {
        if (cmd.equals("03")){
            // Text after the first colon must start with 43 and a count byte that, capped at 9,
            // equals noOfFaults.
            // The 1:, 2: and 3: frame markers are removed so the codes join up.
            if (message.contains(":")){ // multi-frame response
                String msg=message.substring(message.indexOf(":")+1);
                if (!(msg.substring(0, 2).equals("43"))){
                    scanFailed_btConnection();
                    return;
                }

                if (Math.min(Integer.parseInt(msg.substring(2, 4),16),9)!=noOfFaults){
                    scanFailed_btConnection();
                    return;
                }
                // For example, with noOfFaults 2 and text 43020133 after the colon, 43 passes, 02
                // matches the count, and 0133 remains for decoding.
                message = msg.substring(4);
                message=message.replace("1:","");
                message=message.replace("2:","");
                message=message.replace("3:","");
                message=message+"DTC_FORMAT_01";

            }else if (message.substring(0, 4).equals("0343")){ // ID = 0343

                message = message.substring(4);

                // The expected length is the count byte plus four hex digits per code; for 2
                // faults, 0201330420 has length 10 = 2*4+2 and leads with 02, leaving 01330420.
                if((message.length())==((noOfFaults)*4+2)
                        && (Integer.parseInt(message.substring(0, 2), 16)==noOfFaults)
                        && (noOfFaults<3)){
                    message = message.substring(2);

                }else if (((message.substring(message.length()-4)).equals("4300"))
                        && (message.length())==((noOfFaults)*4+6)
                        && (Integer.parseInt(message.substring(0, 2), 16)==noOfFaults)
                        && (noOfFaults<3)){
                    // Here a trailing 4300 frame is dropped along with the leading count byte.
                    message = message.substring(0,message.length()-4).substring(2);

                }else if ((message.substring(0, 6)).equals("004301") && noOfFaults==1){
                    message = message.substring(6);

                }else if ((message.substring(0, 10)).equals("0043004301") && noOfFaults==1){
                    message = message.substring(10);

                }else if ((message.substring(0, 10)).equals("0043004302") && noOfFaults==2){
                    message = message.substring(10);

                }

            }else if (message.substring(0, 2).equals("43")){  // ID = 43

                message = message.substring(2);
                if(((message).length())==((noOfFaults)*4+2)
                        && (Integer.parseInt(message.substring(0, 2), 16)==noOfFaults)
                        && (noOfFaults<3)){
                    message = message.substring(2);

                }else if (((message.substring(message.length()-4)).equals("4300"))
                        && (message.length())==((noOfFaults)*4+6)
                        && (Integer.parseInt(message.substring(0, 2), 16)==noOfFaults)
                        && (noOfFaults<3)){
                    message = message.substring(0,message.length()-4).substring(2);

                }
            }else if (message.substring(0, 3).equals("7E8")){  // ID = 7E8
                // A reply that also contains 7E9 has a second responder and is rejected, as is one
                // without a 43 marker.
                if (!(message.contains("43")) || (message.contains("7E9"))){
                    scanFailed_btConnection();
                    return;
                }

                String msg = message.substring(message.indexOf("43")+2);
                if (Math.min(Integer.parseInt(msg.substring(0, 2), 16),9)!=noOfFaults){
                    scanFailed_btConnection();
                    return;
                }
                message = msg.substring(2);
                // Removes the continuation frame headers so the codes from all frames run on
                // without gaps.
                message=message.replace("7E821","");
                message=message.replace("7E822","");
                message=message.replace("7E823","");
                message=message+"DTC_FORMAT_01";

            }else if (message.substring(0, 3).equals("87F")){  // ID = 87F
                if (!(message.contains("43"))){
                    scanFailed_btConnection();
                    return;
                }
                // Only these two header forms are accepted; the header is removed wherever it
                // appears and the rest is read as codes.
                if(message.substring(0, 8).equals("87F11143")){
                    message = message.replace("87F11143","");
                    message=message+"DTC_FORMAT_01";

                }else if(message.substring(0, 8).equals("87F11043")){
                    message = message.replace("87F11043","");
                    message=message+"DTC_FORMAT_01";

                }else {
                    scanFailed_btConnection();
                    return;
                }

            }else { // nothing
                scanFailed_btConnection();
                return;
            }

            int written = 0;
            // Each pass reads four hex digits; the first digit's top two bits pick the letter and
            // its low two bits the next digit.
            while (written<noOfFaults) {   // convert value to dtc digit logical steps

                String dtcHex = message.substring(0, 4);

                int firstDigit = Integer.parseInt(dtcHex.substring(0, 1), 16);

                String firstDigitBits = Integer.toBinaryString(firstDigit);

                // These steps pad the first digit to four bits, for example 0 becomes 0000 and 4
                // becomes 0100.
                if (firstDigit < 8) {
                    firstDigitBits = "0" + firstDigitBits;
                }

                if (firstDigit < 4) {
                    firstDigitBits = "0" + firstDigitBits;
                }

                if (firstDigit < 2) {
                    firstDigitBits = "0" + firstDigitBits;
                }

                String alpha = firstDigitBits.substring(0, 2);

                String digit = firstDigitBits.substring(2, 4);

                String dtcString1 = "";


                if (alpha.equals("00")) {
                    dtcString1 = "P" + dtcString1;
                }

                if (alpha.equals("01")) {
                    dtcString1 = "C" + dtcString1;
                }

                if (alpha.equals("10")) {
                    dtcString1 = "B" + dtcString1;
                }

                if (alpha.equals("11")) {
                    dtcString1 = "U" + dtcString1;
                }

                if (digit.equals("00")) {
                    dtcString1 += "0";
                }

                if (digit.equals("01")) {
                    dtcString1 += "1";
                }

                if (digit.equals("10")) {
                    dtcString1 += "2";
                }

                if (digit.equals("11")) {
                    dtcString1 += "3";
                }

                // The last three hex digits are copied as they are; for example 0133 decodes to
                // P0133 and C123 decodes to U0123.
                String digits = dtcHex.substring(1, 4);

                String dtc=dtcString1+digits;

                if(dtcCsv.equals("")){
                    dtcCsv=dtc;
                }else {
                    dtcCsv=dtcCsv+","+dtc ;
                }
                t_milliesLong = System.currentTimeMillis();
                t_millies = t_milliesLong.toString();
                // Each decoded code is logged on its own, keyed by its index in the reply.
                logIt(t_millies+"_dtc"+written,dtc);

                message=message.substring(4);
                written=written+1;

                // additional hex
                if((written)%3==0 && (!message.contains("DTC_FORMAT_01"))) {
                    if (!(message.contains("43"))){
                        scanCompleated();
                        return;
                    }
                    if (message.substring(0, 2).equals("43")){
                        message=message.substring(2);
                    }

                }
            }

            scanCompleated();
        }
    }

    /**
     * Saves the comma-separated codes and the local scan mode, then after one second speaks and
     * opens the code screen.
     */
    private void scanCompleated() {
        if (br != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(br);
        }

        prefEditor.putString("dtcCsv", dtcCsv);
        prefEditor.putString("scanMode", "local");
        prefEditor.apply();
        new Handler().postDelayed(
                new Runnable() {
                    public void run() {
                        tts.speak("Scanning Completed",TextToSpeech.QUEUE_FLUSH, null);
                        Intent i = new Intent(JAVA_D_ScanLocal.this, JAVA_E_Dtc.class);
                        startActivity(i);
                        finish();
                    }
                },
                1000);
    }

    private void loading() {
        GifView gif1 = findViewById(R.id.gif1);
        gif1.setGifResource(R.raw.loading);
        gif1.play();
    }

    private void log() {
        logIt("scanType","Local scanning");
        logIt("userEmail(OBDW)",userEmail);
        // The version is logged as a fixed string, not read from the package.
        logIt("App version","30");
    }


    /**
     * Cancelling stops the Bluetooth service; the receiver stays registered until onDestroy.
     */
    @Override
    public void onBackPressed() {
        stopService(new Intent(getBaseContext(), JAVA_D_BTService.class));
        Toast.makeText(this,"Scanning canceled",Toast.LENGTH_SHORT) .show();

        // If the ad is loaded, the activity finishes only when the ad is closed; otherwise back is
        // handled normally.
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
    @Override
    public void onDestroy() {
        // Unregisters the receiver, which covers scans that were left by back press rather than by
        // an end path.
        super.onDestroy();
        if (br != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(br);
        }
    }
}
