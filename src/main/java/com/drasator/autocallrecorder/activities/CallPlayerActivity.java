/*
 * Plays one call recording and lets the user step through the shared recording list, share, delete
 * or annotate it, or call the number back. onCreate builds currentRecord in one of two ways: from
 * a file path in a notification intent, or from RecordManager's list at the passed position.
 * bindViews then wires the views, and preparePlayer creates an AudioPlayerController for the file.
 * onPrepared fills in the call details, installs the play, seek and navigation listeners, and
 * starts a Handler loop that copies the playback position into the seek bar and time label. A
 * background BitmapLoadTask swaps in the contact photo when one exists, and static helpers give
 * the listener objects and the task access to the activity's fields.
 */
package com.drasator.autocallrecorder.activities;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.amulyakhare.textdrawable.TextDrawable;
import com.amulyakhare.textdrawable.util.ColorGenerator;

import com.drasator.acr.R;

import app.base.ui.BaseActivity;
import app.settings.RecordingListFragment;
import app.model.Recording;
import app.util.AudioPlayerController;
import app.util.ContactPhotos;
import app.util.FileUtils;
import app.util.RecordManager;

import sdk.util.AdHelper;
import sdk.core.AdsManager;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Implements the MediaPlayer callbacks itself and passes itself to each AudioPlayerController it
 * creates, so onPrepared, onError and onCompletion work on the fields below.
 */
