package com.eldatro.remoteworkshop;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

/**
 * Shown when a scan fails; the scan screens save the cause as "failCause" before opening it.
 */
public class JAVA_E_Failed extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_e_failed);
        TextView tv_failCause = findViewById(R.id.tv_failCause);
        tv_failCause.setText(getSharedPreferences("pref_remoteworkshop", MODE_PRIVATE).getString("failCause", ""));
        JAVA_E_Success.newScan(this);
    }
}
