/*
 * Checks the helpers that keep a recording's date, number, call type, note and star inside its
 * file name. Also checks the recordings page that sorts and searches rows built from those names.
 * Each test starts from the state RecordingsTest.prepare sets up and makes real files with record.
 * It wraps them through recording, then either reads the name slots back or feeds the rows to
 * LoadRecordingsTask.doInBackground on the test thread. Ad rows from createAdItem are mixed in to
 * show that filters, search and taps pass them by.
 */
package app.util;

import static app.settings.RecordingsTest.IN;
import static app.settings.RecordingsTest.OUT;
import static app.settings.RecordingsTest.record;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.drasator.acr.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.enums.CallFilter;
import app.model.Recording;
import app.settings.RecordingListFragment;
import app.settings.RecordingsTest;

/**
 * The rules the recordings page rests on: the slots of a recording's file name and their renames,
 * the sort filters, the search words and the list's row kinds.
 */
@RunWith(RobolectricTestRunner.class)
public class FileUtilsTest {

    @Before
    public void prepare() {
        // Reuses RecordingsTest's setup before every test, so the files made here land where the
        // recordings page tests expect them.
        new RecordingsTest().prepare();
    }

    /**
     * Only file is set; detailsLoaded keeps Java's default false, so the code under test must take
     * number, note and call type from the name itself.
     */
    static Recording recording(File file) {
        Recording recording = new Recording();
        recording.file = file;
        return recording;
    }

    @Test
    public void fileNameSlotsHoldDateNumberCallTypeNoteAndStar() {
        // The time stamp is taken between two clock reads, so the date parsed back must fall
        // inside that window rather than equal a fixed value.
        long before = System.currentTimeMillis();
        String name = FileUtils.buildFileName("5551234", IN);
        Date date = FileUtils.parseDateFromFileName(name);
        assertTrue(date.getTime() >= before && date.getTime() <= System.currentTimeMillis());
        assertEquals("5551234", FileUtils.getNumberFromFileName(name));
        assertTrue(FileUtils.isMatchingOutgoingNumber(name)); // true for the incoming type
        // Built with OUT, the same number gives false, so the method goes by the call type slot
        // and not by the number.
        assertFalse(FileUtils.isMatchingOutgoingNumber(FileUtils.buildFileName("5551234", OUT)));
        assertEquals("", FileUtils.getNoteFromFileName(name));
        assertFalse(FileUtils.isStarredFileName(name));
        // The star is the digit between TP6 and TP7: a fresh name holds 0 there, and turning it
        // into 1 is enough for the name to read as starred.
        assertTrue(FileUtils.isStarredFileName(name.replace("TP60TP7", "TP61TP7")));
        // A name without the markers holds none of them.
        assertNull(FileUtils.parseDateFromFileName("call.amr"));
        // Markers alone are not enough: here the date markers enclose text, and the parse gives
        // null instead of throwing.
        assertNull(FileUtils.parseDateFromFileName("TP1soonTP2"));
        assertNull(FileUtils.getNumberFromFileName("call.amr"));
        assertFalse(FileUtils.isMatchingOutgoingNumber("call.amr"));
        // Null, not empty: a name with no note markers has no note, while a fresh name with empty
        // markers gives the empty string checked above.
        assertNull(FileUtils.getNoteFromFileName("call.amr"));
        assertFalse(FileUtils.isStarredFileName("call.amr"));
    }

