/*
 * PIN lock screen. On-screen keypad buttons build a PIN of up to six characters, and every text
 * change compares it with the PIN saved in preferences. A match opens the home screen when the
 * launch came from the splash (the "from_splash" extra) and then closes this screen. Back sends
 * the user to the launcher. When no PIN is saved, the screen passes straight through.
 */
package com.drasator.autocallrecorder.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.drasator.acr.R;

import app.base.ui.BaseActivity;
import app.enums.FragmentType;
import app.util.Prefs;

import sdk.util.AdHelper;

public class PasswordPageActivity extends BaseActivity implements TextWatcher {

    public EditText pinEditText;

    public String savedPassword;

    @Override
    public void onBackPressed() {

        super.onBackPressed();

        // After the default back handling, a home-category intent brings the launcher to the front
        // instead of another app screen.
        Intent startMain = new Intent(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);
        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(startMain);
    }

    public void onClickKeyPadButton(View view) {

        // Appends the pressed button's label, so "12" plus "3" gives "123"; input stops growing at
        // six characters.
        if (pinEditText.length() < 6) {
            StringBuffer pin = new StringBuffer().append(pinEditText.getText().toString()).append(((Button) view).getText().toString());
            pinEditText.setText(pin.toString());
        }
    }

    public void onClickKeyPadButtonBack(View view) {

        // Removes the last character and always clears any wrong-PIN error.
        if (pinEditText.length() > 0) {
            StringBuffer pin = new StringBuffer();
            pin.append(pinEditText.getText().toString());
            if (pin.length() > 0) {
                pin.deleteCharAt(pin.length() - 1);
                pinEditText.setText(pin);
            }
        }
        pinEditText.setError(null);
    }

    public void onClickKeyPadButtonCross(View view) {

        pinEditText.setText("");
        pinEditText.setError(null);
    }

    public void onClickPasswordRecovery(View view) {

        ShowFragmentActivity.start(this, FragmentType.PASSWORD_RECOVERY);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_password_page);

        pinEditText = findViewById(R.id.etv_pin);
        pinEditText.addTextChangedListener(this);

        savedPassword = Prefs.getString(this, "PREF_SAVE_PASSWORD", "");

        if (Prefs.getBoolean(this, "PREF_PASSWORD_RECOVERY_ENABLE", false)) {
            findViewById(R.id.ibtn_forget_password).setVisibility(View.VISIBLE);
        }

        // With no saved PIN the lock is skipped: home opens with the same extras only for splash
        // launches, and the screen finishes either way. loadBannerAd below still runs, because
        // finish does not return early.
        if (TextUtils.isEmpty(savedPassword)) {
            if (getIntent().getBooleanExtra("from_splash", false)) {
                startActivity(new Intent(this, HomePageActivity.class).putExtras(getIntent()));
            }
            finish();
        }

        loadBannerAd();
    }

    @Override
    public void afterTextChanged(Editable editable) {
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) { }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

        // Checks begin at four characters. With a saved PIN of "1234", typing "1234" unlocks. With
        // "123456" saved, a wrong entry shows the error only once six characters are entered.
        String pin = pinEditText.getText().toString();
        if (pin.length() >= 4) {
            if (pin.equals(savedPassword)) {
                if (getIntent().getBooleanExtra("from_splash", false)) {
                    startActivity(new Intent(this, HomePageActivity.class).putExtras(getIntent()));
                }
                finish();
            } else {
                if (pin.length() >= 6) {
                    pinEditText.setError(getResources().getString(R.string.wrong_pin));
                }
            }
        }
    }

    public final void loadBannerAd() {

        // The banner is added only when hasNoInternet is false and a network is available;
        // otherwise its container is hidden.
        if (!hasNoInternet()) {
            LinearLayout adMobView = findViewById(R.id.adsbanner);
            if (AdHelper.isNetworkAvailable(this)) {
                adMobView.addView(createAdViewTop());
            } else {
                adMobView.setVisibility(View.GONE);
            }
        }
    }
}
