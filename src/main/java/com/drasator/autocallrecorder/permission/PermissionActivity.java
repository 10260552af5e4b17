/*
 * Shows the permission layout and waits for the grant button; tapping it stores
 * PREF_GRANT_PERMISSION as true in Prefs, returns RESULT_OK to the caller and closes the screen.
 */
package com.drasator.autocallrecorder.permission;

import android.os.Bundle;
import android.view.View;

import com.drasator.acr.R;

import app.base.ui.BaseActivity;
import app.util.Prefs;

public class PermissionActivity extends BaseActivity implements View.OnClickListener {

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.btn_grant) {
            // Stored before finish(), so the flag is already saved when the caller receives the
            // result.
            Prefs.putBoolean(this, "PREF_GRANT_PERMISSION", true);
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permission);
        findViewById(R.id.btn_grant).setOnClickListener(this);

    }

}
