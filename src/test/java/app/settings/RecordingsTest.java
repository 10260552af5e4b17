/*
 * Robolectric tests that drive the home screen's recordings page through its UI and check what it
 * lists. Before each test, prepare grants permissions, points the recording path at this test's
 * external storage and installs a fake contacts provider. record makes empty files named by
 * FileUtils the way the service names them, 2 ms apart, so newest-first order is well defined.
 * start or loaded builds the home activity, and settle runs the main looper and AsyncTask's pool
 * until the page stops loading. numbers then reads the list back as phone numbers. The UI helpers
 * act and then settle before returning, and the static helpers are reused by other tests.
 */
package app.settings;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.amulyakhare.textdrawable.TextDrawable;

import com.drasator.acr.R;
import com.drasator.autocallrecorder.AppStartTest;
import com.drasator.autocallrecorder.activities.HomePageActivity;
import com.drasator.autocallrecorder.receiver.OutgoingReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import app.calls.ui.CallRecordAdapter.ItemHolder;
import app.model.Recording;
import app.util.FileUtils;
import app.util.Prefs;

/**
 * What the recordings page does, on the home screen's own RecordingListFragment, with recordings
 * made as files named the way the recording service names them.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordingsTest {
    /**
     * The type strings come from the receiver, so test file names carry the same markers the app
     * writes.
     */
    public static final String IN = OutgoingReceiver.INCOMING_TYPE, OUT = OutgoingReceiver.OUTGOING_TYPE;
    /**
     * Each test assigns this page, and the instance helpers below read it, so they only work after
     * that assignment.
     */
    RecordingListFragment page;

    /** The phone's contacts: Ann Lee at 5551234, with a photo; any row asked for by id is hers. */
    public static class Contacts extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String where, String[] args, String order) {
            // The cursor's columns follow whatever projection the caller asks for.
            MatrixCursor cursor = new MatrixCursor(projection);
            String last = uri.getLastPathSegment();
            // A last segment shorter than 7 characters is taken as a row id and always matches,
            // while a number matches only if it equals 5551234. For example, phones/7 returns the
            // row, but phones/1234567 has 7 characters, differs from 5551234 and returns nothing.
            if (last.length() < 7 || last.equals("5551234")) {
                List<String> columns = asList("display_name", "photo_id", "data15", "data1");
                Object[] values = {"Ann Lee", 9, new byte[]{1}, "5551234"};
                Object[] row = new Object[projection.length];
                // Each requested column is looked up by name in the four known columns, so the
                // projection may only ask for those.
                for (int i = 0; i < row.length; i++) row[i] = values[columns.indexOf(projection[i])];
                cursor.addRow(row);
            }
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String where, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
    }

    @Before
    public void prepare() {
        new AppStartTest().grantPermissions();
        // This test's own storage (FileUtils.RECORDING_DIR keeps the first test's).
        Prefs.putString(RuntimeEnvironment.getApplication(), "PREF_RECORDING_PATH", Environment.getExternalStorageDirectory().getPath());
        // Registered under the contacts authority, so the app's contact lookups and pick results
        // resolve against this fixture.
        Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
    }

    /** A finished call's file, in the recordings folder, named as CallRecordService names it. */
    public static File record(String number, String type) throws Exception {
        File file = FileUtils.createRecordingFile(RuntimeEnvironment.getApplication(), number, type, MediaRecorder.OutputFormat.MPEG_4);
        // The file must not already exist, so a name clash fails the test instead of silently
        // reusing a file.
        assertTrue(file.createNewFile());
        Thread.sleep(2); // the next one is newer
        return file;
    }

    /** Runs background work and what it posts until the page is loaded and all is quiet. */
    public static void settle(RecordingListFragment page) throws Exception {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // Stops after three quiet rounds in a row, or gives up after 2000 rounds, which is at
        // least 10 s of real sleep, without failing.
        for (int i = 0, quiet = 0; i < 2000 && quiet < 3; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            // A round counts as quiet only when the page isn't loading and the pool has no running
            // or queued task. Any busy round resets the count to 0, so a brief gap between one
            // task ending and the work it posts is not taken as done.
            quiet = !page.loading && pool.getActiveCount() == 0 && pool.getQueue().isEmpty() ? quiet + 1 : 0;
            // Idling the looper only advances the main thread, so the real sleep gives pool
            // threads time to run.
            Thread.sleep(5);
        }
    }

    /** The home screen of a later start, with its recordings page loaded. */
    public static RecordingListFragment start() throws Exception {
        // Set before the activity is built, because setup() runs its creation and reads
        // preferences then.
        Prefs.putBoolean(RuntimeEnvironment.getApplication(), "PREF_GRANT_PERMISSION", true);
        return loaded(Robolectric.buildActivity(HomePageActivity.class).setup().get());
    }

    static RecordingListFragment loaded(HomePageActivity home) throws Exception {
        // Tab 0 of the pager's adapter is the recordings page.
        RecordingListFragment page = (RecordingListFragment) home.fragmentAdapter.getItem(0);
        settle(page);
        return page;
    }

    /** The numbers of the listed recordings, top to bottom. */
    public static List<String> numbers(RecordingListFragment page) {
        List<String> numbers = new ArrayList<>();
        // Numbers are parsed back out of the file names, so order and filtering are checked
        // through the names alone.
        for (Recording r : page.adapter.getRecords()) numbers.add(FileUtils.getNumberFromFileName(r.file.getName()));
        return numbers;
    }

    HomePageActivity home() {
        return (HomePageActivity) page.getActivity();
    }

    ItemHolder row(int position) {
        // getChildAt counts visible children, so a position matches the adapter position only
        // while the list is scrolled to the top.
        return (ItemHolder) page.recordingList.getChildAt(position).getTag();
    }

    AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    List<String> sort(int button) throws Exception {
        // The floating button opens the sort dialog, and checking a radio button applies the
        // choice and closes the dialog, as asserted below.
        page.fab.performClick();
        AlertDialog dialog = dialog();
        ((RadioGroup) dialog.findViewById(R.id.rg_gender)).check(button);
        settle(page);
        assertFalse(dialog.isShowing());
        return numbers(page);
    }

    @Test
    public void listShowsEachCallOrTheEmptyStateAndMovesExampleFilesOnce() throws Exception {
        File storage = Environment.getExternalStorageDirectory();
        // An example file placed in Music before the first run, which the first run then moves
        // into the hidden example folder.
        File example = new File(storage, "Music/recording-example-1.amr");
        assertTrue(example.getParentFile().mkdirs() && example.createNewFile());
        page = loaded(AppStartTest.firstRun());
        assertTrue(new File(storage, ".Example Recordings/recording-example-1.amr").exists());
        // With only the example moved and no call files, the page shows its empty state.
        assertEquals(View.VISIBLE, page.noDataLayout.getVisibility());
        assertEquals("Total: 0 Recordings", page.recordingCountText.getText().toString());

        // renameWithNote returns the renamed file, and the duration metadata has to be keyed on
        // that new path.
        File ann = FileUtils.renameWithNote(record("5551234", IN), "lawyer");
        // 65000 ms is 1 min 5 s, which the row shows as 00:01:05.
        ShadowMediaMetadataRetriever.addMetadata(ann.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "65000");
        record("5559999", OUT);
        assertTrue(example.createNewFile()); // the move was one-time: this one stays
        page.refreshButton.performClick();
        settle(page);
        assertTrue(example.exists());
        List<String> texts = new ArrayList<>();
        AppStartTest.collectTexts(home().getWindow().getDecorView(), texts);
        assertTrue(texts.containsAll(asList("Recordings (2)", "Total: 2 Recordings", "5559999", "Ann Lee", "lawyer")));
        assertEquals(View.GONE, page.noDataLayout.getVisibility());
        // Newest first puts the outgoing 5559999 call in row 0 and the contact's older call in row
        // 1.
        ItemHolder unknown = row(0), known = row(1);
        assertTrue(known.durationView.getText().toString().startsWith("00:01:05 ("));
        assertTrue(known.appIconDefault.getDrawable() instanceof BitmapDrawable); // the contact photo
        assertTrue(unknown.appIcon.getDrawable() instanceof TextDrawable); // the letter avatar
        // The two rows, one incoming and one outgoing, differ in highlight colour and call-type
        // icon.
        assertNotEquals(((ColorDrawable) unknown.rowHighlighter.getBackground()).getColor(), ((ColorDrawable) known.rowHighlighter.getBackground()).getColor());
        assertNotEquals(shadowOf(unknown.callTypeIcon.getDrawable()).getCreatedFromResId(), shadowOf(known.callTypeIcon.getDrawable()).getCreatedFromResId());
        // A reload hands the photo's row to a number without one: its letter avatar shows.
        record("5558888", OUT);
        page.refreshButton.performClick();
        settle(page);
        // The new 5558888 file pushes 5559999 down to row 1, and the list reuses the holder that
        // showed the photo. Its appIcon therefore has to be made visible again.
        assertSame(known, row(1));
        assertEquals(View.VISIBLE, known.appIcon.getVisibility());
    }

    @Test
    public void sortDialogFiltersAndOrdersTheList() throws Exception {
        File starred = record("5551234", IN);
        // Renamed the same way starring renames a file (see the starring test), so this call
        // counts as a favourite.
        assertTrue(starred.renameTo(new File(starred.getPath().replace("TP60TP7", "TP61TP7"))));
        record("5559999", OUT);
        record("5550000", IN);
        page = start();
        // The default order is newest first, the reverse of the order the files were created.
        assertEquals(asList("5550000", "5559999", "5551234"), numbers(page));
        assertEquals(asList("5551234"), sort(R.id.buttonFavCalls));
        assertEquals(asList("5550000", "5551234"), sort(R.id.buttonIncomingCalls));
        assertEquals(asList("5559999"), sort(R.id.buttonOutgoingCalls));
        // Oldest first reverses the list, and Recent then restores all three from the filtered
        // view.
        assertEquals(asList("5551234", "5559999", "5550000"), sort(R.id.buttonOldestCalls));
        assertEquals(asList("5550000", "5559999", "5551234"), sort(R.id.buttonRecentCalls));
    }

    List<String> search(String text) throws Exception {
        // The query is set without being submitted, so the page has to react to the text change
        // itself.
        home().searchView.setQuery(text, false);
        settle(page);
        return numbers(page);
    }

    void refreshFromMenu() throws Exception {
        ((Toolbar) home().findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_Refresh, 0);
        settle(page);
    }

    @Test
    public void toolbarSearchFindsNameNumberOrNoteAndRefreshReloads() throws Exception {
        record("5551234", IN);
        FileUtils.renameWithNote(record("7770000", OUT), "lawyer");
        record("5559999", OUT);
        page = start();
        home().searchMenuItem.expandActionView();
        // Only 5551234 resolves to the fixture contact, so a name search in capitals still finds
        // it and nothing else.
        assertEquals(asList("5551234"), search("ANN"));
        assertEquals(asList("7770000"), search("law"));
        assertEquals(asList("7770000"), search("55")); // under 3 characters: no search
        // 555 matches both 555 numbers, newest first, and leaves out 7770000.
        assertEquals(asList("5559999", "5551234"), search("555"));
        record("5552222", OUT);
        refreshFromMenu(); // with a search open, the search runs again
        assertEquals(asList("5559999", "5551234"), numbers(page));
        // An empty query shows the loaded list, which still lacks the new file, giving 3. The
        // refresh that follows picks the new file up, giving 4.
        assertEquals(3, search("").size());
        refreshFromMenu();
        assertEquals(4, numbers(page).size());
        search("ann");
        // Collapsing the search leaves the full list of 4, with no filter left behind.
        home().searchMenuItem.collapseActionView();
        settle(page);
        assertEquals(4, numbers(page).size());
        record("5553333", OUT);
        // What the swipe layout calls when a pull ends.
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(page.swipeRefresh, "mListener")).onRefresh();
        settle(page);
        assertEquals(5, numbers(page).size());
    }

    @Test
    public void starFromARowRenamesTheFileAndFavouritesFollow() throws Exception {
        File file = record("5551234", IN);
        record("5559999", OUT);
        page = start();
        // Row 1 is the older 5551234 file, and starring it renames that file.
        row(1).favButton.performClick();
        assertEquals("Added to favourites", ShadowToast.getTextOfLatestToast());
        assertTrue(new File(file.getPath().replace("TP60TP7", "TP61TP7")).exists());
        assertEquals(asList("5551234"), sort(R.id.buttonFavCalls));
        // With the favourites filter on, the starred call is row 0, and unstarring renames it back
        // to its first path.
        row(0).favButton.performClick();
        assertEquals("Removed from favourites", ShadowToast.getTextOfLatestToast());
        assertTrue(file.exists());
        sort(R.id.buttonRecentCalls);
        assertEquals(asList(), sort(R.id.buttonFavCalls));
    }

    void ok() throws Exception {
        // Presses OK on the latest dialog, then waits for any reload it starts.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(page);
    }

    EditText editNumber() {
        // The edit icon must be showing on row 0 before its number area is tapped.
        assertEquals(View.VISIBLE, row(0).numberLayout.findViewById(R.id.iv_edit).getVisibility());
        row(0).numberLayout.performClick();
        return dialog().findViewById(R.id.etNumber);
    }

    @Test
    public void editNumberFromARowRenamesTheFileAndReloads() throws Exception {
        File file = record("5559999", OUT);
        page = start();
        EditText input = editNumber();
        assertEquals("5559999", input.getText().toString());
        ok(); // unchanged
        editNumber().setText(" ");
        ok(); // empty
        // Neither the unchanged number nor the blank one renamed the file.
        assertTrue(file.exists());
        editNumber().setText("5550001");
        ok();
        // A new number renames the file and reloads the list.
        assertEquals(asList("5550001"), numbers(page));

        input = editNumber();
        // The pick button starts a contact-pick activity, and its result is fed back below as if a
        // contact had been chosen.
        dialog().findViewById(R.id.iv_pick_number).performClick();
        Intent pick = shadowOf(home()).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The segment 7 is under 7 characters, so the fixture returns its row, and that row's
        // number fills the field.
        shadowOf(home()).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.android.contacts/data/phones/7")));
        assertEquals("5551234", input.getText().toString());
        // A contact removed meanwhile fills in nothing.
        dialog().findViewById(R.id.iv_pick_number).performClick();
        // The segment 1234567 has 7 characters and isn't 5551234, so the fixture returns no row.
        shadowOf(home()).receiveResult(shadowOf(home()).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.android.contacts/data/phones/1234567")));
        assertEquals("5551234", input.getText().toString());
        ok();
        assertEquals(asList("5551234"), numbers(page));
        // The file name now carries the picked number in place of the old one.
        assertTrue(new File(file.getPath().replace("5559999", "5551234")).exists());
    }

    void longPress(int position) {
        ListView list = page.recordingList;
        // Calls the long-click listener directly, which returns true when it takes the press.
        assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(position), position, position));
    }

    @Test
    public void longPressSelectsRowsToShareOrDelete() throws Exception {
        File oldest = record("5551234", IN);
        File middle = record("5559999", OUT);
        File newest = record("5550000", IN);
        page = start();
        longPress(0);
        // A long press starts selection mode with that one row.
        assertEquals("1 Selected", page.actionMode.getTitle());
        // Select-all takes every row, which is 3 here.
        page.actionCallback.selectAllBox.performClick();
        assertEquals("3 Selected", page.actionMode.getTitle());
        page.actionMode.getMenu().performIdentifierAction(R.id.action_share, 0);
        settle(page);
        // Sharing ends the action mode.
        assertNull(page.actionMode);
        Intent chooser = shadowOf(home()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        // All three files go as streams in one multiple-send intent, wrapped in a chooser.
        assertEquals(3, send.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());

        longPress(0);
        // In selection mode a plain click adds row 1, so the two newest rows are selected.
        page.recordingList.performItemClick(page.recordingList.getChildAt(1), 1, 1);
        assertEquals("2 Selected", page.actionMode.getTitle());
        page.actionMode.getMenu().performIdentifierAction(R.id.action_delete, 0);
        ok();
        assertFalse(newest.exists() || middle.exists());
        // The unselected oldest file is kept and is now the only one listed.
        assertTrue(oldest.exists());
        assertEquals(asList("5551234"), numbers(page));
    }
}
