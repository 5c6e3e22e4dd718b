/*
 * Receives app links, shows the splash layout and hands the link's URI to MainActivity as the
 * string extra "appLinkData", but only when both the action and the data are present. It then
 * starts MainActivity and finishes itself.
 */
package com.selbevia.housekg;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class DeepLinkingActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);
        Intent intent = getIntent();
        final String appLinkAction = intent.getAction();
        final Uri appLinkData = intent.getData();
        Intent startMainIntent = new Intent(this, MainActivity.class);
        if (appLinkAction != null && appLinkData != null) {
            startMainIntent.putExtra("appLinkData", appLinkData.toString());
        }
        // NEW_TASK with CLEAR_TASK discards the existing task, so MainActivity starts as the new
        // root and back cannot return to stale screens.
        startMainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(startMainIntent);
        finish();
    }
}
