/*
 * Changes the PIN in two passes: the user enters a PIN of at least four characters, then enters it
 * again to confirm. Characters come in through the public keypad handlers, capped at six. The
 * first accepted entry is kept in firstPassword. A matching second entry is stored in Prefs and
 * opens the recovery setup screen, while a mismatch keeps the first PIN and shows an error. The
 * cross button returns to the first step.
 */
package com.drasator.autocallrecorder.activities;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.base.ui.BaseActivity;
import app.enums.FragmentType;
import app.util.Prefs;

import com.drasator.acr.R;

public class ChangePasswordActivity extends BaseActivity {

    /**
     * A null value means the first entry is still awaited; a non-null value means the screen is in
     * the confirm step.
     */
    private String firstPassword = null;
    private EditText pinField;
    private TextView messageView;
    private MenuItem nextMenuItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_password);
        setActionBarTitle(getResources().getString(R.string.change_password));
        pinField = findViewById(R.id.etv_pin);
        messageView = findViewById(R.id.tv_msg);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.cml_change_password, menu);
        nextMenuItem = menu.findItem(R.id.menu_next);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.menu_next:
                handleNextStep(item);
                break;
        }
        // After its own handling, menu_next also reaches the superclass here, because the case
        // uses break rather than return.
        return super.onOptionsItemSelected(item);
    }

    private void handleNextStep(MenuItem item) {
        String password = pinField.getText().toString();
        if (TextUtils.isEmpty(password)) {
            pinField.setError(getResources().getString(R.string.please_enter_pin));
            return;
        } else if (password.length() < 4) {
            pinField.setError(getResources().getString(R.string.password_minimum_characters));
            return;
        }

        // On the first pass it remembers the PIN and switches the prompt and the action title to
        // the confirm step. It then clears the field for re-entry.
        if (firstPassword == null) {
            firstPassword = password;
            messageView.setText(getResources().getString(R.string.confirm_password));
            item.setTitle(getResources().getString(R.string.done));
            pinField.setText("");
        } else {
            if (firstPassword.equals(password)) {
                Prefs.putString(this, "PREF_SAVE_PASSWORD", password);
                ShowFragmentActivity.start(this, FragmentType.SET_PASSWORD_RECOVERY);
                finish();
            } else {
                // On a mismatch firstPassword is kept, so the user can retry the confirmation;
                // only the cross button goes back to step one.
                pinField.setError(getResources().getString(R.string.password_not_matched));
            }
        }
    }

    public void onClickKeyPadButton(View v) {
        // The pressed button's label is appended only while the field holds fewer than six
        // characters. At six, further presses are ignored, but they still clear the error.
        if (pinField.length() < 6) {
            StringBuffer stringBuffer = new StringBuffer().append(pinField.getText().toString()).append(((Button) v).getText().toString());
            pinField.setText(stringBuffer.toString());
        }
        pinField.setError(null);
    }

    public void onClickKeyPadButtonBack(View v) {
        // It removes the last character, and the error is cleared even when the field was already
        // empty.
        if (pinField.length() > 0) {
            StringBuffer pin = new StringBuffer();
            pin.append(pinField.getText().toString());
            if (pin.length() > 0) {
                pin.deleteCharAt(pin.length() - 1);
                pinField.setText(pin);
            }
        }
        pinField.setError(null);
    }

    public void onClickKeyPadButtonCross(View v) {
        pinField.setText("");
        messageView.setText(getResources().getString(R.string.enter_password));
        firstPassword = null;
        // nextMenuItem is assigned in onCreateOptionsMenu, so the menu must be created before this
        // handler runs.
        nextMenuItem.setTitle(getResources().getString(R.string.next));
        pinField.setError(null);
    }

}
