/*
 * Drives the app's start the way a user would: from the launcher intent through consent and the
 * splash to home, plus the exit path and refused permissions. The shared helpers form a chain.
 * next takes the intent the previous activity started, checks its target and builds that activity
 * with setup. show runs the main looper for two seconds, then gathers the visible texts and writes
 * a picture. firstRun strings these into a full first launch and is reused by other test classes.
 * Tests that need a later run store PREF_GRANT_PERMISSION and clear the first-launch flag before
 * launching.
 */
package com.drasator.autocallrecorder;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;


import com.drasator.acr.R;
import com.drasator.autocallrecorder.activities.HomePageActivity;
import com.drasator.autocallrecorder.activities.SplashActivityV3;
import com.drasator.autocallrecorder.activities.TransLaunchFullAdsActivity;
import com.drasator.autocallrecorder.permission.PermissionActivity;
import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import ads.sdk.splash.SplashController;
import app.util.Prefs;

/**
 * The app's start, from the launcher intent to the home screen. Each screen reached is printed
 * with its visible texts and drawn to target/screens/NAME.png, so this is also the way to watch
 * the app start: mvn test -Dtest=AppStartTest
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    /**
     * Runs before each test here and is also called by other test classes, so they start with the
     * same granted set.
     */
    @Before
    public void grantPermissions() {
        // What a user accepts in the system's permission prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_CONTACTS, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.VIBRATE,
                Manifest.permission.FOREGROUND_SERVICE);
    }

    /** Starts the activity that from started last, as Android would, and shows it. */
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        // getNextStartedActivity removes the intent from the queue, so each started activity can
        // be taken only once.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Building from the captured intent keeps its extras, and setup takes the activity through
        // create, start, resume and visible.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        show(activity);
        return activity;
    }

    /** Prints the screen's name and visible texts and saves its picture; returns the texts. */
    public static List<String> show(Activity activity) {
        // Delayed posts of up to two seconds run before the screen is read, so the texts and
        // picture show the screen after that time.
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        View root = activity.getWindow().getDecorView();
        List<String> texts = new ArrayList<>();
        collectTexts(root, texts);
        String name = activity.getClass().getSimpleName();
        System.out.println("== " + name + ": " + texts);
        // Before layout the decor view can have zero size, and createBitmap rejects a zero width
        // or height, so such a screen is only printed.
        if (root.getWidth() > 0 && root.getHeight() > 0) {
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new android.graphics.Canvas(bitmap));
            File dir = new File("target/screens");
            dir.mkdirs();
            try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } catch (Exception e) {
                // A failed write fails the test instead of being ignored.
                throw new AssertionError(e);
            }
        }
        return texts;
    }

    public static void collectTexts(View view, List<String> texts) {
        // isShown checks every ancestor, so a hidden view and everything under it is skipped.
        if (!view.isShown()) return;
        // Empty texts are left out; the rest come in depth-first order of the view tree.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** Runs the main looper while work on other threads goes on, until done holds (30 s at most). */
    public static void waitUntil(BooleanSupplier done) throws InterruptedException {
        // 1500 rounds of a 20 ms sleep bound the wait at about 30 s; each round runs pending
        // main-looper work so results posted from other threads reach the screen.
        for (int i = 0; i < 1500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Checked once more after the loop, so a timeout fails with an assertion instead of
        // letting the test go on.
        assertTrue(done.getAsBoolean());
    }

    public static SplashActivityV3 launch() {
        // Built like a launcher intent, with ACTION_MAIN and CATEGORY_LAUNCHER, aimed explicitly
        // at SplashActivityV3.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), SplashActivityV3.class);
        return Robolectric.buildActivity(SplashActivityV3.class, intent).setup().get();
    }

    /** A first run: consent, the splash's start button, the launch-ad screen, then home. */
    public static HomePageActivity firstRun() {
        SplashActivityV3 splash = launch();
        // Only peeked, because this same intent is later passed to receiveResult so the splash
        // gets the answer to the request it made.
        Intent consentIntent = shadowOf(splash).peekNextStartedActivity();
        PermissionActivity consent = next(splash, PermissionActivity.class);
        // Granting finishes the consent screen; its result then has to be handed to the splash by
        // hand.
        consent.findViewById(R.id.btn_grant).performClick();
        assertTrue(consent.isFinishing());
        shadowOf(splash).receiveResult(consentIntent, Activity.RESULT_OK, null);
        show(splash);
        View start = splash.findViewById(R.id.layoutStart);
        assertEquals(View.VISIBLE, start.getVisibility());
        // The start button leads to the launch-ad screen, which in turn starts home.
        start.performClick();
        TransLaunchFullAdsActivity launchAd = next(splash, TransLaunchFullAdsActivity.class);
        return next(launchAd, HomePageActivity.class);
    }

    @Test
    public void firstRunPassesConsentAndSplashToHomeWithTwoTabs() {
        HomePageActivity home = firstRun();
        TabLayout tabs = home.findViewById(R.id.tabs);
        assertEquals(2, tabs.getTabCount());
        assertTrue(show(home).contains(home.getString(R.string.settings)));
        // The stored grant is what a later run relies on to skip consent.
        assertTrue(Prefs.getBoolean(home, "PREF_GRANT_PERMISSION", false));
    }

    @Test
    public void laterRunGoesPastTheSplashOnItsOwn() {
        // A returning user: consent stored, and the first-launch flag cleared through a throwaway
        // splash.
        Prefs.putBoolean(RuntimeEnvironment.getApplication(), "PREF_GRANT_PERMISSION", true);
        new SplashController(launch()).setFirstLaunch(false);
        SplashActivityV3 splash = launch();
        // Without any tap the splash finishes on its own and has already started the launch-ad
        // screen.
        assertTrue(splash.isFinishing());
        next(splash, TransLaunchFullAdsActivity.class);
    }

    /** The system's answer to an activity's permission request, which it first marks as done. */
    static void answer(Activity activity, String[] asked, int[] results) {
        // Clearing this private Activity field lets onRequestPermissionsResult be delivered by
        // hand, here with request code 100.
        ReflectionHelpers.setField(activity, "mHasCurrentPermissionsRequest", false);
        activity.onRequestPermissionsResult(100, asked, results);
    }

    @Test
    public void aPermissionRefusedAfterAGrantedOneShowsTheSettingsPromptOnSplashAndHome() {
        Application app = RuntimeEnvironment.getApplication();
        Prefs.putBoolean(app, "PREF_GRANT_PERMISSION", true);
        // Only WRITE_EXTERNAL_STORAGE is refused; the rest stay granted from the setup method.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SplashActivityV3 splash = launch();
        String[] asked = shadowOf(splash).getLastRequestedPermission().requestedPermissions;
        int[] results = new int[asked.length];
        // Java zero-fills the array and PERMISSION_GRANTED is 0, so every entry but the refused
        // one reads as granted.
        results[asList(asked).indexOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)] = PackageManager.PERMISSION_DENIED;
        answer(splash, asked, results);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Required Permissions", shadowOf(prompt).getTitle().toString());
        // Home is built on its own, without the splash, to show that it raises the prompt itself.
        HomePageActivity home = Robolectric.buildActivity(HomePageActivity.class).setup().get();
        answer(home, asked, results);
        // A different dialog from the splash's proves home raised its own prompt.
        assertNotSame(prompt, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Required Permissions", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void backOnHomeGoesThroughTheExitScreenAndEndsTheTask() {
        HomePageActivity home = firstRun();
        home.onBackPressed();
        TransLaunchFullAdsActivity exit = next(home, TransLaunchFullAdsActivity.class);
        // The full_ads_type extra tells the ad screen it was reached by the exit path, and the
        // screen finishes, ending the task.
        assertEquals("Exit", exit.getIntent().getStringExtra("full_ads_type"));
        assertTrue(exit.isFinishing());
    }
}
