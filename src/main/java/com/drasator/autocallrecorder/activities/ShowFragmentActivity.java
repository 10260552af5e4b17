/*
 * start sends the FragmentType by name, and onCreate restores it with valueOf. The settings type
 * adds SettingsFragment to a container and stops there. Both recovery types share one form, whose
 * button sends the trimmed answer to onAnswer, and onAnswer picks its branch by the same type.
 */
package com.drasator.autocallrecorder.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.drasator.acr.R;

import app.base.ui.BaseActivity;
import app.enums.FragmentType;
import app.settings.SettingsFragment;
import app.util.Prefs;

/**
 * Shows the screen of a FragmentType: SETTING the settings page; SET_PASSWORD_RECOVERY stores the
 * answer to the recovery question and turns recovery on; PASSWORD_RECOVERY asks for that answer
 * and, when it matches, opens home with the PIN change on top.
 */
public class ShowFragmentActivity extends BaseActivity {

    public FragmentType type;
    public EditText answerField;

    public static void start(Context context, FragmentType type) {
        context.startActivity(new Intent(context, ShowFragmentActivity.class).putExtra("fragment_type", type.name()));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_fragment);
        type = FragmentType.valueOf(getIntent().getStringExtra("fragment_type"));
        setSupportActionBar(findViewById(R.id.toolbar));
        // The toolbar is set as the action bar first, or getSupportActionBar would have no bar to
        // return.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        if (type == FragmentType.SETTING) {
            setTitle(R.string.settings);
            // After a re-creation the fragment manager has put the page back already.
            if (savedInstanceState == null) {
                getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, new SettingsFragment()).commit();
            }
            return;
        }
        setTitle(R.string.password_recovery);
        findViewById(R.id.recovery_form).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.tv_msg)).setText(type == FragmentType.SET_PASSWORD_RECOVERY
                ? R.string.set_recovery_answer : R.string.ask_recovery_answer);
        answerField = findViewById(R.id.et_recovery_answer);
        findViewById(R.id.btn_recovery_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAnswer(answerField.getText().toString().trim());
            }
        });
    }

    /**
     * Answers are compared trimmed and ignoring case.
     */
    public void onAnswer(String answer) {
        // An answer that is empty after trimming, such as spaces only, is refused for both
        // recovery types, so an unset stored answer, read as empty, can never be matched.
        if (TextUtils.isEmpty(answer)) {
            answerField.setError(getString(R.string.please_enter_answer));
        } else if (type == FragmentType.SET_PASSWORD_RECOVERY) {
            // Stored trimmed, so a later check compares like with like: a stored Blue and a typed
            // " blue " match.
            Prefs.putString(this, "PREF_PASSWORD_RECOVERY_ANSWER", answer);
            Prefs.putBoolean(this, "PREF_PASSWORD_RECOVERY_ENABLE", true);
            finish();
        } else if (answer.equalsIgnoreCase(Prefs.getString(this, "PREF_PASSWORD_RECOVERY_ANSWER", ""))) {
            // Home starts a fresh task, so the PIN screen beneath goes; a new PIN is asked on top.
            Intent home = new Intent(this, HomePageActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // Started as one stack with the last intent on top, so the PIN change shows over home.
            startActivities(new Intent[]{home, new Intent(this, ChangePasswordActivity.class)});
            finish();
        } else {
            answerField.setError(getString(R.string.wrong_answer));
        }
    }
}
