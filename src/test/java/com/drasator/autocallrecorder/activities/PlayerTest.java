/*
 * Robolectric tests that drive the recordings player from the home screen. record() creates empty
 * .amr files in the recordings directory and registers each with ShadowMediaPlayer as ten seconds
 * of media. home() builds HomePageActivity and waits until its list shows that many fully loaded
 * rows. play() taps a row and picks up the CallPlayerActivity it starts. Each test then works the
 * player's controls and checks the files, the list, or the intents the player sends. clean() runs
 * before every test so that files and static state from earlier tests do not change the row count.
 */
package com.drasator.autocallrecorder.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.drasator.acr.R;
import com.drasator.autocallrecorder.AppStartTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.ref.WeakReference;
import java.time.Duration;
import java.util.stream.IntStream;

import app.model.Recording;
import app.settings.RecordingListFragment;
import app.util.FileUtils;
import app.util.Prefs;
import app.util.RecordManager;

/** The player opened from a row of the recordings list. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    /** A recording named as the recorder names it, newer than the last one, playable for 10 s. */
    public static File record(String number) throws Exception {
        // The short pause keeps each file later than the one made before it. The list depends on
        // that order: files made as 111, 222, 333 show as rows 333, 222, 111.
        Thread.sleep(5);
        // The name comes from the app's own FileUtils.buildFileName with the "incomming"
        // direction. The player later shows the number taken from it as its title.
        File file = new File(FileUtils.getRecordingsDirectory(RuntimeEnvironment.getApplication()), FileUtils.buildFileName(number, "incomming") + ".amr");
        // createNewFile returns false when the file already exists, so a name clash fails the test
        // here rather than later.
        assertTrue(file.createNewFile());
        // MediaInfo(10000, 0) gives a duration of 10000 ms and no preparation delay. The player's
        // total of 00:10 comes from this duration.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(10000, 0));
        return file;
    }

    /** The home screen of a user past the first start, with its rows filled in. */
    public static ListView home(int rows) throws Exception {
        new AppStartTest().grantPermissions();
        Prefs.putBoolean(RuntimeEnvironment.getApplication(), "PREF_GRANT_PERMISSION", true);
        // setup() takes the activity through create, start and resume, so its views exist before
        // they are looked up.
        HomePageActivity home = Robolectric.buildActivity(HomePageActivity.class).setup().get();
        ListView list = home.findViewById(R.id.play_file_list);
        // All three checks are needed. The adapter count alone can be reached before the rows are
        // laid out, and play() clicks getChildAt(pos), which exists only once the children do.
        // Each Recording must also have detailsLoaded set.
        AppStartTest.waitUntil(() -> list.getAdapter().getCount() == rows && list.getChildCount() == rows
                && IntStream.range(0, rows).allMatch(i -> ((Recording) list.getAdapter().getItem(i)).detailsLoaded));
        return list;
    }

    /** An empty recordings folder, and nothing left waiting from an earlier test's screens. */
    @Before
    public void clean() {
        for (File f : new File(FileUtils.getRecordingsDirectory(RuntimeEnvironment.getApplication())).listFiles()) f.delete();
        // RecordManager is a singleton, so its listeners outlive a test. Clearing them keeps
        // screens from earlier tests from reacting to this test's changes.
        RecordManager.getInstance().listeners.clear();
        // A static flag that would otherwise carry over from an earlier test.
        RecordingListFragment.needsRefresh = false;
    }

    /** Taps row pos of the list and opens the player it starts. */
    public static CallPlayerActivity play(ListView list, int pos) {
        // Row pos is passed as the view, the position and the id.
        list.performItemClick(list.getChildAt(pos), pos, pos);
        return AppStartTest.next((Activity) list.getContext(), CallPlayerActivity.class);
    }

    /** Taps a button of the dialog shown last. */
    public static void answer(int button) {
        // The button's listener may post work, and idle() runs it before the test checks the
        // result.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void tapOnRowPlaysPausesSeeksAndWalksTheList() throws Exception {
        // Newest first, so row 0 is 333, row 1 is 222 and row 2 is 111.
        record("111");
        record("222");
        record("333");
        CallPlayerActivity player = play(home(3), 1);
        assertEquals("222", text(player, R.id.appname));
        // 10000 ms from record() is shown as 00:10.
        assertEquals("00:10", text(player, R.id.totalDuration));
        View play = player.findViewById(R.id.play);
        // The same button toggles: the first tap plays, the second pauses.
        play.performClick();
        assertTrue(player.mediaPlayer.isPlaying());
        play.performClick();
        assertFalse(player.mediaPlayer.isPlaying());
        SeekBar seekBar = player.findViewById(R.id.mediaSeekBar);
        // A DPAD_RIGHT key moves the SeekBar by its key increment. The player must pass that
        // change on to mediaPlayer.
        seekBar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        // The seek only takes effect once queued main-looper work has run.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(500, player.mediaPlayer.getCurrentPosition());

        // Next from row 1 goes to the older 111. That is the last row, so the next button is
        // hidden.
        player.findViewById(R.id.vcv_img_next).performClick();
        AppStartTest.show(player);
        assertEquals("111", text(player, R.id.appname));
        assertEquals(View.GONE, player.findViewById(R.id.vcv_img_next).getVisibility());
        // Two taps on previous go 111 → 222 → 333. That is the first row, so the previous button
        // is hidden.
        player.findViewById(R.id.vcv_img_prev).performClick();
        player.findViewById(R.id.vcv_img_prev).performClick();
        AppStartTest.show(player);
        assertEquals("333", text(player, R.id.appname));
        assertEquals(View.GONE, player.findViewById(R.id.vcv_img_prev).getVisibility());
        // A contact photo that arrives after the player is gone is dropped.
        new CallPlayerActivity.BitmapLoadTask(new WeakReference<>(null)).onPostExecute(null);
    }

    @Test
    public void deleteAsksFirstThenOnlyItsRowLeavesTheList() throws Exception {
        File oldest = record("111");
        File middle = record("222");
        record("333");
        ListView list = home(3);
        CallPlayerActivity player = play(list, 1);
        player.findViewById(R.id.player_delete).performClick();
        // The negative answer must leave the file in place.
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(middle.exists());
        player.findViewById(R.id.player_delete).performClick();
        answer(AlertDialog.BUTTON_POSITIVE);
        assertFalse(middle.exists());
        assertTrue(player.isFinishing());
        // Robolectric does not deliver an activity result by itself. The finished player's result
        // code and intent are handed to the home activity by hand, and it must then drop the row.
        shadowOf((Activity) list.getContext()).receiveResult(player.getIntent(), shadowOf(player).getResultCode(), shadowOf(player).getResultIntent());
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Recordings (2)", ((HomePageActivity) list.getContext()).tabTitleView.getText().toString());
        // Only the middle row went away: 111, which was at row 2, is now at row 1.
        assertEquals(oldest, ((Recording) list.getAdapter().getItem(1)).file);
    }

    @Test
    public void shareSendsTheFileAndTheNameCallsTheNumber() throws Exception {
        File file = record("555");
        CallPlayerActivity player = play(home(1), 0);
        player.findViewById(R.id.player_share).performClick();
        Intent chooser = shadowOf(player).getNextStartedActivity();
        // The share intent arrives wrapped in a chooser, under EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        // The recording's file Uri is the first entry of EXTRA_STREAM.
        assertEquals(Uri.fromFile(file), send.getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0));

        // The first tap asks for the call permission; the call goes out once it is granted.
        player.findViewById(R.id.appname).performClick();
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(player).getLastRequestedPermission().requestedPermissions[0]);
        // Emptied so that the call intent is the next started activity read below.
        shadowOf(player).clearNextStartedActivities();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        // Robolectric shows no permission dialog. The grant is made on the shadow application and
        // the result is then delivered to the player directly.
        player.onRequestPermissionsResult(100, new String[]{Manifest.permission.CALL_PHONE}, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent call = shadowOf(player).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The number in the name becomes the tel: Uri.
        assertEquals("tel:555", call.getDataString());
    }

    @Test
    public void completionScreenReplaysFromTheStart() throws Exception {
        record("555");
        CallPlayerActivity player = play(home(1), 0);
        // The completion screen comes only while hasNoInternet() is true.
        ConnectivityManager cm = (ConnectivityManager) player.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network makes hasNoInternet() true.
        shadowOf(cm).setActiveNetworkInfo(null);
        player.findViewById(R.id.play).performClick();
        // Eleven seconds passes the ten-second duration, so ShadowMediaPlayer completes playback.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertFalse(player.mediaPlayer.isPlaying());
        CallPlayerComplete done = AppStartTest.next(player, CallPlayerComplete.class);
        done.findViewById(R.id.playedreplay).performClick();
        assertTrue(done.isFinishing());
        // The result is delivered by hand. Replay must restart playback from position 0.
        shadowOf(player).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), null);
        assertTrue(player.mediaPlayer.isPlaying());
        assertEquals(0, player.mediaPlayer.getCurrentPosition());
    }
}