    @Test
    public void renamesRewriteOneSlotAndKeepTheOthers() throws Exception {
        File file = record("5551234", IN);
        // The note goes between TP5 and TP6, so the whole expected name is the old one with the
        // note inserted there, and nothing is left at the old path.
        File noted = FileUtils.renameWithNote(file, "lawyer");
        assertEquals(file.getName().replace("TP5TP6", "TP5lawyerTP6"), noted.getName());
        assertTrue(noted.exists() && !file.exists());
        Recording rec = recording(noted);
        // renameRecording looks for the current number in the name, so the Recording must carry
        // it; the case below shows a number that does not match.
        rec.number = "5551234";
        FileUtils.setStarred(rec, true);
        List<Recording> told = new ArrayList<>();
        // Each successful rename hands the updated Recording to the callback once; told collects
        // them so the calls can be counted later.
        FileUtils.renameRecording(rec, "5550000", told::add);
        String name = rec.file.getName();
        assertTrue(rec.file.exists());
        assertEquals(asList(rec), told);
        assertEquals("5550000", FileUtils.getNumberFromFileName(name));
        assertEquals("lawyer", FileUtils.getNoteFromFileName(name));
        // After the number changes, the note, the star and the incoming call type all remain in
        // the new name.
        assertTrue(FileUtils.isStarredFileName(name) && FileUtils.isMatchingOutgoingNumber(name));
        // The date slot is untouched, so the old and new names parse to the same Date.
        assertEquals(FileUtils.parseDateFromFileName(file.getName()), FileUtils.parseDateFromFileName(name));
        // A number the name doesn't hold: the number slot is rebuilt.
        rec.number = "x-y";
        FileUtils.renameRecording(rec, "5551111", told::add);
        // Even with a stale rec.number, the new number ends up in the number slot.
        assertEquals("5551111", FileUtils.getNumberFromFileName(rec.file.getName()));
        // A number that also stands in the time stamp: only the number slot changes.
        Recording clash = recording(new File(file.getParent(), "recording-acme-1-TP11773121000000TP2TP3121TP4TP5TP60TP7.amr"));
        assertTrue(clash.file.createNewFile());
        clash.number = "121";
        // A null listener is accepted; the expected name shows 121 replaced only between TP3 and
        // TP4, while the same digits inside the TP1 slot stay as they were.
        FileUtils.renameRecording(clash, "5557777", null);
        assertEquals("recording-acme-1-TP11773121000000TP2TP35557777TP4TP5TP60TP7.amr", clash.file.getName());
        // An empty note empties the note slot; a name without TP6 gets one.
        assertEquals("", FileUtils.getNoteFromFileName(FileUtils.normalizeFileName(rec.file).getName()));
        File bare = new File(file.getParent(), "callTP5.amr");
        assertTrue(bare.createNewFile());
        // callTP5.amr has TP5 but no TP6, and the note is written after TP5 with a closing TP6
        // added before the extension.
        assertEquals("callTP5noteTP6.amr", FileUtils.renameWithNote(bare, "note").getName());
        // A missing file is not renamed, and nobody is told.
        File gone = new File(file.getParent(), "gone" + name);
        // For a file that does not exist, the very same File object comes back, which assertSame
        // checks by identity.
        assertSame(gone, FileUtils.renameWithNote(gone, "x"));
        rec.file = gone;
        FileUtils.renameRecording(rec, "1", told::add);
        // Still two entries, from the two earlier renames, so the failed rename did not call the
        // listener, and rec.number keeps the last number set by a successful rename.
        assertEquals(2, told.size());
        assertEquals("5551111", rec.number);
        // Where renaming can't, a move copies into a new folder and deletes the source.
        File moved = new File(file.getParent(), "moved/" + clash.file.getName());
        // The moved folder does not exist yet; after the move the copy is there and the source is
        // gone.
        FileUtils.moveFile(clash.file, moved);
        assertTrue(moved.exists() && !clash.file.exists());
    }

    /**
     * Calls the load task's background body directly on the test thread with the given filter and
     * returns the rows it keeps, without starting the task.
     */
    static List<Recording> sorted(RecordingListFragment page, CallFilter filter) {
        return new RecordingListFragment.LoadRecordingsTask(page).doInBackground(filter);
    }

