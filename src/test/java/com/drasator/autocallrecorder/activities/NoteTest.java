/*
 * Tests the note screen the player opens: it is opened with the recording's path, and saving
 * renames the file and hands the new path back. Blank notes and back presses are covered too.
 * Files and the home screen come from PlayerTest's helpers. opened waits until the screen has read
 * the number from its path, since that title appears only after setup returns.
 */
package com.drasator.autocallrecorder.activities;

import static com.drasator.autocallrecorder.activities.PlayerTest.answer;
import static com.drasator.autocallrecorder.activities.PlayerTest.record;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.drasator.acr.R;
import com.drasator.autocallrecorder.AppStartTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

import app.util.FileUtils;

/** The note, kept in the recording's file name. */
@RunWith(RobolectricTestRunner.class)
public class NoteTest {

    @Before
    public void clean() {
        // Reuses PlayerTest's cleanup before each test.
        new PlayerTest().clean();
    }

    /** The note screen for file, as the player opens it, once it has read the file name. */
    public static AddNoteActivity noteFor(File file) throws Exception {
        // The screen reads its file from this path extra.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AddNoteActivity.class)
                .putExtra("PARAM_FILE_PATH", file.getPath());
        return opened(Robolectric.buildActivity(AddNoteActivity.class, intent).setup().get());
    }

    public static AddNoteActivity opened(AddNoteActivity note) throws Exception {
        // The expected title is the number held in the path's file name; waitUntil runs the looper
        // until the screen shows it.
        String number = FileUtils.getNumberFromFileName(note.getIntent().getStringExtra("PARAM_FILE_PATH"));
        AppStartTest.waitUntil(() -> number.equals(note.getTitle().toString()));
        return note;
    }

    @Test
    public void noteFromThePlayerIsSavedIntoTheFileNameAndShown() throws Exception {
        File file = record("555");
        CallPlayerActivity player = PlayerTest.play(PlayerTest.home(1), 0);
        player.findViewById(R.id.tv_note).performClick();
        AddNoteActivity note = opened(AppStartTest.next(player, AddNoteActivity.class));
        ((EditText) note.findViewById(R.id.et_note)).setText("call back");
        // The counter shows the characters left: call back has 9 characters, and 91 remains, so
        // the limit is 100.
        assertEquals("91", PlayerTest.text(note, R.id.tv_note_count));
        note.findViewById(R.id.save).performClick();

        assertTrue(note.isFinishing());
        // The new path comes back under the same PARAM_FILE_PATH key used to open the screen.
        Intent result = shadowOf(note).getResultIntent();
        File renamed = new File(result.getStringExtra("PARAM_FILE_PATH"));
        assertFalse(file.exists());
        assertTrue(renamed.exists());
        assertEquals("call back", FileUtils.getNoteFromFileName(renamed.getName()));
        // The result is handed to the player by hand, with the note's own intent as the request;
        // the player then shows the note, the edit icon and the renamed file.
        shadowOf(player).receiveResult(note.getIntent(), Activity.RESULT_OK, result);
        assertEquals("call back", PlayerTest.text(player, R.id.tv_note));
        assertEquals(View.VISIBLE, player.findViewById(R.id.iv_edit).getVisibility());
        assertEquals(renamed, player.currentRecord.file);
    }

    @Test
    public void blankNoteIsRefusedWithItsError() throws Exception {
        File file = record("555");
        AddNoteActivity note = noteFor(file);
        EditText text = note.findViewById(R.id.et_note);
        // Whitespace alone counts as blank, so the field gets the error_note message and the file
        // keeps its name.
        text.setText("   ");
        note.findViewById(R.id.save).performClick();
        assertEquals(note.getString(R.string.error_note), text.getError().toString());
        assertFalse(note.isFinishing());
        assertTrue(file.exists());
    }

    @Test
    public void backLeavesAtOnceWhenUnchangedAndAsksFirstWithNewText() throws Exception {
        File file = record("555");
        AddNoteActivity note = noteFor(file);
        // With the text unchanged, back finishes at once and no dialog is shown.
        note.onBackPressed();
        assertTrue(note.isFinishing());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        note = noteFor(file);
        ((EditText) note.findViewById(R.id.et_note)).setText("later");
        note.onBackPressed();
        assertFalse(note.isFinishing());
        // The negative button leaves without saving; the file keeps its old name.
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(note.isFinishing());
        assertTrue(file.exists());

        note = noteFor(file);
        ((EditText) note.findViewById(R.id.et_note)).setText("later");
        note.onBackPressed();
        // The positive button saves as the save button does: result OK and the note in the
        // returned path.
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(Activity.RESULT_OK, shadowOf(note).getResultCode());
        assertFalse(file.exists());
        assertEquals("later", FileUtils.getNoteFromFileName(shadowOf(note).getResultIntent().getStringExtra("PARAM_FILE_PATH")));
    }
}
