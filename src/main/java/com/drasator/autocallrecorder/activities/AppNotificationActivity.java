/*
 * Copies the file path, the file type and a from-notification flag out of its launch intent into a
 * new intent for SplashActivityV3. It then starts that screen and closes itself. The flag is
 * always put as a boolean extra, even when false, so the extra is present in every forwarded
 * intent.
 */
package com.drasator.autocallrecorder.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class AppNotificationActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String filePath = getIntent().getStringExtra("PARAM_FILE_PATH");
        String fileType = getIntent().getStringExtra("PARAM_FILE_TYPE");
        boolean fromNoti = getIntent().hasExtra("PARAM_FROM_NOTI");
        Intent intent = new Intent(this, SplashActivityV3.class);
        intent.putExtra("PARAM_FILE_TYPE", fileType);
        intent.putExtra("PARAM_FILE_PATH", filePath);
        intent.putExtra("PARAM_FROM_NOTI", fromNoti);
        startActivity(intent);
        finish();
    }
}