    @Test
    public void sortFiltersSkipAdRowsAndTrustALoadedRowsCallType() throws Exception {
        RecordingListFragment page = RecordingsTest.start();
        File starred = record("5551234", IN);
        // The starred row is made by renaming the recorded file with its star digit set to 1, so
        // the name is the only place the star is stored.
        Recording in = recording(new File(starred.getPath().replace("TP60TP7", "TP61TP7")));
        assertTrue(starred.renameTo(in.file));
        Recording out = recording(record("5559999", OUT)), ad = FileUtils.createAdItem(Recording.class);
        page.recordings.clear();
        page.recordings.addAll(asList(in, ad, out));
        // Only in carries a star and only in is incoming, so both filters keep it alone and drop
        // the ad row.
        assertEquals(asList(in), sorted(page, CallFilter.ONLY_FAVORITE_CALL));
        assertEquals(asList(in), sorted(page, CallFilter.ONLY_RECEIVED_CALL));
        assertEquals(asList(out), sorted(page, CallFilter.ONLY_DIALED_CALL));
        // OLDEST_CALL drops the ad row and reorders the rest, while RECENT_CALL keeps the list, ad
        // row included, exactly as loaded.
        assertEquals(asList(out, in), sorted(page, CallFilter.OLDEST_CALL));
        assertEquals(asList(in, ad, out), sorted(page, CallFilter.RECENT_CALL)); // as loaded
        out.detailsLoaded = true; // its call type is not read again
        out.outgoing = true;
        // With detailsLoaded true the filter goes by the outgoing field instead of the name, and a
        // row with outgoing set to true is dropped by ONLY_DIALED_CALL, leaving nothing.
        assertEquals(asList(), sorted(page, CallFilter.ONLY_DIALED_CALL));
        // The empty result's toast is only seen once the main looper has run its queued work.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("No call recordings found", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void searchMatchesAnyWordOfNameNumberOrNoteAndSkipsAdRows() throws Exception {
        RecordingListFragment page = RecordingsTest.start();
        Recording ann = recording(record("5551234", IN));
        ann.contactName = "Ann Lee"; // details loaded
        ann.number = "5551234";
        ann.detailsLoaded = true;
        // bob's note exists only in his file name, written there by renameWithNote before he is
        // wrapped.
        Recording bob = recording(FileUtils.renameWithNote(record("7770000", OUT), "Lawyer"));
        page.recordings.clear();
        page.recordings.addAll(asList(ann, FileUtils.createAdItem(Recording.class), bob));
        // bob's details are read from his file name first.
        assertEquals(asList(bob), new RecordingListFragment.LoadRecordingsTask(page, "LAWYER").doInBackground(CallFilter.RECENT_CALL));
        // Each word matches on its own: lee is found in ann's contact name and 777 in bob's
        // number, so a row needs only one word to be kept, and the ad row between them is dropped.
        assertEquals(asList(ann, bob), new RecordingListFragment.LoadRecordingsTask(page, "lee 777").doInBackground(CallFilter.RECENT_CALL));
        page.searchRecordings(" zzz "); // trimmed: a blank word would match every row
        // The adapter is read only after RecordingsTest.settle, so the search's results have been
        // applied.
        RecordingsTest.settle(page);
        assertEquals(0, page.adapter.getCount());
    }

    @Test
    public void adRowsHaveTheirOwnKindAndViewAndIgnoreTaps() throws Exception {
        RecordingListFragment page = RecordingsTest.start();
        Recording rec = recording(record("5551234", IN));
        List<Recording> rows = new ArrayList<>();
        // A single recording gives a target holding just that row, with no ad added.
        FileUtils.fillWithAds(asList(rec), rows, Recording.class);
        assertEquals(asList(rec), rows); // a short list gets no ad row
        // rows is reused and its old content does not remain; the one entry left is the ad row.
        FileUtils.fillWithAds(new ArrayList<>(), rows, Recording.class);
        assertEquals(1, rows.size()); // an empty one gets one
        // Putting rec in front gives the adapter one recording row followed by one ad row.
        rows.add(0, rec);
        page.adapter.setRecords(rows);
        RecordingsTest.settle(page);
        // View type 0 is a recording row and 1 an ad row, which lets the list keep recycled views
        // of the two kinds apart.
        assertEquals(0, page.adapter.getItemViewType(0));
        assertEquals(1, page.adapter.getItemViewType(1));
        ListView list = page.recordingList;
        View ad = list.getChildAt(1);
        // Passing the ad row's own view back as convertView returns that same view, and its banner
        // holder must still have one child, so rebinding does not stack banners.
        assertSame(ad, page.adapter.getView(1, ad, list)); // recycled, it still holds one banner
        assertEquals(1, ((ViewGroup) ad.findViewById(R.id.adsbanner)).getChildCount());
        // A tap on the ad row starts no activity, and a long press returns false and leaves
        // selection mode off.
        list.performItemClick(ad, 1, 1);
        assertNull(shadowOf(page.getActivity()).getNextStartedActivity());
        assertFalse(list.getOnItemLongClickListener().onItemLongClick(list, ad, 1, 1));
        assertFalse(page.selectionMode);
    }
}
