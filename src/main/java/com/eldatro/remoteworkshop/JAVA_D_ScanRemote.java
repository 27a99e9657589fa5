/*
 * Runs a remote OBD-II fault scan through Firebase Realtime Database: commands are written to the
 * customer's obdWrite node and replies arrive on obdRead, where a listener steps a state machine
 * keyed by cmd through ATZ, 0902, ATSP0, 0101 and 03. The 0101 reply gives the stored fault count
 * in noOfFaults, which getDTC then uses to cut four-hex-digit codes from the 03 reply and turn
 * them into letter codes collected in dtcCsv. Every reply and result is logged under the Log node.
 * A Bluetooth status listener and an access listener can end the scan early. Each outcome writes
 * preferences and, after one second, speaks a message and moves to a result activity.
 */
package com.eldatro.remoteworkshop;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageButton;
import android.widget.Toast;

import com.cunoraz.gifview.library.GifView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class JAVA_D_ScanRemote extends AppCompatActivity{

    /**
     * Counts non-"Connected" Bluetooth status values. Because it starts at 1 and is checked before
     * it is incremented, the first such value is tolerated and the second ends the scan. It is
     * never reset, so two such values anywhere in the activity's life are enough.
     */
    int btFailCount=1;
    String customerEmail,userEmail,customerUid;
    ImageButton ib_mail;
    TextToSpeech tts;
    /**
     * Set by all three finishing methods. Only BTstatus checks it, so a late Bluetooth drop after
     * the scan has ended does not start a second failure exit.
     */
    Boolean stopFlag=false;
    InterstitialAd mInterstitialAd;

    SharedPreferences pref;
    SharedPreferences.Editor prefEditor;
    FirebaseDatabase database;
    DatabaseReference myRefWrite, myRefBtStatus,myRefallowAccess,myRefRead,myRefLog;
    ValueEventListener ve_bt_status,ve_myRefRead,ve_access_permission;

    /**
     * Comma-separated decoded codes such as "P0133,C0123". They are built in getDTC and saved to
     * preferences by scanCompleated.
     */
    String dtcCsv="";
    /**
     * Last command written to obdWrite, in lower case for the AT commands. The obdRead listener
     * uses it to tell which reply it is handling and what to send next.
     */
    String cmd="";
    /**
     * Stored fault count from the 0101 reply, capped at 9 before the 03 request. getDTC checks the
     * reply's count byte against it and decodes up to this many codes.
     */
    Integer noOfFaults=0;
    String currentDateandTime,t_millies;
    /**
     * Log entries are grouped under an hour-level key (year, month, day, underscore, hour) and
     * then keyed by epoch milliseconds plus a suffix, so entries within an hour sort by time.
     */
    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HH");
    Long t_milliesLong;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_d_scan_process);
        pref = getSharedPreferences("pref_remoteworkshop", Context.MODE_PRIVATE);
        prefEditor = pref.edit();
        database = FirebaseDatabase.getInstance();
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(getString(R.string.interstitial_full_screen));

        AdRequest adRequest = new AdRequest.Builder()
                .build();
        mInterstitialAd.loadAd(adRequest);

        customerEmail=pref.getString("customerEmail","");
        customerUid=pref.getString("customerUid","");
        userEmail=pref.getString("userEmail","default");

        // All five references sit under the node named by the stored customer uid. They are the
        // nodes this activity writes commands to and reads replies, Bluetooth status, access and
        // log from.
        myRefWrite = database.getReference().child(customerUid).child("obdWrite");
        myRefRead = database.getReference().child(customerUid).child("obdRead");
        myRefallowAccess= database.getReference(customerUid).child("allowAccess");
        myRefBtStatus= database.getReference(customerUid).child("BTStatus");
        myRefLog= database.getReference().child(customerUid).child("Log");

        // Clearing both nodes first keeps values from an earlier session from being taken as
        // replies. The read listener then first sees an empty string, which the atz state ignores
        // because getMIL returns for replies shorter than eight characters.
        myRefWrite.setValue("");
        myRefRead.setValue("");

        textToSpeech();
        log();
        loading();


    }
    /**
     * The engine initialises asynchronously, so the language is set in the callback rather than
     * right after construction.
     */
    private void textToSpeech() {
        tts = new TextToSpeech(getApplicationContext(), new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if (status != TextToSpeech.ERROR) {
                    tts.setLanguage(Locale.US);
                }
            }
        });
    }

    /**
     * Null and "Connected" values are ignored. Any other value counts toward btFailCount.
     */
    private void BTstatus() {
        ve_bt_status= myRefBtStatus.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                String btStatus = snapshot.getValue(String.class);
                if (btStatus == null) {
                } else {
                    if (btStatus.equals("Connected")) {
                    } else {
                        // With the counter starting at 1, this first passes on the second
                        // non-"Connected" value.
                        if (btFailCount >= 2) {
                            if (stopFlag==false){
                                scanFailed_btConnection();
                            }
                        }
                        btFailCount++;
                    }
                }
            }
            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
            }
        });
    }

    /**
     * Shared failure exit for a Bluetooth drop, a bad ATSP0 or 0101 reply, a mismatched 03 reply
     * or a cancelled read. It sets stopFlag at once, but the switch to JAVA_E_Failed and finish
     * wait one second.
     */
    private void scanFailed_btConnection() {
        stopFlag=true;
        prefEditor.putString("failCause", "Failed to connect device");
        prefEditor.apply();
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                tts.speak("Scanning Failed", TextToSpeech.QUEUE_FLUSH, null);
                Intent intent = new Intent(JAVA_D_ScanRemote.this, JAVA_E_Failed.class);
                startActivity(intent);
                finish();
            }
        }, 1000);
    }

    /**
     * Called from onResume before the listeners attach. Each resume therefore resends the reset
     * command and restarts the sequence from the atz state.
     */
    private void startScan() {
        myRefWrite.setValue("ATZ");
        cmd="atz";
    }


    /**
     * Each reply is logged under the current command before the state machine advances. ATZ and
     * 0902 only need a non-empty reply, ATSP0 needs "OK", and replies in the 0101 and 03 states go
     * to getMIL. Writing the next command to obdWrite is what leads to the next reply.
     */
    private void getData() {
        ve_myRefRead = myRefRead.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                String read = snapshot.getValue(String.class);
                if (read==null){
                }else {
                    //logging
                    currentDateandTime = sdf.format(new Date());
                    t_milliesLong = System.currentTimeMillis();
                    t_millies = t_milliesLong.toString();
                    myRefLog.child(currentDateandTime).child(t_millies + "_" + cmd).setValue(read);

                    // The length check keeps the empty value seen when the listener attaches from
                    // advancing the sequence.
                    if (cmd.equals("atz") && read.length() > 0) {
                        myRefWrite.setValue("0902");
                        cmd = "0902";
                    } else if (cmd.equals("0902") && read.length() > 0) {
                        myRefWrite.setValue("ATSP0");
                        cmd = "atsp0";

                    } else if (cmd.equals("atsp0")) {
                        // Any ATSP0 reply without OK, even an empty one, fails the scan.
                        if (read.contains("OK")) {
                            myRefWrite.setValue("0101");
                            cmd = "0101";
                        } else {
                            scanFailed_btConnection();
                        }

                    } else {
                        // Covers both the 0101 and 03 states. getMIL handles 0101 itself and
                        // passes everything else to getDTC.
                        getMIL(read);
                    }
                }
            }
            @Override
            public void onCancelled(DatabaseError databaseError) {
                scanFailed_btConnection();
            }
        });
    }

    private void getMIL(String read) {
        String milData;
        // Replies under eight characters are ignored rather than failed, so a partial or empty
        // value waits for the next update. This check also applies in the 03 state.
        if (read.length()<8){
            return;
        }
        if (cmd.equals("0101")){
            if (read.contains("4101")){
                // Anything before 4101 is dropped, and the two hex digits after it are data byte
                // A.
                milData = read.substring(read.indexOf("4101"));
                if (milData.substring(0,4).equals("4101")){
                    // Leading zeros are added so that the first character is the lamp bit (0 when
                    // A is under 128) and the other characters parse to the low seven bits.
                    // Example: 410183 gives 0x83 = 131 = 10000011, so the lamp bit is 1 and
                    // 0000011 = 3 faults.
                    String firstByteStr =Integer.toBinaryString( Integer.parseInt(milData.substring(4,6), 16));
                    for (int i=0;i<8-firstByteStr.length();i++){
                        firstByteStr="0"+firstByteStr;
                    }
                    // MIL lamp bit, not used further
                    String milStatus = firstByteStr.substring(0,1);
                    noOfFaults = Integer.parseInt(firstByteStr.substring(1),2);

                    //logging
                    currentDateandTime = sdf.format(new Date());
                    t_milliesLong=System.currentTimeMillis();
                    t_millies=t_milliesLong.toString();
                    // The uncapped count is logged here, before the cap below.
                    myRefLog.child(currentDateandTime).child(t_millies + "_FAULTS_STORED_01").setValue(noOfFaults);

                    // With no stored faults, no 03 request is sent and the scan ends at the
                    // success screen.
                    if (noOfFaults == 0) {
                        scanCompleated_zeroError();
                         }else {
                        // getDTC applies the same cap of nine when it compares the count byte of
                        // the colon and 7E8 reply layouts.
                        if (noOfFaults>9){
                            noOfFaults=9;
                        }
                        myRefWrite.setValue("03");
                        cmd="03";
                             }
                }else {
                    scanFailed_btConnection();
                }
            }else {
                scanFailed_btConnection();
            }
        }else {
            getDTC(read);
        }
    }

    /**
     * Zero-fault exit, reached only from getMIL. Unlike scanCompleated, it does not write dtcCsv
     * or scanMode.
     */
    private void scanCompleated_zeroError() {
        stopFlag=true;
        prefEditor.putString("failCause", "Failed to connect device");
        prefEditor.apply();
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                tts.speak("Scanning Success", TextToSpeech.QUEUE_FLUSH, null);
                Intent intent = new Intent(JAVA_D_ScanRemote.this, JAVA_E_Success.class);
                startActivity(intent);
                finish();
            }
        }, 1000);
    }

    /**
     * Reduces the 03 reply, in whichever of several layouts it arrives, to a run of four-hex-digit
     * codes, then decodes codes from its front. Replies arriving in any other state are ignored.
     */
    private void getDTC(String read){
        String decodedData;
        if (cmd.equals("03")){
            // A reply with ":" is taken as multi-line. The first line must start with "43",
            // followed by a count byte that, capped at 9, equals noOfFaults. Later, the line
            // prefixes "1:" to "3:" are removed.
            if (read.contains(":")){
                // Everything up to and including the first colon is dropped. Example: 0:430402...
                // leaves a count byte of 0x04 = 4, which must equal noOfFaults.
                decodedData = read.substring(read.indexOf(":")+1);
                if (decodedData.substring(0,2).equals("43")){
                    if (Math.min(Integer.parseInt(decodedData.substring(2,4),16),9)==noOfFaults){
                        decodedData=decodedData.substring(4);
                        decodedData=decodedData.replace("1:","");
                        decodedData=decodedData.replace("2:","");
                        decodedData=decodedData.replace("3:","");

                        // The marker tags data that has already been joined into one run, so the
                        // decode loop does not look for a 43 header after every third code.
                        decodedData=decodedData+"DTC_FORMAT_01";
                        }else {
                            scanFailed_btConnection();
                            return;
                    }
                }else {
                    scanFailed_btConnection();
                    return;
                }
            }else {
                // For replies starting with 0343, the prefix is dropped and the rest is matched
                // against known layouts. If none of them matches, the rest is decoded unchanged.
                if (read.substring(0,4).equals("0343")) {
                    decodedData=read.substring(4);
                    // Example with noOfFaults 2: 0201330420 has length 10 = 2*4+2 and count byte
                    // 02, which leaves 01330420.
                    if ((decodedData.length()==(noOfFaults*4)+2)&& (Integer.parseInt(decodedData.substring(0,2),16)==noOfFaults) && noOfFaults<3 ){
                        decodedData=decodedData.substring(2);
                    }else if ((decodedData.substring(decodedData.length()-4).equals("4300")&& decodedData.length()==(noOfFaults*4)+6) && (Integer.parseInt(decodedData.substring(0,2),16)==noOfFaults)&& noOfFaults<3){
                        decodedData=decodedData.substring(0,decodedData.length()-4);
                        decodedData=decodedData.substring(2);

                    }else if (decodedData.substring(0,6).equals("004301") && noOfFaults==1){
                        decodedData=decodedData.substring(6);

                    }else if (decodedData.substring(0,10).equals("0043004301") && noOfFaults==1){
                        decodedData=decodedData.substring(10);

                    }else if (decodedData.substring(0,10).equals("0043004302") && noOfFaults==2){
                        decodedData=decodedData.substring(10);

                    }
                } else if (read.substring(0,2).equals("43")){
                    decodedData=read.substring(2);
                    if ((decodedData.length()==(noOfFaults*4)+2)&& (Integer.parseInt(decodedData.substring(0,2),16)==noOfFaults)&& noOfFaults<3){
                        decodedData=decodedData.substring(2);
                    }else if ((decodedData.substring(decodedData.length()-4).equals("4300")&& decodedData.length()==(noOfFaults*4)+6)&& (Integer.parseInt(decodedData.substring(0,2),16)==noOfFaults)&& noOfFaults<3){
                        decodedData=decodedData.substring(0,decodedData.length()-4);
                        decodedData=decodedData.substring(2);
                    }
                } else {
                    // Handles 7E8-headed replies that contain no 7E9. The count byte after the
                    // first 43 is compared with noOfFaults after capping at 9. The 7E821 to 7E823
                    // headers are then removed so the codes run together.
                    if (read.substring(0,3).equals("7E8") && read.contains("43")&&!read.contains("7E9")){
                        decodedData = read.substring(read.indexOf("43")+2);
                        if ((Math.min(Integer.parseInt(decodedData.substring(0,2),16),9)==noOfFaults)){
                            decodedData=decodedData.substring(2);
                            decodedData=decodedData.replace("7E821","");
                            decodedData=decodedData.replace("7E822","");
                            decodedData=decodedData.replace("7E823","");
                            decodedData=decodedData+"DTC_FORMAT_01";
                        }else {
                            scanFailed_btConnection();
                            return;
                        }
                    }else if (read.substring(0,3).equals("87F") && read.contains("43")){
                        // Only these two prefixes are accepted. replace removes every occurrence,
                        // which also joins later frames that carry the same prefix.
                        if (read.substring(0,8).equals("87F11143")){
                            decodedData=read.replace("87F11143","");
                            decodedData=decodedData+"DTC_FORMAT_01";
                        } else if (read.substring(0,8).equals("87F11043")){
                            decodedData=read.replace("87F11043","");
                            decodedData=decodedData+"DTC_FORMAT_01";
                        }else {
                            scanFailed_btConnection();
                            return;
                        }
                    }else {
                        scanFailed_btConnection();
                        return;
                    }
                }
            }
            // Consumes four hex digits per code from the front. noOfFaults is at most 9 here.
            for (int i=0;i<noOfFaults;i++) {
                String dtcHex=decodedData.substring(0,4);
                // The first hex digit is padded to four bits, with each check adding a zero below
                // 8, 4 and 2. For example, 1 becomes 0001 and 5 becomes 0101.
                int firstDigit = Integer.parseInt(dtcHex.substring(0,1),16);
                String firstDigitBits = Integer.toBinaryString(firstDigit);
                if (firstDigit<8){
                    firstDigitBits="0"+firstDigitBits;
                }
                if (firstDigit<4){
                    firstDigitBits="0"+firstDigitBits;
                }
                if (firstDigit<2){
                    firstDigitBits="0"+firstDigitBits;
                }
                // The top two bits pick the letter, the next two give the first digit, and the
                // other three hex digits follow unchanged. Example: 0133 gives P0133, 4123 gives
                // C0123 and C158 gives U0158.
                String typeBits = firstDigitBits.substring(0, 2);
                String classBits = firstDigitBits.substring(2, 4);
                String DTCtype = "";
                String DTCClass = "";
                if (typeBits.equals("00")) {
                    DTCtype = "P";
                }
                if (typeBits.equals("01")) {
                    DTCtype = "C";
                }
                if (typeBits.equals("10")) {
                    DTCtype = "B";
                }
                if (typeBits.equals("11")) {
                    DTCtype = "U";
                }
                if (classBits.equals("00")) {
                    DTCClass = "0";
                }
                if (classBits.equals("01")) {
                    DTCClass = "1";
                }
                if (classBits.equals("10")) {
                    DTCClass = "2";
                }
                if (classBits.equals("11")) {
                    DTCClass = "3";
                }
                DTCtype = DTCtype + DTCClass + dtcHex.substring(1, 4);
                if (dtcCsv.equals("")){
                    dtcCsv= DTCtype;
                }else {
                    dtcCsv=dtcCsv+","+ DTCtype;
                }
                //logging
                currentDateandTime = sdf.format(new Date());
                t_milliesLong=System.currentTimeMillis();
                t_millies=t_milliesLong.toString();
                myRefLog.child(currentDateandTime).child(t_millies+"_dtc"+i).setValue(DTCtype);
                decodedData = decodedData.substring(4);


                // Without the marker, the reply is read as frames of three codes, each with its
                // own 43 header. After every third code a leading 43 is removed, and if no 43
                // remains the scan completes with the codes found so far. Example with 4 faults:
                // 43013304200171430300000000 yields P0133, P0420 and P0171, then P0300 once the
                // second 43 is stripped.
                if ((i+1)%3==0){
                    if (!decodedData.contains("DTC_FORMAT_01")){
                        if (decodedData.contains("43")){
                            if (decodedData.substring(0,2).equals("43")){
                                decodedData = decodedData.substring(2);
                            }
                        }else {
                            scanCompleated();
                            return;
                        }
                    }
                }
            }
            scanCompleated();
        }
    }

    /**
     * Successful exit with codes. It stores dtcCsv and scanMode before the delayed switch to
     * JAVA_E_Dtc.
     */
    private void scanCompleated() {
        stopFlag=true;
        prefEditor.putString("dtcCsv", dtcCsv);
        prefEditor.putString("scanMode", "remote");
        prefEditor.apply();
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                tts.speak("Scanning Compleated", TextToSpeech.QUEUE_FLUSH, null);
                Intent intent = new Intent(JAVA_D_ScanRemote.this, JAVA_E_Dtc.class);
                startActivity(intent);
                finish();
            }
        }, 1000);
    }




    private void loading() {
        GifView gifView1 = findViewById(R.id.gif1);
        gifView1.setGifResource(R.raw.loading);
        gifView1.play();
    }

    /**
     * Records the scan type and the stored user email once per activity creation, using the same
     * hour and millisecond keys as reply logging.
     */
    private void log() {
        currentDateandTime = sdf.format(new Date());
        t_milliesLong=System.currentTimeMillis();
        t_millies=t_milliesLong.toString();
        myRefLog.child(currentDateandTime).child(t_millies+"_scanType").setValue("Remote scanning");
        myRefLog.child(currentDateandTime).child(t_millies+"_userEmail(OBDW)").setValue(userEmail);
    }

    /**
     * JAVA_D_BTService is stopped in either case. If an interstitial is loaded, the activity
     * finishes only when the ad closes; otherwise the default back handling applies.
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
        }else {
            super.onBackPressed();
        }
    }

    /**
     * When allowAccess becomes "false", the scan is abandoned for JAVA_C_Scan and the listener
     * removes itself before finish. All other values, including null, are ignored.
     */
    private void accessPermission(){
        ve_access_permission = myRefallowAccess.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                String read = snapshot.getValue(String.class);
                if (read == null) {
                } else {
                    if (read.equals("false")) {
                        Toast.makeText(JAVA_D_ScanRemote.this, "Disconnected by the user", Toast.LENGTH_LONG).show();
                        Intent intent = new Intent(JAVA_D_ScanRemote.this, JAVA_C_Scan.class);
                        startActivity(intent);
                        if (ve_access_permission!=null){
                            myRefallowAccess.removeEventListener(ve_access_permission);
                        }
                        finish();
                    }else {
                    }
                }
            }
            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        });
    }

    /**
     * Listeners are attached on every resume and removed in onPause, so they do not stack. Each
     * resume also restarts the command sequence.
     */
    @Override
    protected void onResume() {
        // ATZ is written before getData attaches. The first value the read listener sees is
        // therefore whatever obdRead holds at that moment, normally the empty string set in
        // onCreate.
        startScan();
        accessPermission();
        getData();
        BTstatus();

        super.onResume();
    }
    @Override
    protected void onPause() {
        if (ve_bt_status!=null){
            myRefBtStatus.removeEventListener(ve_bt_status);
        }
        if (ve_myRefRead!=null){
            myRefRead.removeEventListener(ve_myRefRead);
        }
        if (ve_access_permission!=null){
            myRefallowAccess.removeEventListener(ve_access_permission);
        }
        super.onPause();
    }
}
