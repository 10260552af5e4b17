/*
 * Robolectric tests of the home screen's settings tab and how its choices reach CallRecordService
 * and the recordings page. settingsPage settles the recordings tab before switching to tab 1, and
 * press runs the main looper after a dialog click, so the click's effect can be checked right
 * away. The tests cover turning call recording off and restricting recording to chosen contacts,
 * through a fake contacts provider and a stored preference. They also check that the selected
 * count in ContactListAdapter stays within bounds. Finally, they check that recordings older than
 * a set number of days are deleted after a prompt on the recordings page.
 */
package app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;

import com.drasator.acr.R;
import com.drasator.autocallrecorder.AppStartTest;
import com.drasator.autocallrecorder.activities.HomePageActivity;
import com.drasator.autocallrecorder.activities.ShowFragmentActivity;
import com.drasator.autocallrecorder.receiver.OutgoingReceiver;
import com.drasator.autocallrecorder.services.CallRecordService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import app.calls.ui.ContactListAdapter;
import app.model.ContactEntry;
import app.util.FileUtils;
import app.util.Prefs;

/**
 * The settings page as the home screen's second tab shows it, and what its settings change.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Before
    public void grantPermissions() {
        new AppStartTest().grantPermissions();
    }

    /** Opens the home screen's settings tab, once the recordings tab has loaded, and returns its view. */
    public static View settingsPage(HomePageActivity home) throws Exception {
        // The recordings tab is settled first, and only then is tab 1 selected and the activity
        // shown.
        RecordingsTest.settle((RecordingListFragment) home.fragmentAdapter.getItem(0));
        home.viewPager.setCurrentItem(1);
        AppStartTest.show(home);
        // Returns tab 1's fragment view, on which the settings widgets are found.
        return home.fragmentAdapter.getItem(1).getView();
    }

    /** Presses a dialog button; its click arrives through the main looper. */
    public static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void recordCallsTurnedOffOnTheSettingsPageLeavesACallUnrecorded() throws Exception {
        View page = settingsPage(AppStartTest.firstRun());
        CompoundButton recordCalls = page.findViewById(R.id.sw_record_calls);
        // Recording is on by default after a first run.
        assertTrue(recordCalls.isChecked());
        recordCalls.performClick();

        CallRecordService service = Robolectric.setupService(CallRecordService.class);
        // The call is started on the service directly. With recording off, recordCalls stays false
        // and no output file is made.
        service.startRecordingForCall("5551234567", OutgoingReceiver.OUTGOING_TYPE);
        assertFalse(service.recordCalls);
        assertNull(service.outputFile);
    }

    /** The phone's contacts: Ann and Bob, a number each. */
    public static class Contacts extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Always returns the same two rows, whatever the uri or selection asks for.
            MatrixCursor cursor = new MatrixCursor(new String[]{Phone.DISPLAY_NAME, Phone.NUMBER});
            cursor.addRow(new Object[]{"Ann", "+1 555 123 4567"});
            cursor.addRow(new Object[]{"Bob", "555 000 1111"});
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void contactsChosenToRecordAreTheOnlyOnesTheServiceRecords() throws Exception {
        HomePageActivity home = AppStartTest.firstRun();
        View page = settingsPage(home);
        // Installed after the page opens but before the chooser reads contacts.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        page.findViewById(R.id.rb_record_selected).performClick();
        page.findViewById(R.id.btn_choose_selected).performClick();
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        ListView contacts = (ListView) shadowOf(chooser).getView();
        assertEquals(2, contacts.getCount());
        // Checks the first row, which is the first contact.
        contacts.performItemClick(null, 0, 0);
        assertEquals("1 selected", shadowOf(chooser).getTitle().toString());
        press(chooser, AlertDialog.BUTTON_POSITIVE);

        // The choice is stored as name;number, one per line, with the number kept as the contact
        // wrote it.
        assertEquals("Ann;+1 555 123 4567\n", Prefs.getString(home, "PREF_LIST_SELECTED"));
        CallRecordService service = Robolectric.setupService(CallRecordService.class);
        // The stored +1 555 123 4567 matches 5551234567 written without spaces or prefix.
        assertTrue(service.isNumberInList(home, "5551234567", "PREF_LIST_SELECTED"));
        service.startRecordingForCall("555 000 1111", OutgoingReceiver.OUTGOING_TYPE);
        assertTrue(service.recordCalls);
        // The second contact's number isn't in the list, so recordCalls stays true but no output
        // file is made for this call.
        assertNull(service.outputFile);

        // Opened again, the stored contact is checked and counted.
        page.findViewById(R.id.btn_choose_selected).performClick();
        assertEquals("1 selected", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // The same number written another way is the same contact, in a hash set too.
        ContactEntry same = new ContactEntry();
        same.phoneNumber = "5551234567";
        // HashSet.contains needs matching hashCode as well as equals, so both ways of writing the
        // number must hash alike.
        assertTrue(new HashSet<>(Prefs.getContactList(home, "PREF_LIST_SELECTED")).contains(same));
    }

    @Test
    public void selectedCountStaysWithinTheContacts() {
        ContactListAdapter adapter = new ContactListAdapter(RuntimeEnvironment.getApplication());
        adapter.setContacts(new ArrayList<>(Arrays.asList(new ContactEntry(), new ContactEntry())));
        // Checking row 0 three times still leaves the count at 2, no more than the two contacts,
        // and unchecking three times leaves it at 0.
        for (int i = 0; i < 3; i++) {
            adapter.setItemChecked(0, true);
        }
        assertEquals(2, adapter.getSelectedCount());
        for (int i = 0; i < 3; i++) {
            adapter.setItemChecked(0, false);
        }
        assertEquals(0, adapter.getSelectedCount());
    }

    @Test
    public void recordingsOlderThanTheDaysSetArePromptedAndDeletedOnOk() throws Exception {
        HomePageActivity home = AppStartTest.firstRun();
        EditText days = settingsPage(home).findViewById(R.id.et_delete_old_days);
        // The days field starts empty.
        assertEquals("", days.getText().toString());
        days.setText("3");
        File folder = FileUtils.getRecordingsFolder(home);
        folder.mkdirs();
        long now = System.currentTimeMillis();
        // This name embeds now minus 365 × 86 400 000 ms, a year back, while the other embeds now.
        // With 3 days set, only this file is old.
        File old = new File(folder, "recording-acme-1-TP1" + (now - 365 * 86400000L) + "TP2TP3555TP4TP5TP60TP7.amr");
        File recent = new File(folder, "recording-acme-1-TP1" + now + "TP2TP3556TP4TP5TP60TP7.amr");
        assertTrue(old.createNewFile() && recent.createNewFile());

        // Back on the recordings tab, a reload finds the old file and raises the prompt.
        home.viewPager.setCurrentItem(0);
        RecordingListFragment list = (RecordingListFragment) home.fragmentAdapter.getItem(0);
        list.refreshButton.performClick();
        // The prompt comes from background work, so the test polls until a dialog exists.
        AppStartTest.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(home.getString(R.string.delete_old_Recording), shadowOf(prompt).getMessage().toString());
        // Its Settings button opens the settings page on a screen of its own.
        press(prompt, AlertDialog.BUTTON_NEGATIVE);
        ShowFragmentActivity settings = AppStartTest.next(home, ShowFragmentActivity.class);
        // The settings screen shows the 3 typed earlier, so the value was kept.
        assertEquals("3", ((EditText) settings.findViewById(R.id.et_delete_old_days)).getText().toString());

        // The next load asks again; OK deletes the old recording only.
        list.refreshButton.performClick();
        // Waits for a new prompt rather than the one already seen.
        AppStartTest.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != prompt);
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        // Deletion happens off the test thread, so the test polls until the file is gone.
        AppStartTest.waitUntil(() -> !old.exists());
        assertTrue(recent.exists());
        RecordingsTest.settle(list);
        // Only the recent file is counted after the reload.
        assertEquals(1, list.recordingCount);
    }
}
