package com.eldatro.remoteworkshop;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

/**
 * Shown when the car reports no stored faults.
 */
public class JAVA_E_Success extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_e_success);
        newScan(this);
    }

    /**
     * The new_scan button opens a fresh JAVA_C_Scan and closes the result screen, as on JAVA_E_Dtc.
     */
    static void newScan(final Activity activity) {
        Button button = activity.findViewById(R.id.new_scan);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.startActivity(new Intent(activity, JAVA_C_Scan.class));
                activity.finish();
            }
        });
    }
}
