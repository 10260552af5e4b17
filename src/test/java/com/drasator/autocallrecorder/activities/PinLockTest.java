/*
 * Walks the PIN lock through its screens: the settings switch that leads to choosing a PIN and a
 * recovery answer, the lock at start and on return, recovery, and the rules for a new PIN. A PIN
 * is entered only by pressing keypad buttons found by their labels. Settings are seeded or read
 * back through Prefs keys such as PREF_SAVE_PASSWORD and PREF_SHOW_PASSWORD. Started activities
 * are checked from the intent queue, and home is built only through AppStartTest.firstRun where a
 * test needs it.
 */
package com.drasator.autocallrecorder.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.drasator.acr.R;
import com.drasator.autocallrecorder.AppStartTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ads.sdk.splash.SplashController;
import app.settings.SettingsTest;
import app.util.Prefs;

/**
 * The PIN lock: set from the settings page, asked at start and on return, and its recovery.
 */
@RunWith(RobolectricTestRunner.class)
public class PinLockTest {

    /**
     * The application context used for every Prefs read and write here.
     */
    public final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void grantPermissions() {
        // The same granted set as AppStartTest, so the start screens do not stop to ask.
        new AppStartTest().grantPermissions();
    }

    /** Presses the screen's keypad keys (the Clear key is "C"). */
    public static void type(Activity activity, String keys) {
        for (char key : keys.toCharArray()) {
            // Each key is looked up from the decor view on every press; C is mapped to the text of
            // R.string.clear, so no key labelled C itself can be pressed this way.
            key(activity.getWindow().getDecorView(), key == 'C' ? activity.getString(R.string.clear) : String.valueOf(key)).performClick();
        }
    }

