/*
 * Lets the user write or edit a short note for a recording file, then returns it to the caller as
 * an activity result. The file path arrives as an intent extra, and without it the screen closes
 * at once. A background TitleLoadTask takes a phone number from the file name and sets it as the
 * title. While the field is still empty, that task also fills it with a note taken from the file
 * name, and it then swaps the title for a contact name when one is found. Saving builds a new path
 * from the old path and the note text, and leaving with unsaved edits asks first.
 */
package com.drasator.autocallrecorder.activities;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import app.base.ui.BaseActivity;
import app.util.FileUtils;

import com.drasator.acr.R;

import sdk.core.AdsManager;

import java.io.File;
import java.lang.ref.WeakReference;

public class AddNoteActivity extends BaseActivity {
    private Toolbar toolbar;
    private EditText noteEditText;
    private TextView noteCountView;
    /**
     * filePath is the recording path and is replaced by the note-bearing path on save. noteText
     * starts as the note passed in and is the baseline for deciding whether anything changed.
     */
    private String filePath, noteText;
    private TextView saveButton;
    /**
     * These are set from whether the intent extras are present, not from their values.
     */
    private boolean fromNotification = false, fromCallDorado = false;

    @Override
    public void onBackPressed() {
        // There is no unsaved change when there was no initial note and the field is empty, or
        // when the field equals the initial note. With a null noteText and an empty field, equals
        // fails, so the first clause covers that case. Any other state prompts to save.
        if ((TextUtils.isEmpty(noteText) && noteEditText.length() == 0) || noteEditText.getText().toString().equals(noteText)) {
            if (fromNotification) {
                finish();
            } else if (fromNotification && !fromCallDorado) {
                FileUtils.startMainActivity(this);
            } else {
                super.onBackPressed();
                finish();
            }
        } else {
            showSaveConfirmDialog(this);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_note);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancel(1);

        filePath = getIntent().getStringExtra("PARAM_FILE_PATH");
        // With no file to attach a note to, it returns early, so no views or listeners are set up.
        if (TextUtils.isEmpty(filePath)) {
            finish();
            return;
        }

        noteText = getIntent().getStringExtra("value");

        noteEditText = (EditText) findViewById(R.id.et_note);
        noteCountView = (TextView) findViewById(R.id.tv_note_count);
        saveButton = (TextView) findViewById(R.id.save);

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                trySaveNote();
            }
        });

        // The task runs on the shared thread pool and holds the activity only through a weak
        // reference, so a closed screen is not kept alive by it.
        new TitleLoadTask(new WeakReference<AddNoteActivity>(this)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, filePath);

        fromNotification = getIntent().hasExtra("PARAM_FROM_NOTI");
        fromCallDorado = getIntent().hasExtra("PARAM_FROM_CALL_DORADO");

        noteEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The counter counts down from 100, so typing 30 characters shows 70.
                int charsLeft = 100 - noteEditText.length();
                noteCountView.setText(String.valueOf(charsLeft));
            }
        });

        // The text is set after the watcher is attached, so the counter reflects the prefilled
        // note. The cursor is then moved to the end.
        if (!TextUtils.isEmpty(noteText)) {
            noteEditText.setText(noteText);
            noteEditText.setSelection(noteEditText.length());
        }
        addAdBanner();
        showFullAd();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AdsManager.getInstance().release();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.menu_save:
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    /**
     * A note that is blank after trimming, such as three spaces, marks the field with an error and
     * returns false. Otherwise the error is cleared and the note is saved.
     */
    private boolean trySaveNote() {
        hideKeyboardFromFocus();
        if (noteEditText.getText().toString().trim().length() == 0) {
            noteEditText.setError(getResources().getString(R.string.error_note));
            return false;
        } else {
            noteEditText.setError(null);
        }
        saveResultAndFinish();
        return true;
    }

    private void saveResultAndFinish() {
        // An unchanged note closes the screen without setting any result.
        if (noteEditText.getText().toString().equals(noteText)) {
            finish();
            return;
        }
        noteText = noteEditText.getText().toString();
        // The new path is derived from the old path and the note. Both are returned under the same
        // extra keys that launched this screen.
        filePath = FileUtils.buildNotePath(filePath, noteText);
        Intent resultIntent = new Intent();
        resultIntent.putExtra("PARAM_FILE_PATH", filePath);
        resultIntent.putExtra("value", noteText);
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    /**
     * Its result becomes the final title: the contact name if one is found, otherwise the phone
     * number, or an empty string if the activity is gone.
     */
    private static class TitleLoadTask extends AsyncTask<String, String, String> {
        private final WeakReference<AddNoteActivity> activityRef;

        TitleLoadTask(WeakReference<AddNoteActivity> activityRef) {
            this.activityRef = activityRef;
        }

        @Override
        protected String doInBackground(String... params) {
            String filePath = params[0];
            File file = new File(filePath);
            String fileName = file.getName();
            String phoneNum = FileUtils.getNumberFromFileName(fileName);
            AddNoteActivity activity = activityRef.get();
            if (activity != null) {
                // The note from the file name is published only while the field is empty, so
                // passed-in or typed text is kept. onProgressUpdate checks the field again on the
                // UI thread.
                if (activity.noteEditText.length() == 0) {
                    publishProgress(phoneNum, FileUtils.getNoteFromFileName(fileName));
                } else {
                    publishProgress(phoneNum);
                }
                String displayName = FileUtils.getContactName(activity, phoneNum);
                if (!TextUtils.isEmpty(displayName)) {
                    return displayName;
                } else {
                    return phoneNum;
                }
            }
            return "";
        }

        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
            AddNoteActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            activity.setTitle(values[0]);
            // values[1] is present only when the note was published. An empty note, or a field
            // filled meanwhile, is left as it is.
            if (values.length > 1 && !TextUtils.isEmpty(values[1]) && activity.noteEditText.length() == 0) {
                activity.noteEditText.setText(values[1]);
                activity.noteEditText.setSelection(activity.noteEditText.length());
            }
        }

        @Override
        protected void onPostExecute(String title) {
            super.onPostExecute(title);
            AddNoteActivity activity = activityRef.get();
            if (activity != null) {
                activity.setTitle(title);
            }
        }
    }

    private void addAdBanner() {
        LinearLayout adContainer = findViewById(R.id.adsbanner);
        View adview = createAdViewBottom();
        adContainer.addView(adview);
    }

    /**
     * Yes saves through the same routine as the save button but without its blank check. No
     * discards the edits and closes.
     */
    private void showSaveConfirmDialog(Context mContext) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setMessage("Do you want to save?");
        builder.setPositiveButton("Yes",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        saveResultAndFinish();
                    }
                });
        builder.setNegativeButton("No",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        finish();
                    }
                });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }
}