public class CallPlayerActivity
        extends BaseActivity
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnInfoListener, MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener {
    /**
     * Request code for AddNoteActivity. It shares the value 100 with REQ_CALL_PHONE_PERMISSION
     * without clashing, because activity results and permission results arrive in separate
     * callbacks.
     */
    private static final int REQUEST_EDIT_NOTE = 100;
    /**
     * Request code for CallPlayerComplete, which onCompletion starts; a RESULT_OK return restarts
     * playback.
     */
    private static final int REQ_CODE_PLAYERPAGE = 200;
    private static final int REQ_CALL_PHONE_PERMISSION = 100;

    public final String[] permissions = new String[]{"android.permission.CALL_PHONE"};

    /**
     * The recording on screen. It is null when the list position is out of range, and bindViews
     * then closes the player.
     */
    public Recording currentRecord;

    /**
     * Position of currentRecord in recordings. It is -1 when the intent has no "pos" extra, and it
     * stays at 0 on the notification path.
     */
    public int listIndex;// position

    /**
     * The shared list from RecordManager. It is set only on the list path, so it stays null when
     * the player is opened from a notification.
     */
    public List<Recording> recordings;

    public Toolbar toolbar;

    /**
     * Replaced on every preparePlayer call and released in onDestroy.
     */
    public AudioPlayerController mediaPlayer = null;

    public ImageView nextButton;
    public ImageView prevButton;

    public ImageButton playButton;

    public SeekBar seekBar;

    public TextView appNameText;
    public TextView totalDurationText;
    public TextView currentDurationText;
    public TextView dateTimeText;
    public TextView noteText;
    public TextView pageIdText;

    public ImageView deleteButton;
    public ImageView shareButton;

    public RelativeLayout playPauseLayout;

    public TextView recordingDurationText;
    public ImageView callTypeIcon;
    public ImageView editButton;

    public ImageView appIcon;
    public ImageView defaultIcon;
    /**
     * Created in onPrepared; progressRunnable uses it to repost itself.
     */
    public Handler handler;
    /**
     * True when the intent carries PARAM_FROM_NOTI. It hides navigation and changes how
     * currentRecord is built.
     */
    public boolean fromNotification = false;
    public String filePath;
    public LinearLayout adsBannerLayout;
    public Button removeAdsButton;

    /**
     * Picks a color from a string key, so a given name and number map to the same avatar color
     * each time.
     */
    public final ColorGenerator colorGenerator = ColorGenerator.MATERIAL;
    /**
     * Round letter-avatar builder, created lazily and only on the notification path.
     */
    public TextDrawable.IBuilder avatarFactory;

    /**
     * Does nothing without a current recording; otherwise it hands the recording's file to
     * FileUtils.shareFile.
     */
    public final void shareRecord() {
        if (currentRecord == null) {
            return;
        }
        FileUtils.shareFile(this, currentRecord.file);
    }

    /**
     * Asks for confirmation before deleteRecord. The back key cancels the dialog, but a touch
     * outside it does not.
     */
    public void confirmDelete() {
        android.app.AlertDialog alertDialog;
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(CallPlayerActivity.this);
        alertDialogBuilder.setMessage("" + getResources().getString(R.string.delete_item));
        alertDialogBuilder.setCancelable(true);
        // Dismisses the dialog before deleteRecord, which may close the activity through
        // closePlayer.
        alertDialogBuilder.setPositiveButton(getResources().getString(R.string.yes), (dialog, which) -> {
            if (dialog != null) {
                dialog.dismiss();
            }
            deleteRecord();
        });
        alertDialogBuilder.setNegativeButton(getResources().getString(R.string.no), (dialog, which) -> {
            if (dialog != null) {
                dialog.dismiss();
            }
        });
        alertDialog = alertDialogBuilder.create();
        try {
            alertDialog.setCanceledOnTouchOutside(false);
            // The dialog is skipped when the activity is finishing, and any exception from show is
            // caught.
            if (!isFinishing()) {
                alertDialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs only when hasNoInternet() returns true. When AdHelper reports ads disabled, the side
     * banner container is hidden and no ad views are added.
     */
    public final void setupBannerAds() {
        if (!hasNoInternet()) {
            return;
        }
        adsBannerLayout = findViewById(R.id.adsbanner);
        LinearLayout adsbannertop = findViewById(R.id.iv_bannerads);

        if (!AdHelper.isAdEnabled(this)) {
            adsBannerLayout.setVisibility(View.GONE);
            return;
        }

        // Set ad view to layout
        if (adsBannerLayout != null) {
            // The top container is emptied before its ad view is added; the side container is not
            // emptied.
            adsBannerLayout.addView(createAdViewSide());

            if (adsbannertop != null) {
                adsbannertop.removeAllViews();
            }
            adsbannertop.addView(createAdViewTop());
        }
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // requestCode indicates returning from AddNoteActivity intent
        if (requestCode == REQUEST_EDIT_NOTE) {
            // if data from AddNoteActivity intent was other than cancelling out
            if (resultCode == RESULT_OK) {
                // Flags the recording list to reload, since the note editor can change the file.
                RecordingListFragment.needsRefresh = true;
                // The editor returns the file's path, which replaces currentRecord.file, and the
                // new note text under "value".
                String filepath = data.getStringExtra("PARAM_FILE_PATH");
                currentRecord.file = new File(filepath);
                currentRecord.note = data.getStringExtra("value");
                // The edit icon shows only when a note exists; an empty note shows a prompt
                // instead of text.
                if (TextUtils.isEmpty(currentRecord.note)) {
                    editButton.setVisibility(View.GONE);
                } else {
                    editButton.setVisibility(View.VISIBLE);
                }
                if (noteText != null) {
                    noteText.setText(TextUtils.isEmpty(currentRecord.note) ? "Click to Add Note" : currentRecord.note);
                }
            }
        } else if (requestCode == REQ_CODE_PLAYERPAGE && resultCode == RESULT_OK) {
            setPlayingState(false);
        }
    }

    @Override
    public void onBackPressed() {
        // closePlayer routes through here, so every exit through it ends in finish.
        super.onBackPressed();
        finish();

    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Rewinds to the start and pauses, marking the button selected (paused), so the next play
        // starts over. The completion screen and the ad run only when hasNoInternet() returns
        // true.
        if (this.mediaPlayer != null) {
            this.mediaPlayer.seekTo(0);
            this.mediaPlayer.pause();
        }
        playButton.setSelected(true);

        if (!hasNoInternet()) {
            return;
        }
        startActivityForResult(new Intent(this, CallPlayerComplete.class), REQ_CODE_PLAYERPAGE);
        AdsManager.getInstance().show(this, true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps the screen on while the player is showing.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_player);
        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getResources().getString(R.string.app_name));
        toolbar.setTitleTextColor(android.graphics.Color.WHITE);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        removeAdsButton = findViewById(R.id.remvoeadsplay);
        removeAdsButton.setVisibility(View.INVISIBLE);

        NotificationManager notificationManager = (NotificationManager)
                this.getSystemService(Context.NOTIFICATION_SERVICE);

        // Cancels the notification with id 1 when the player opens.
        notificationManager.cancel(1);
        Intent intent = getIntent();
        fromNotification = intent.hasExtra("PARAM_FROM_NOTI");

        // opened from a notification: build the recording object from the file path
        if (fromNotification) {
            if (avatarFactory == null) {
                avatarFactory = TextDrawable.builder().round();
            }

            // data parsed through intent
            filePath = intent.getStringExtra("PARAM_FILE_PATH");
            if (TextUtils.isEmpty(filePath)) {
                // something went wrong
                closePlayer();
                return;
            }
            // the file name carries the recording's details
            currentRecord = new Recording();
            currentRecord.file = new File(filePath);
            String filename = currentRecord.file.getName();
            // now let's create the date out of filename
            Date date = FileUtils.parseDateFromFileName(filename);
            // get the number the recording refers to
            currentRecord.number = FileUtils.getNumberFromFileName(filename);
            currentRecord.outgoing = FileUtils.isMatchingOutgoingNumber(filename);
            currentRecord.date = date;
            currentRecord.contactName = FileUtils.getContactName(this, currentRecord.number);
            currentRecord.dateText = FileUtils.formatDate(FileUtils.parseDateFromFileName(filename));
            // The duration string, which onPrepared shows in recordingDurationText.
            currentRecord.durationText = FileUtils.getDurationString(currentRecord.file);
            currentRecord.dateText = FileUtils.formatDate(currentRecord.date);
            currentRecord.timeText = FileUtils.formatTime(currentRecord.date);

            // letter avatar from the contact name, or a blank one for unknown numbers
            currentRecord.avatar = TextUtils.isEmpty(currentRecord.contactName)? avatarFactory.build(" ", colorGenerator.getColor(currentRecord.number)): avatarFactory.build(String.valueOf(currentRecord.contactName.charAt(0)),colorGenerator.getColor(currentRecord.contactName + currentRecord.number));

        } else {
            // List path: takes the shared list held by RecordManager rather than parsing a file
            // name.
            recordings = RecordManager.getInstance().getRecordings();
            if (recordings == null) {
                // opfff, no recordings found
                showToast(getResources().getString(R.string.not_found_msg));
                finish();
                return;
            }
            // for list navigation
            listIndex = intent.getIntExtra("pos", -1);
            // An out-of-range position leaves currentRecord null; bindViews then shows an error
            // and closes the player.
            if (listIndex >= 0 && listIndex < recordings.size()) {
                currentRecord = recordings.get(listIndex);
            }
        }

        // Both paths reach bindViews, which creates the player.
        bindViews();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        // Releases the player and clears the field. progressRunnable checks for null, so it stops
        // reposting.
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Logs the codes, shows a toast and closes the player. Returning true marks the error as
        // handled, so MediaPlayer does not go on to call onCompletion.
        Log.e("CallRecorder", "CallPlayer onError with what " + what + " extra " + extra);
        Toast.makeText(CallPlayerActivity.this, getResources().getString(R.string.no_media), Toast.LENGTH_LONG).show();
        closePlayer();
        return true;
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        // Returning false leaves info events unhandled.
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Toolbar items run the same actions as the on-screen buttons; home closes the player the
        // way back does.
        switch (menuItem.getItemId()) {
            case R.id.menu_delete:
                confirmDelete();
                return true;
            case R.id.menu_share:
                shareRecord();
                return true;
            case android.R.id.home:
                closePlayer();
                return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pauses and shows the paused state whenever the activity leaves the foreground.
        // Exceptions from pause are swallowed.
        try {
            if (mediaPlayer != null) {
                playButton.setSelected(true);
                mediaPlayer.pause();
            }
        } catch (Exception e) {


        }
        // onPlayerPause, which is empty here, runs only when hasNoInternet() returns true.
        if (!hasNoInternet()) {
            return;
        }
        onPlayerPause();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // start and pause right away so playback waits for the user
        mediaPlayer.start();
        try {
            if (mediaPlayer != null) {
                playButton.setSelected(true);
                mediaPlayer.pause();
            }
        } catch (Exception e) {
        }
        // Shows the contact name when one is known, otherwise the raw number.
        final boolean valid_contact = !TextUtils.isEmpty(currentRecord.contactName);
        String name = valid_contact ? currentRecord.contactName : currentRecord.number;
        appNameText.setText(name);
        dateTimeText.setText(currentRecord.dateText + "," + currentRecord.timeText);
        callTypeIcon.setImageResource(currentRecord.outgoing ? R.drawable.ic_communication_call_received_white : R.drawable.ic_communication_call_made_white);
        recordingDurationText.setText(currentRecord.durationText + " (" + currentRecord.timeText + ") ");
        // The note is read again from the current file path each time a player is prepared, so it
        // matches the file now in currentRecord.
        currentRecord.note = FileUtils.getNoteFromFileName(currentRecord.file.getAbsolutePath());
        if (TextUtils.isEmpty(currentRecord.note)) {
            editButton.setVisibility(View.GONE);
        } else {
            editButton.setVisibility(View.VISIBLE);
        }
        noteText.setText(new SpannableString(TextUtils.isEmpty(currentRecord.note) ? "Add Note" : currentRecord.note));
        // Tapping the name calls the number back, going through the permission check in
        // callRecordedNumber.
        appNameText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callRecordedNumber();
            }
        });
        // Both the note text and the edit icon open AddNoteActivity; its result comes back in
        // onActivityResult.
        noteText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchNoteEditor(CallPlayerActivity.this);

            }
        });
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchNoteEditor(CallPlayerActivity.this);
            }
        });

        // Duration and position are in milliseconds. Minutes are whole minutes and seconds are the
        // remainder: 125000 ms gives 2 and 125 - 120 = 5, shown as 02:05. Minutes are not capped
        // at 59, so 3725000 ms shows 62:05.
        duration = mediaPlayer.getDuration();
        currentPosition = mediaPlayer.getCurrentPosition();
        String totalDuration = String.format(Locale.getDefault(), "%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(duration), TimeUnit.MILLISECONDS.toSeconds(duration) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(duration)));
        totalDurationText.setText(totalDuration);
        String currentDuration = String.format(Locale.getDefault(), "%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(currentPosition), TimeUnit.MILLISECONDS.toSeconds(currentPosition) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(currentPosition)));
        currentDurationText.setText(currentDuration);

        // The seek bar also counts in milliseconds, so a progress value is used directly as a seek
        // position.
        seekBar.setMax(duration);
        seekBar.setProgress(currentPosition);
        // The first progress update runs after 200 ms; progressRunnable then reposts itself every
        // 100 ms.
        handler = new Handler();
        handler.postDelayed(progressRunnable, 200);


        // Passes isPlaying() as "stopped", so a playing recording pauses and a paused one starts.
        playPauseLayout.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                setPlayingFor(CallPlayerActivity.this, getMediaPlayer(CallPlayerActivity.this).isPlaying());
            }
        });

        // A selected button marks the paused state. A selected button therefore passes false and
        // starts playback, and an unselected one passes true and pauses.
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                setPlayingFor(CallPlayerActivity.this , !view.isSelected());
            }
        });
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags seek the player. setProgress calls from progressRunnable arrive
                // with fromUser false, so they do not feed back into the player.
                if (fromUser) {
                    getMediaPlayer(CallPlayerActivity.this).seekTo(progress);
                }
            }

            @Override public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Moves forward and skips recordings whose getViewType() is 1. The loop stops
                // at the last index even if that one is also 1. For example, states [0,1,1,0] from
                // index 0 land on 3.
                if (getListIndex(CallPlayerActivity.this) < getRecordings(CallPlayerActivity.this).size() - 1) {
                    setListIndex(CallPlayerActivity.this , getListIndex(CallPlayerActivity.this) + 1);
                    while (getListIndex(CallPlayerActivity.this) < getRecordings(CallPlayerActivity.this).size() - 1 && ((Recording) getRecordings(CallPlayerActivity.this).get(getListIndex(CallPlayerActivity.this))).getViewType() == 1) {
                        setListIndex(CallPlayerActivity.this , getListIndex(CallPlayerActivity.this) + 1);
                    }
                    // Updates the nav buttons for the new index. The player is prepared again only
                    // when the landing recording has view type 0; landing on a type 1 at the end
                    // changes currentRecord without a new player.
                    updateNavigation(CallPlayerActivity.this, getListIndex(CallPlayerActivity.this));
                    setCurrentRecord(CallPlayerActivity.this, (Recording) getRecordings(CallPlayerActivity.this).get(getListIndex(CallPlayerActivity.this)));
                    System.out.println("onLoadDeafultImage2222---"+ getListIndex(CallPlayerActivity.this) + "  " + getRecordings(CallPlayerActivity.this).size());
                    if (getCurrentRecord(CallPlayerActivity.this).getViewType() == 0) {
                        refreshPlayer(CallPlayerActivity.this);
                    }
                    return;
                }
                // Reached only when already at the last index: the button is hidden instead of
                // moving.
                getNextButton(CallPlayerActivity.this).setVisibility(View.GONE);
            }
        });

        prevButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Mirror of next. It moves back, skips view type 1, and stops at index 0 even if
                // that one is type 1, so states [0,1,1,0] from index 3 land on 0. At index 0 the
                // button is hidden.
                if (getListIndex(CallPlayerActivity.this) > 0) {
                    setListIndex(CallPlayerActivity.this , getListIndex(CallPlayerActivity.this) - 1);
                    while (getListIndex(CallPlayerActivity.this) > 0 && ((Recording) getRecordings(CallPlayerActivity.this).get(getListIndex(CallPlayerActivity.this))).getViewType() == 1) {
                        setListIndex(CallPlayerActivity.this , getListIndex(CallPlayerActivity.this) - 1);
                    }
                    updateNavigation(CallPlayerActivity.this, getListIndex(CallPlayerActivity.this));
                    setCurrentRecord(CallPlayerActivity.this, (Recording) getRecordings(CallPlayerActivity.this).get(getListIndex(CallPlayerActivity.this)));
                    if (getCurrentRecord(CallPlayerActivity.this).getViewType() == 0) {
                        refreshPlayer(CallPlayerActivity.this);
                    }
                    return;
                }
                getPrevButton(CallPlayerActivity.this).setVisibility(View.GONE);
            }
        });
        // Ads and the contact photo load after the listeners are in place; the photo task looks up
        // currentRecord.number on the thread pool.
        setupBannerAds();
        new BitmapLoadTask(new WeakReference(this)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, currentRecord.number);
    }

    /**
     * Last position read from the player, in milliseconds.
     */
    public int currentPosition = 0;
    /**
     * Total length in milliseconds, set in onPrepared.
     */
    public int duration = 0;
    /**
     * Copies the player's position into the label and seek bar, then reposts itself after 100 ms
     * while a player exists. The loop ends once mediaPlayer is null, or when an exception skips
     * the repost.
     */
    public Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                if (getMediaPlayer(CallPlayerActivity.this) != null) {
                    setCurrentPosition(CallPlayerActivity.this, getMediaPlayer(CallPlayerActivity.this).getCurrentPosition());
                    String currentDuration = String.format(Locale.getDefault(), "%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(getCurrentPosition(CallPlayerActivity.this)), TimeUnit.MILLISECONDS.toSeconds(getCurrentPosition(CallPlayerActivity.this)) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(getCurrentPosition(CallPlayerActivity.this))));
                    getCurrentDurationText(CallPlayerActivity.this).setText(currentDuration);
                    getSeekBar(CallPlayerActivity.this).setProgress(getCurrentPosition(CallPlayerActivity.this));
                    getHandler(CallPlayerActivity.this).postDelayed(this, 100);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,int[] grantResults) {
        // Retries the call only when the CALL_PHONE request was granted; a denial does nothing.
        if (requestCode == REQ_CALL_PHONE_PERMISSION && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            callRecordedNumber();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!hasNoInternet()) {
            return;
        }
        onPlayerResume();
    }

    public final void callRecordedNumber() {
        if (currentRecord == null) {
            return;
        }
        // request permission on sdk 23 and up
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // If any entry is missing, the whole array is requested and the method returns; the
            // call then resumes from onRequestPermissionsResult.
            for (String permission : permissions) {
                if (checkPermission(permission, android.os.Process.myPid(), android.os.Process.myUid()) != PackageManager.PERMISSION_GRANTED) {
                    // permission not granted yet, let's request it
                    requestPermissions(permissions, REQ_CALL_PHONE_PERMISSION);
                    return;
                }
            }
        }
        // ACTION_CALL places the call directly instead of opening the dialer, which is why the
        // CALL_PHONE permission is checked.
        Intent intent = new Intent(Intent.ACTION_CALL);
        String dial_number = currentRecord.number;
        System.out.println("dial number ding ding " + dial_number);
        intent.setData(Uri.parse("tel:" + dial_number));
        startActivity(intent);
    }

    /**
     * Sends the file path and the current note to AddNoteActivity; the edited values come back
     * under the same keys in onActivityResult.
     */
    public final void openNoteEditor() {
        Intent intent = new Intent(this, AddNoteActivity.class);
        intent.putExtra("PARAM_FILE_PATH", currentRecord.file.toString());
        intent.putExtra("value", currentRecord.note);
        startActivityForResult(intent, REQUEST_EDIT_NOTE);

    }

    /**
     * Only a successful file delete changes anything: the caller gets RESULT_OK with type "delete"
     * and the list position, the recording is removed from RecordManager, and the player closes.
     * On failure a toast is shown and the player stays open.
     */
    public final void deleteRecord() {
        if (currentRecord == null) {
            return;
        }
        if (currentRecord.file.delete()) {
            FileUtils.normalizeFileName(currentRecord.file);
            Toast.makeText(this, getResources().getString(R.string.deleted), Toast.LENGTH_SHORT).show();
            Intent data = new Intent();
            data.putExtra("type", "delete");
            data.putExtra("pos", listIndex);
            setResult(RESULT_OK, data);

            RecordManager.getInstance().removeRecording(currentRecord);
            closePlayer();
        } else {
            Toast.makeText(this, getResources().getString(R.string.unable_deleted), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Releases the player, ignoring errors from release, then leaves through onBackPressed, which
     * finishes the activity.
     */
    public final void closePlayer() {
        try {
            if (mediaPlayer != null)
                mediaPlayer.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
        onBackPressed();
    }



    /**
     * Looks up the views and wires share and delete before checking currentRecord. A null record
     * then shows an error and exits; otherwise the player is prepared.
     */
    public final void bindViews() {
        nextButton = findViewById(R.id.vcv_img_next);
        prevButton = findViewById(R.id.vcv_img_prev);
        // On the notification path listIndex stays 0, so the first branch runs and the unset
        // recordings list is never read. Both buttons are then hidden just below.
        updateNavButtons(listIndex);
        if (fromNotification) {
            prevButton.setVisibility(View.GONE);
            nextButton.setVisibility(View.GONE);
        }
        appNameText = findViewById(R.id.appname);
        dateTimeText = findViewById(R.id.datatime);
        noteText = findViewById(R.id.tv_note);

        currentDurationText = findViewById(R.id.currentDuration);
        totalDurationText = findViewById(R.id.totalDuration);

        appIcon = findViewById(R.id.appicon);
        defaultIcon = findViewById(R.id.appicondefault);

        seekBar = findViewById(R.id.mediaSeekBar);

        playButton = findViewById(R.id.play);
        playButton.setImageDrawable(getResources().getDrawable(R.drawable.bg_audio_play));
        playPauseLayout  = findViewById(R.id.playpause);

        recordingDurationText = findViewById(R.id.recording_duration);
        callTypeIcon = findViewById(R.id.iv_call_type);
        deleteButton = findViewById(R.id.player_delete);
        shareButton = findViewById(R.id.player_share);
        pageIdText = findViewById(R.id.iv_page_id);


        editButton = findViewById(R.id.iv_edit);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareRecordFor(CallPlayerActivity.this);
            }
        });
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDelete();
            }
        });

        if (currentRecord == null) {
            Toast.makeText(CallPlayerActivity.this, getResources().getString(R.string.error_in_file), Toast.LENGTH_LONG).show();
            closePlayer();
            return;
        }
        preparePlayer();


        // The remove-ads button, made invisible in onCreate, loads an ad when tapped.
        removeAdsButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                loadAd();
            }
        });
    }

    /**
     * Fallback when no contact photo is found. The letter avatar goes into appIcon, and the timer
     * image in defaultIcon shows only for recordings with no contact name.
     */
    public final void loadContactImage() {
        if (!TextUtils.isEmpty(currentRecord.contactName)) {
            defaultIcon.setVisibility(View.GONE);
        }else {
            defaultIcon.setVisibility(View.VISIBLE);

        }
        defaultIcon.setImageResource(R.drawable.ic_image_timer_auto_large);
        appIcon.setImageDrawable(currentRecord.avatar);
        appIcon.setVisibility(View.VISIBLE);
    }



    /**
     * Releases any existing controller before building one for currentRecord's file, so moving
     * with next or prev keeps a single player. An IOException shows a toast and closes the player,
     * leaving mediaPlayer null so the pause below is skipped.
     */
    public final void preparePlayer() {
        pageIdText.setText(currentRecord.dateText);
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        try {
            // The activity is passed in as the target for the MediaPlayer callbacks it implements.
            mediaPlayer = new AudioPlayerController(CallPlayerActivity.this,currentRecord.file.toString(), this);
        } catch (IOException io) {
            Log.e("CallRecorder", "Test player4444", io.fillInStackTrace());
            Toast.makeText(CallPlayerActivity.this, getResources().getString(R.string.no_media), Toast.LENGTH_LONG).show();
            closePlayer();
        }

        // When opened from a notification, a controller that is already playing is paused, so
        // nothing plays until the user taps play.
        if (fromNotification && mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
    }



    /**
     * Loads the contact photo off the main thread. It holds the activity through a WeakReference,
     * so a closed activity can be collected and the task then does nothing.
     */
    public static class BitmapLoadTask extends AsyncTask<String, Void, Bitmap> {

        public final WeakReference<CallPlayerActivity> activityRef;

        public BitmapLoadTask(WeakReference<CallPlayerActivity> activity) {
            this.activityRef = activity;
        }

        @Override
        public Bitmap doInBackground(String... params) {
            CallPlayerActivity activity = activityRef.get();
            // params[0] is the phone number; the result is null when the activity is gone.
            return activity == null ? null : ContactPhotos.getContactPhoto(activity, params[0]);
        }

        @Override
        public void onPostExecute(Bitmap result) {
            // If a photo is found, it replaces the icon. If not, the letter avatar from
            // loadContactImage is shown. Nothing is shown once the player is gone.
            CallPlayerActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            if (result != null) {
                setContactBitmap(activity, result);
            } else {
                refreshContactImage(activity);
            }
        }
    }

    /**
     * Hooks with no behavior here; onResume and onPause call them only when hasNoInternet()
     * returns true.
     */
    public void onPlayerResume() {
    }

    public void onPlayerPause() {
    }


    /**
     * Hides prev at index 0 and next at the last index, and shows both otherwise. With a single
     * recording, index 0 matches first, so next stays visible until a tap finds no later index and
     * hides it.
     */
    public final void updateNavButtons(int index) {
        if (index == 0) {
            prevButton.setVisibility(View.GONE);
            nextButton.setVisibility(View.VISIBLE);
        } else if (index == recordings.size() - 1) {
            nextButton.setVisibility(View.GONE);
            prevButton.setVisibility(View.VISIBLE);
        } else {
            nextButton.setVisibility(View.VISIBLE);
            prevButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A found photo goes into defaultIcon, and the letter avatar in appIcon is hidden.
     */
    public final void setContactImage(Bitmap bitmap) {
        defaultIcon.setImageBitmap(bitmap);
        appIcon.setVisibility(View.GONE);
    }



    /**
     * stopped true pauses and marks the button selected; false starts playback and clears the
     * selection. The play button's click handler reads this selected state back.
     */
    public final void setPlayingState(boolean stopped) {
        if (mediaPlayer == null) {
            return;
        }
        if (stopped) {
            playButton.setSelected(true);
            mediaPlayer.pause();
        } else {
            playButton.setSelected(false);
            mediaPlayer.start();
        }
    }


    /**
     * The static helpers below give the anonymous listeners and BitmapLoadTask access to the
     * activity's fields and methods; each setter returns the value it stores.
     */
    public static void shareRecordFor(CallPlayerActivity callPlayerActivity) {
        callPlayerActivity.shareRecord();
    }

    public static void launchNoteEditor(CallPlayerActivity callPlayerActivity) {
        callPlayerActivity.openNoteEditor();
    }

    public static ImageView getPrevButton(CallPlayerActivity callPlayerActivity) {
        return callPlayerActivity.prevButton;
    }

    public static int getCurrentPosition(CallPlayerActivity callPlayerActivity) {
        return callPlayerActivity.currentPosition;
    }

    public static int setCurrentPosition(CallPlayerActivity callPlayerActivity, int position) {
        callPlayerActivity.currentPosition = position;
        return position;
    }

    public static TextView getCurrentDurationText(CallPlayerActivity callPlayerActivity) {
        return callPlayerActivity.currentDurationText;
    }

    public static SeekBar getSeekBar(CallPlayerActivity callPlayerActivity) {
        return callPlayerActivity.seekBar;
    }

    public static Handler getHandler(CallPlayerActivity callPlayerActivity) {
        return callPlayerActivity.handler;
    }

    public static void refreshContactImage(CallPlayerActivity callPlayerActivity) {
        callPlayerActivity.loadContactImage();
    }

    public static AudioPlayerController getMediaPlayer(CallPlayerActivity callPlayerActivity) {
        return callPlayerActivity.mediaPlayer;
    }

    public static int getListIndex(CallPlayerActivity callPlayerActivity) {
        return callPlayerActivity.listIndex;
    }

    public static List getRecordings(CallPlayerActivity callPlayerActivity) {
        return callPlayerActivity.recordings;
    }


    public static Recording getCurrentRecord(CallPlayerActivity callPlayerActivity) {
        return callPlayerActivity.currentRecord;
    }

    public static void refreshPlayer(CallPlayerActivity callPlayerActivity) {
        callPlayerActivity.preparePlayer();
    }
    public static int setListIndex(CallPlayerActivity callPlayerActivity, int index) {
        callPlayerActivity.listIndex = index;
        return index;
    }

    public static ImageView getNextButton(CallPlayerActivity callPlayerActivity) {
        return callPlayerActivity.nextButton;
    }
    public static void updateNavigation(CallPlayerActivity callPlayerActivity, int index) {
        callPlayerActivity.updateNavButtons(index);
    }

    public static void setContactBitmap(CallPlayerActivity callPlayerActivity, Bitmap bitmap) {
        callPlayerActivity.setContactImage(bitmap);
    }
    public static Recording setCurrentRecord(CallPlayerActivity callPlayerActivity, Recording record) {
        callPlayerActivity.currentRecord = record;
        return record;
    }

    public static void setPlayingFor(CallPlayerActivity callPlayerActivity, boolean stopped) {
        callPlayerActivity.setPlayingState(stopped);
    }
}