    public static View key(View view, String label) {
        // Depth-first search for the first Button whose text equals the label exactly; null if
        // none, which makes type fail with a NullPointerException on performClick.
        if (view instanceof Button && label.equals(((Button) view).getText().toString())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = key(((ViewGroup) view).getChildAt(i), label);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Home is not built here: its recordings page would go on loading after the test. */
    public static void assertStarted(Activity from, Class<?> type) {
        // Takes the intent off the queue, so each start can be checked once.
        assertEquals(type.getName(), shadowOf(from).getNextStartedActivity().getComponent().getClassName());
    }

    public static String error(Activity activity) {
        CharSequence error = ((TextView) activity.findViewById(R.id.etv_pin)).getError();
        // Null when the PIN field shows no error.
        return error == null ? null : error.toString();
    }

    @Test
    public void lockTurnedOnInSettingsSetsPinAndRecoveryThenReturnAsksForThePin() throws Exception {
        HomePageActivity home = AppStartTest.firstRun();
        // Turning the switch on stores PREF_SHOW_PASSWORD and leads to the PIN change screen.
        SettingsTest.settingsPage(home).findViewById(R.id.sw_show_password).performClick();
        assertTrue(Prefs.getBoolean(app, "PREF_SHOW_PASSWORD", false));

        ChangePasswordActivity change = AppStartTest.next(home, ChangePasswordActivity.class);
        // The same PIN is typed twice, each entry followed by menu_next, and only then is it found
        // in PREF_SAVE_PASSWORD.
        type(change, "1234");
        shadowOf(change).clickMenuItem(R.id.menu_next);
        type(change, "1234");
        shadowOf(change).clickMenuItem(R.id.menu_next);
        assertEquals("1234", Prefs.getString(app, "PREF_SAVE_PASSWORD"));

        ShowFragmentActivity recovery = AppStartTest.next(change, ShowFragmentActivity.class);
        ((EditText) recovery.findViewById(R.id.et_recovery_answer)).setText("Oak");
        // Saving a recovery answer enables recovery and closes the screen.
        recovery.findViewById(R.id.btn_recovery_ok).performClick();
        assertTrue(recovery.isFinishing());
        assertTrue(Prefs.getBoolean(app, "PREF_PASSWORD_RECOVERY_ENABLE", false));

        // Home goes to the background and comes back.
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        // Stop then restart, as when the app comes back from the background; home then starts the
        // lock, which offers the forgot-PIN button because recovery is on.
        instrumentation.callActivityOnStop(home);
        instrumentation.callActivityOnRestart(home);
        PasswordPageActivity lock = AppStartTest.next(home, PasswordPageActivity.class);
        assertEquals(View.VISIBLE, lock.findViewById(R.id.ibtn_forget_password).getVisibility());
    }

    @Test
    public void lockedStartOpensHomeOnTheRightPinOnly() {
        Prefs.putBoolean(app, "PREF_GRANT_PERMISSION", true);
        Prefs.putBoolean(app, "PREF_SHOW_PASSWORD", true);
        Prefs.putString(app, "PREF_SAVE_PASSWORD", "1234");
        // A returning user with a saved PIN; the throwaway launch clears the first-launch flag, so
        // the next launch goes straight to the lock screen.
        new SplashController(AppStartTest.launch()).setFirstLaunch(false);
        PasswordPageActivity lock = AppStartTest.next(AppStartTest.launch(), PasswordPageActivity.class);
        assertEquals(1, ((ViewGroup) lock.findViewById(R.id.adsbanner)).getChildCount()); // online

        // A wrong PIN shows its error only at the keypad's 6 digits.
        type(lock, "12355");
        // Five digits of a wrong PIN show no error yet.
        assertNull(error(lock));
        type(lock, "5");
        // The sixth digit completes a wrong entry, and the error appears while the lock stays
        // open.
        assertEquals(lock.getString(R.string.wrong_pin), error(lock));
        assertFalse(lock.isFinishing());

        // C empties the field, and the right PIN is accepted on its fourth digit with no confirm
        // key, finishing the lock and starting home.
        type(lock, "C1234");
        assertTrue(lock.isFinishing());
        assertStarted(lock, HomePageActivity.class);
    }

    @Test
    public void lockWithoutASavedPinLetsTheStartThrough() {
        // With from_splash set and no saved PIN, the lock finishes at once and starts home.
        PasswordPageActivity lock = Robolectric.buildActivity(PasswordPageActivity.class,
                new Intent(app, PasswordPageActivity.class).putExtra("from_splash", true)).setup().get();
        assertTrue(lock.isFinishing());
        assertStarted(lock, HomePageActivity.class);
    }

    @Test
    public void recoveryLetsInToSetANewPinOnTheRightAnswerOnly() {
        Prefs.putString(app, "PREF_SAVE_PASSWORD", "1234");
        Prefs.putBoolean(app, "PREF_PASSWORD_RECOVERY_ENABLE", true);
        Prefs.putString(app, "PREF_PASSWORD_RECOVERY_ANSWER", "Oak");
        PasswordPageActivity lock = Robolectric.buildActivity(PasswordPageActivity.class).setup().get();
        lock.findViewById(R.id.ibtn_forget_password).performClick();
        ShowFragmentActivity recovery = AppStartTest.next(lock, ShowFragmentActivity.class);
        EditText answer = recovery.findViewById(R.id.et_recovery_answer);

        answer.setText("Elm");
        recovery.findViewById(R.id.btn_recovery_ok).performClick();
        // A wrong answer gets the wrong_answer error, the screen stays and nothing is started.
        assertEquals(recovery.getString(R.string.wrong_answer), answer.getError().toString());
        assertFalse(recovery.isFinishing());
        assertNull(shadowOf(recovery).getNextStartedActivity());

        // Surrounding spaces and a different case are accepted: this answer matches the stored
        // Oak.
        answer.setText(" oak ");
        recovery.findViewById(R.id.btn_recovery_ok).performClick();
        assertTrue(recovery.isFinishing());
        // Started together: home on a fresh task, the PIN change on top of it.
        AppStartTest.next(recovery, ChangePasswordActivity.class);
        // Peeked so its flags can be read before assertStarted takes it.
        Intent home = shadowOf(recovery).peekNextStartedActivity();
        assertStarted(recovery, HomePageActivity.class);
        // FLAG_ACTIVITY_CLEAR_TASK on home's intent drops whatever was under the recovery screen.
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    @Test
    public void newPinNeedsFourToSixDigitsEnteredTwiceAlike() {
        ChangePasswordActivity change = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
        EditText pin = change.findViewById(R.id.etv_pin);
        // An empty field gets please_enter_pin.
        shadowOf(change).clickMenuItem(R.id.menu_next);
        assertEquals(change.getString(R.string.please_enter_pin), pin.getError().toString());
        type(change, "123");
        shadowOf(change).clickMenuItem(R.id.menu_next);
        // Three digits are below the four-digit minimum.
        assertEquals(change.getString(R.string.password_minimum_characters), pin.getError().toString());

        type(change, "4567");
        // The field stops at six digits: 123 plus 4567 gives 123456, and the last 7 is dropped.
        assertEquals("123456", pin.getText().toString());
        shadowOf(change).clickMenuItem(R.id.menu_next);
        type(change, "123455");
        shadowOf(change).clickMenuItem(R.id.menu_next);
        // The second entry, 123455, differs from 123456 only in its last digit, so nothing is
        // saved and no screen is started.
        assertEquals(change.getString(R.string.password_not_matched), pin.getError().toString());
        assertNull(Prefs.getString(app, "PREF_SAVE_PASSWORD"));
        assertNull(shadowOf(change).getNextStartedActivity());
    }
}
