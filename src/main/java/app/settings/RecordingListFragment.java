/*
 * Shows the device's call recordings in a list, with search, sorting, multi-select share and
 * delete, and removal of recordings past an age limit. When the views are built it walks external
 * storage once for example recordings and moves them into the recording folder, then asks
 * RecordManager for the recordings, marks the old ones and hands the list to LoadRecordingsTask,
 * which filters or sorts it before it reaches the adapter. Background work runs in static
 * AsyncTask subclasses that hold the fragment through a WeakReference and read or write its shared
 * fields recordings, pendingFiles, recordingCount and the adapter's checkedStates. A long press
 * starts a contextual action mode run by SelectionCallback. Search, the sort dialog, refresh and
 * results from the player or note screen, which come back under request code 1001, all lead to
 * another pass over recordings.
 */
package app.settings;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.text.Html;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.drasator.acr.R;
import com.drasator.autocallrecorder.activities.AddNoteActivity;
import com.drasator.autocallrecorder.activities.CallPlayerActivity;
import com.drasator.autocallrecorder.activities.ShowFragmentActivity;

import app.base.ui.BaseFragment;
import app.calls.ui.CallRecordAdapter;
import app.callback.IntCallback;
import app.callback.RecordCallback;
import app.callback.RecordListCallback;
import app.enums.CallFilter;
import app.enums.FragmentType;
import app.model.Recording;
import app.util.FileUtils;
import app.util.Prefs;
import app.util.RecordManager;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RecordingListFragment extends BaseFragment implements SearchView.OnQueryTextListener, RecordCallback, SwipeRefreshLayout.OnRefreshListener {
    /**
     * Static, so one flag serves every instance; refreshIfNeeded reads it on each resume and
     * clears it before refreshing, so one request gives one reload.
     */
    public static boolean needsRefresh = false;
    /**
     * Set when the user taps Enable in the permission dialog to go to the app's settings screen,
     * and cleared again on every resume.
     */
    public boolean permissionRequested = false;
    /**
     * Color list handed to the swipe refresh indicator in initViews.
     */
    public final int[] colorScheme = {Color.parseColor("#0068C1")};
    public TextView callText, dialButton;
    public FirebaseAnalytics analytics;
    public ImageButton refreshButton;
    public ImageView noDataImage;
    public TextView sortButton;
    public TextView recordingCountText;
    public SearchView searchView;
    public FloatingActionButton fab;
    public MenuItem searchMenuItem;
    public View noDataLayout;
    public SwipeRefreshLayout swipeRefresh;
    public ListView recordingList;
    public CallRecordAdapter adapter;
    /**
     * Full loaded list with filler rows mixed in by FileUtils.fillWithAds; LoadRecordingsTask and
     * PurgeDeletedTask both start from it. Entries whose getViewType() is not 0 are skipped by
     * every filter as non-recording rows.
     */
    public List<Recording> recordings = new ArrayList();
    /**
     * Files whose path contains "recording-example-", collected by ScanFilesTask on a background
     * thread and later moved by MoveFilesTask; scanFiles empties it before each scan so a rescan
     * does not list a file twice.
     */
    public List<File> pendingFiles;
    public ProgressDialog progressDialog;
    /**
     * Set by each load when any recording is older than the configured number of days;
     * filterRecordings shows the delete prompt while it is true.
     */
    public boolean showDeleteOldDialog = false;
    public boolean selectionMode = false;
    /**
     * True from scanFiles or showLoading until finishLoading; item clicks, long clicks and the
     * sort button are ignored or refused while it is set.
     */
    public boolean loading = false;
    /**
     * Number of recordings RecordManager delivered, counted before filler rows are added, and
     * lowered by one for each recording deleted from the player or purged as old.
     */
    public int recordingCount = 0;
    public ActionMode actionMode;
    /**
     * Number of checked recording rows; raised and lowered by toggleSelection, recounted by
     * selectAll and set to 0 by resetSelection.
     */
    public int selectedCount;
    /**
     * Callback of the running action mode, kept so toggleSelection can reach its select-all
     * checkbox.
     */
    public SelectionCallback actionCallback;
    /**
     * Receives the row count each time the adapter gets a new list, and the recording count after
     * a delete from the player; both call sites use it without a null check, so it must be
     * non-null.
     */
    public IntCallback listener;

    @SuppressLint("ValidFragment")
    public RecordingListFragment(IntCallback listener) {
        this.pendingFiles = new ArrayList();
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated with attachToRoot false because the container attaches the returned view
        // itself.
        View root = inflater.inflate(R.layout.activity_main, container, false);

        // initialize the views in the fragment
        initViews(root.findViewById(R.id.root_layout));
        return root;
    }

    /**
     * Empty hook, run as the last step of initViews after the first scan has started.
     */
    public final void onViewsReady(View rootView) {


    }

    @Override
    public void onResume() {
        super.onResume();

        // Returning from the settings screen lands here, so the flag set by the Enable button is
        // cleared on each resume.
        permissionRequested = false;

        // Lets a reload requested elsewhere through needsRefresh happen when the screen comes back
        // into view.
        refreshIfNeeded();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Puts the stored notification count back to 0 when the fragment is destroyed.
        Prefs.putInt(getContext(), "PREF_NOTICICATION_COUNT", 0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Only request code 100 is handled, and only the first grant result is checked; an empty
        // result array counts as a denial.
        if (requestCode == 100) {
            if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                // The dialog cannot be cancelled, so the user has to pick Enable, which opens this
                // app's details page in system settings, or Not Now, which closes the host
                // activity.
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
                        .setTitle("Required Permissions")
                        .setMessage("Please allow required permissions to use call recorder.\n" +
                                "Go to App->Permissions and then enable all permissions.")
                        .setPositiveButton("Enable", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                permissionRequested = true;
                                dialog.dismiss();
                                Intent intent = new Intent();
                                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                // The details screen finds the app from a "package:" URI built
                                // from the hosting activity's package name.
                                intent.setData(Uri.fromParts("package", getActivity().getPackageName(), null));
                                startActivity(intent);
                            }
                        }).setNegativeButton("Not Now", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                getActivity().finish();
                            }
                        });
                builder.setCancelable(false);
                builder.show();
            }

        }
    }

    @Override
    public void onRefresh() {
        // Debug output of the search item, printed on each refresh.
        System.out.println("RecordingListFragment.onRefresh..." + searchMenuItem);
        if (searchMenuItem != null) {
            // The current query is read back from the SearchView held as the search item's action
            // view.
            String constraint = String.valueOf(((SearchView) searchMenuItem.getActionView()).getQuery());
            System.out.println("RecordingListFragment.onRefresh1111..." + searchMenuItem + "  " + TextUtils.isEmpty(constraint) + "  " + searchMenuItem.isActionViewExpanded());
            // While the search field is expanded and holds text, a refresh reruns that search
            // instead of rescanning; with "ann" typed and the field open, onQueryTextSubmit("ann")
            // runs and scanFiles does not.
            if (!TextUtils.isEmpty(constraint) && searchMenuItem.isActionViewExpanded()) {
                onQueryTextSubmit(constraint);
                return;
            }
        }
        // Without an active search, a refresh takes the full path: the one-time storage scan or a
        // reload from RecordManager.
        scanFiles();
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Hides the keyboard before the search task starts so the result list is not covered.
        hideKeyboard();
        searchRecordings(query);
        return true;
    }

    /**
     * Finishing the mode makes the platform call SelectionCallback.onDestroyActionMode, which runs
     * resetSelection.
     */
    public void finishActionMode() {
        if (actionMode != null) {
            actionMode.finish();
        }
    }

    /**
     * Undoes startSelectionMode: clears every checked row in the adapter, drops the action mode
     * reference and turns swipe-to-refresh back on.
     */
    public void resetSelection() {
        selectedCount = 0;
        adapter.setSelectionMode(false);
        adapter.selectAll(false);
        selectionMode = false;
        actionMode = null;
        swipeRefresh.setEnabled(true);
    }

    @Override
    public void onRecordSelected(Recording recording) {
        scanFiles();
    }

    /**
     * Reads and clears the static flag, then runs the same path as a pull-to-refresh.
     */
    public final void refreshIfNeeded() {
        if (needsRefresh) {
            needsRefresh = false;
            onRefresh();
        }
    }

    /**
     * Puts the adapter in selection mode, starts the contextual mode from the hosting activity and
     * turns off swipe-to-refresh while rows are being picked; actionMode is stored here, before
     * the first toggleSelection, so the title update reaches it.
     */
    public final void startSelectionMode() {
        adapter.setSelectionMode(true);
        actionCallback = new SelectionCallback(this, R.menu.contextual_list_view);
        actionMode = getActivity().startActionMode(actionCallback);
        swipeRefresh.setEnabled(false);
        updateTitle(selectedCount);
    }

    /**
     * Runs on the thread-pool executor, so several loads can overlap rather than queue behind one
     * another on AsyncTask's default serial executor.
     */
    public void loadSorted(CallFilter type) {
        new LoadRecordingsTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, type);
    }

    /**
     * A search resets the sort label to index 0 and runs the task's default branch with the
     * trimmed query, which the task then lowercases.
     */
    public void searchRecordings(String text) {
        setSortLabel(CallFilter.RECENT_CALL, 0);
        new LoadRecordingsTask(this, text.trim()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, CallFilter.RECENT_CALL);
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // One or two typed characters start no search; "jo" does nothing, "joh" searches, and
        // clearing the field searches with "" to bring back the full list.
        if (newText.length() > 2) {
            searchRecordings(newText);
        } else if (newText.length() == 0) {
            searchRecordings("");//reset
        }
        return true;
    }

    public final void initViews(View rootView) {
        // Analytics instance shared by the adapter and the click handlers for event logging.
        analytics = FirebaseAnalytics.getInstance(getActivity());
        selectionMode = false;
        callText = rootView.findViewById(R.id.calltextv);
        dialButton = rootView.findViewById(R.id.dial);

        sortButton = rootView.findViewById(R.id.btn_sort_recording);
        refreshButton = rootView.findViewById(R.id.imgbtn_refresh);
        fab = rootView.findViewById(R.id.fab);
        // Each view build resets the saved sort choice to 0, so the sort dialog and loadRecordings
        // start from the first option.
        Prefs.putInt(getActivity(), "_recording_filter", 0);

        noDataLayout = rootView.findViewById(R.id.rl_no_data);
        noDataImage = rootView.findViewById(R.id.iv_not_data);
        recordingCountText = rootView.findViewById(R.id.tv_recording_count);
        recordingList = rootView.findViewById(R.id.play_file_list);
        swipeRefresh = rootView.findViewById(R.id.swipe_container);


        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRefresh();
            }
        });
        swipeRefresh.setOnRefreshListener(this);
        swipeRefresh.setColorSchemeColors(colorScheme);
        // The adapter gets this fragment, a false flag and the analytics instance; the list shows
        // whatever rows it holds.
        adapter = new CallRecordAdapter(this, false, analytics);
        recordingList.setAdapter(adapter);

        recordingList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Recording call = (Recording) parent.getItemAtPosition(position);
                // Rows of view type 1 do not react to clicks.
                if (call.getViewType() == 1) {
                    return;
                }
                // If rows are contextually selected, the list's clicks
                // will toggle selection of the items
                if (actionMode != null && selectionMode) {
                    toggleSelection(view, position);
                } else {
                    // While a load runs, a click only shows a wait toast, because the row may be
                    // replaced when the task finishes.
                    if (loading) {
                        FileUtils.showToast(callText, "Please wait...");
                        return;
                    }
                    FileUtils.logAnalyticsEvent(analytics, "RecordingFragment_List_Itemclcik", view.getId(), "AN_Recorded_list_item_click_for_play");
                    // The adapter position is passed on so the player can send it back for removal
                    // after a delete.
                    playRecording(call, position);
                }
            }
        });
        recordingList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view,
                                           int position, long id) {
                Recording call = (Recording) parent.getItemAtPosition(position);
                // A null row consumes the long press and does nothing; a type 1 row or a running
                // load returns false, leaving the long press unhandled.
                if (call == null) {
                    return true;
                }
                if (call.getViewType() == 1) {
                    return false;
                }

                if (loading) {
                    return false;
                }
                // Only the first long press starts selection mode and checks its row; later long
                // presses in selection mode are consumed with no change.
                if (!selectionMode) {
                    // Start action mode
                    selectionMode = true;
                    startSelectionMode();

                    // Mark the current item selected
                    toggleSelection(view, position);
                    // Redraws all rows so each one shows its checkbox now that the adapter is in
                    // selection mode.
                    adapter.notifyDataSetChanged();
                }
                return true;

            }
        });
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The sort dialog opens only when no rows are being selected and no load is
                // running.
                if (!selectionMode && !loading)
                    showSortDialog();
            }
        });

        //dial button click listener
        dialButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // startActivity throws when no activity handles the dial intent; any exception
                // here is printed and the tap does nothing more.
                try {
                    showAd();
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    startActivity(intent);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

        //check latest recordings and perform related action
        scanFiles();
        //execute remaining steps
        onViewsReady(rootView);
        // filterRecordings casts the sort button's tag to int, so the tag has to be set before a
        // load reaches it.
        setSortLabel(CallFilter.RECENT_CALL, 0);


        // These extras come from the intent that started the hosting activity; PARAM_FROM_NOTI
        // counts as present whatever its value.
        String filePath = getActivity().getIntent().getStringExtra("PARAM_FILE_PATH");
        String fileType = getActivity().getIntent().getStringExtra("PARAM_FILE_TYPE");
        boolean isFromNoti = getActivity().getIntent().hasExtra("PARAM_FROM_NOTI");
        // Both extras are required, and the type is compared case-insensitively with the literal
        // strings. The type is removed once read, so a rebuilt view does not open the screen again.
        if (filePath != null && fileType != null) {
            getActivity().getIntent().removeExtra("PARAM_FILE_TYPE");
            // A note request opens AddNoteActivity and a player request opens CallPlayerActivity;
            // both use request code 1001, so their results go through onActivityResult, and any
            // other type does nothing.
            if (fileType.equalsIgnoreCase("PARAM_FILE_NOTE")) {
                FileUtils.logAnalyticsEvent(analytics, "Recorded_Notification_AddNote", 1, "AN_ADDNOTE_FROM_NOTIFICATION_CLICK");
                Intent intent = new Intent(getActivity(), AddNoteActivity.class);
                intent.putExtra("PARAM_FILE_PATH", filePath);
                intent.putExtra("PARAM_FROM_NOTI", isFromNoti);

                startActivityForResult(intent, 1001);
            } else if (fileType.equalsIgnoreCase("PARAM_FILE_PLAYER")) {
                FileUtils.logAnalyticsEvent(analytics, "Recorded_Notification_PlayerPage", 1, "AN_PLAYER_PAGE_FROM_NOTIFICATION_CLICK");
                Intent intent = new Intent(getActivity(), CallPlayerActivity.class);
                intent.putExtra("PARAM_FILE_PATH", filePath);
                intent.putExtra("PARAM_FROM_NOTI", isFromNoti);

                startActivityForResult(intent, 1001);
            }

        }
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // pos comes from openPlayer and is an adapter position, while recordingCount counts
        // loaded recordings. A pos of -1 means no row was given.
        if (requestCode == 1001 && resultCode == Activity.RESULT_OK && "delete".equals(data.getStringExtra("type"))) {
            int pos = data.getIntExtra("pos", -1);
            if (pos > -1) {
                // The row is removed by its adapter position, and recordingCount is lowered on its
                // own; the label and the listener then get the new count.
                adapter.removeAt(pos);
                recordingCount = recordingCount - 1;
                setFileCount(recordingCount);
                listener.onResult(recordingCount);
            }
            // Once no recordings are left, a full refresh runs so the empty-state views appear.
            if(recordingCount==0){
                onRefresh();
            }

        } else if (requestCode == 1001 && resultCode == Activity.RESULT_OK) {
            // A note saved from the notification renamed the file: reload so the row holds it.
            onRefresh();
        }
    }

    /**
     * Ends the loading state, shows the empty-state views or the sort button depending on whether
     * recordings has any entries, filler rows included, then applies the sort stored in the sort
     * button's tag, which starts a new LoadRecordingsTask. The result argument is not read.
     */
    @SuppressLint("RestrictedApi")
    public final void filterRecordings(String result) {
        finishLoading();
        if (recordings != null && recordings.size() > 0) {
            noDataLayout.setVisibility(View.GONE);
            noDataImage.setVisibility(View.GONE);
            fab.setVisibility(View.VISIBLE);
        } else {
            noDataLayout.setVisibility(View.VISIBLE);
            noDataImage.setVisibility(View.VISIBLE);
            fab.setVisibility(View.GONE);
        }

        // The tag holds the index stored by setSortLabel; a pass with no tag set would fail on
        // this cast.
        applySort((int) sortButton.getTag());
        // Each load sets showDeleteOldDialog from the recordings' ages. Settings leaves it set, so
        // the prompt comes back on the next filter pass; OK clears it and starts the purge.
        if (showDeleteOldDialog) {
            try {
                // Any exception while building or showing the prompt is caught and dropped, so the
                // list still shows without it.
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
                alertDialogBuilder.setMessage(getResources().getString(R.string.delete_old_Recording)).setCancelable(false)
                        .setNegativeButton(getResources().getString(R.string.settings), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                openSettings();
                            }
                        }).setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        showDeleteOldDialog = false;
                        deleteMarked();
                    }
                });
                AlertDialog alert = alertDialogBuilder.create();
                // This later call overrides the builder's setCancelable(false), so Back closes the
                // prompt without either button and leaves showDeleteOldDialog set.
                alert.setCancelable(true);
                alert.setCanceledOnTouchOutside(false);
                alert.show();
            } catch (Exception e) {
            }

        }
    }

    /**
     * Opens the settings screen, where the age limit for old recordings can be changed.
     */
    public final void openSettings() {
        ShowFragmentActivity.start(getContext(), FragmentType.SETTING);
    }

    /**
     * Starts the purge of recordings marked old; the string passed to the task is not read.
     */
    public final void deleteMarked() {
        new RecordingListFragment.PurgeDeletedTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
    }

    /**
     * Flips one row's selection, using the ItemHolder stored in the row view's tag, so the view
     * must be a row built by CallRecordAdapter. The new state is written to adapter.checkedStates
     * at the same position, where the share and delete tasks read it by index.
     */
    public final void toggleSelection(View view, int position) {
        // Flip the checkbox
        CallRecordAdapter.ItemHolder holder = (CallRecordAdapter.ItemHolder) view.getTag();

        boolean selected = !holder.rowSelector.isSelected();
        adapter.checkedStates[position] = selected;
        holder.checkBox.setChecked(selected);
        holder.rowSelector.setSelected(selected);
        if (selected) {
            selectedCount++;
        } else {
            selectedCount--;
        }
        updateTitle(selectedCount);

        if (selectedCount > 0 && actionMode != null && actionCallback != null) {
            if (actionCallback.selectAllBox != null) {
                // ignoreCheck keeps the checkbox listener from treating the setChecked call below
                // as a user tap and calling selectAll.
                actionCallback.ignoreCheck = true;
                // The box is checked once selectedCount reaches the adapter's recording rows.
                int recordingRows = 0;
                for (Recording recording : adapter.getRecords()) {
                    if(recording.getViewType()==0){
                        recordingRows++;
                    }
                }
                actionCallback.selectAllBox.setChecked(selectedCount >= recordingRows);
                // setChecked fires the listener only when the state changes, and the listener
                // clears the flag itself, so it is also cleared here for the case where the state
                // stayed the same.
                actionCallback.ignoreCheck = false;
            }

        }
    }

    /**
     * The title is built from the selectedCount field; every caller passes that same field.
     */
    public final void updateTitle(int count) {
        if (actionMode != null)
            actionMode.setTitle(String.valueOf(selectedCount) + " Selected");
    }

    /**
     * The listener gets the size of the list it was handed, filler rows included when the list has
     * any.
     */
    public final void updateRecordings(List<Recording> recordings) {
        if (adapter != null) {
            adapter.setRecords(recordings);
        }
        listener.onResult(recordings.size());
    }

    /**
     * Sends the recording and its adapter position to the player; request code 1001 routes the
     * result to onActivityResult, which reads "pos" back to remove the row.
     */
    public final void openPlayer(Recording recording, int pos) {
        Intent intent = new Intent(getActivity(), CallPlayerActivity.class);
        intent.putExtra("call_data", recording);
        intent.putExtra("pos", pos);
        startActivityForResult(intent, 1001);
    }

    /**
     * The player is started first and showAd runs after it.
     */
    public void playRecording(Recording call, int position) {
        openPlayer(call, position);
        showAd();
    }

    /**
     * Deletes the checked rows in the background; the string passed to the task is not read.
     */
    public void deleteSelected() {
        new RecordingListFragment.DeleteSelectedTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
    }

    /**
     * Deletes the files of checked recording rows on a worker thread, then ends selection mode and
     * rescans. The fragment is held through a WeakReference so the task does not keep it alive on
     * its own.
     */
    public static class DeleteSelectedTask extends AsyncTask<String, Void, String> {
        public final WeakReference<RecordingListFragment> host;

        public DeleteSelectedTask(RecordingListFragment fragment) {
            host = new WeakReference<>(fragment);
        }

        @Override
        public String doInBackground(String... params) {

            // Walks the adapter rows by index against checkedStates on the worker thread; only
            // rows of view type 0 are deleted, so a checked filler row is skipped.
            List<Recording> list = host.get().adapter.getRecords();
            for (int i = 0; i < list.size(); i++) {
                if (host.get().adapter.checkedStates[i]) {
                    Recording rec = list.get(i);
                    if(rec.getViewType()==0){
                        host.get().deleteRecording(rec);
                    }
                }
            }
            return null;
        }


        @Override
        public void onPreExecute() {
            super.onPreExecute();
            host.get().showProgressDialog();
        }

        @Override
        public void onPostExecute(String result) {
            super.onPostExecute(result);
            host.get().dismissProgressDialog();
            // Ending the mode runs resetSelection through onDestroyActionMode, which clears the
            // checked states after the deletion has read them.
            if (host.get().actionMode != null) {
                host.get().actionMode.finish();
            }
            FileUtils.showToast(host.get().callText, R.string.item_deleted);
            // Scrolls back to the top before the rescan rebuilds the list.
            host.get().recordingList.setSelection(0);
            host.get().scanFiles();

        }
    }

    /**
     * A recording with no file is left as it is; otherwise the file is deleted and then passed to
     * FileUtils.normalizeFileName.
     */
    public void deleteRecording(Recording call) {
        if (call.file != null) {
            call.file.delete();
            FileUtils.normalizeFileName(call.file);
        }
    }


    /**
     * With files waiting, the target folder comes from the stored recording path or
     * FileUtils.RECORDING_DIR, and the subfolder is hidden with a leading dot unless
     * PREF_SHOW_SOUND_FILE is true; for a path P this gives P/.Example Recordings, or P/Example
     * Recordings when shown. With nothing to move, recordings are loaded directly.
     */
    public final void moveFilesToFolder() {
        if (pendingFiles.size() > 0 || getActivity() == null) {
            String path = Prefs.getString(getContext(), "PREF_RECORDING_PATH", FileUtils.RECORDING_DIR);
            boolean isHidden = !Prefs.getBoolean(getContext(), "PREF_SHOW_SOUND_FILE", false);
            showMovingDialog(path);
            new RecordingListFragment.MoveFilesTask(this, path).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, path + File.separator + (isHidden ? "." : "") + "Example Recordings");
        } else {
            // Without READ_CONTACTS nothing is loaded, and the list stays as it was.
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            // Load recordings from the correct folder
            loadRecordings();
        }
    }

    /**
     * Moves pendingFiles into the folder given as the first task parameter, advancing the progress
     * dialog once per file, then loads the recordings. folderPath only feeds the dialog message.
     */
    public static class MoveFilesTask extends AsyncTask<String, Integer, String> {

        public final WeakReference<RecordingListFragment> host;
        public final String folderPath;

        public MoveFilesTask(RecordingListFragment fragment, String path) {
            host = new WeakReference<>(fragment);
            this.folderPath = path;
        }

        @Override
        public void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // The dialog is rebuilt if none exists yet, then moves forward by one step; its
            // maximum is the number of pending files, so 3 files fill it after three updates.
            if (host.get().progressDialog == null) {
                host.get().showMovingDialog(folderPath);
            }
            if (host.get().progressDialog != null) {
                host.get().progressDialog.incrementProgressBy(1);
            }
        }

        @Override
        public String doInBackground(String... params) {
            // bail out if there is nothing to move
            if (host.get().pendingFiles.size() > 0) {
                String newFolder = params[0];
                File folder = new File(newFolder);
                // mkdirs creates any missing parent folders, and its result is not checked; an
                // existing folder is left as it is.
                folder.mkdirs();
                int moved = 0;
                for (File file : host.get().pendingFiles) {
                    // The moved file keeps its own name inside the new folder.
                    File newFile =
                            new File(newFolder + File.separator + file.getName());

                    // First try the inbuilt rename method. If it
                    // doesn't work, use the FileUtils method
                    if (!file.renameTo(newFile)) {
                        FileUtils.moveFile(file, newFile);
                    }
                    // The running count is published, but onProgressUpdate only adds one step per
                    // call and does not read it.
                    publishProgress(++moved);

                    try {
                        // hold for 10 ms
                        Thread.sleep(10);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
            return null;
        }

        @Override
        public void onPostExecute(String result) {
            super.onPostExecute(result);
            try {
                // progressDialog can be null when showMovingDialog found no activity, so the
                // dismiss is wrapped and any failure dropped.
                host.get().progressDialog.dismiss();
            } catch (Exception ex) {
                // Ignore
            }
            // A fragment that has lost its context stops here, before the permission check would
            // need one.
            if (host.get().getContext() == null) {
                return;
            }
            if (ContextCompat.checkSelfPermission(host.get().getContext(), Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                return;
            }

            // Loading happens only after the move, so the list picks up the files in their new
            // folder.
            host.get().loadRecordings();
        }
    }

    /**
     * Builds file URIs for the checked rows on a worker thread and hands them to
     * FileUtils.shareFiles; unlike the delete task it does not filter by view type, but it skips
     * rows with no recording or no file.
     */
    public static class ShareRecordingsTask extends AsyncTask<String, Void, ArrayList<Uri>> {
        public final WeakReference<RecordingListFragment> host;

        public ShareRecordingsTask(RecordingListFragment fragment) {
            host = new WeakReference<>(fragment);
        }

        @Override
        public ArrayList<Uri> doInBackground(String... params) {
            ArrayList<Uri> uris = new ArrayList<>();

            RecordingListFragment fragment = host.get();
            List<Recording> list = fragment.adapter.getRecords();
            for (int i = 0; i < list.size(); i++) {
                if (fragment.adapter.checkedStates[i]) {
                    Recording rec = list.get(i);
                    if (rec != null && rec.file != null) {
                        // Uri.fromFile gives a URI with the file scheme built from the file's
                        // path.
                        uris.add(Uri.fromFile(rec.file));
                    }
                }
            }
            return uris;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            host.get().showProgressDialog();
        }

        @Override
        public void onPostExecute(ArrayList<Uri> uris) {
            super.onPostExecute(uris);
            host.get().dismissProgressDialog();
            // The URIs were gathered before the mode ends and resetSelection clears the checked
            // states.
            if (host.get().actionMode != null) {
                host.get().actionMode.finish();
            }
            // This way allows sharing multiple files
            FileUtils.shareFiles(host.get().getActivity(), uris);
        }
    }

    /**
     * Runs the contextual menu during selection mode. selectAllBox is the checkbox shown as the
     * select-all item's action view, and ignoreCheck tells its listener to skip one change made
     * from code.
     */
    public static class SelectionCallback implements ActionMode.Callback {
        public final int menuRes;
        public CheckBox selectAllBox;
        public boolean ignoreCheck = false;
        public RecordingListFragment fragment;

        public SelectionCallback(RecordingListFragment fragment, int menuRes) {
            this.fragment = fragment;
            this.ignoreCheck = false;
            this.menuRes = menuRes;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Share starts the share task; the select-all item does nothing because its checkbox
            // handles taps; any other item goes to the delete confirmation.
            if (item.getItemId() == R.id.action_share) {
                fragment.shareSelected();

            } else if (item.getItemId() == R.id.select_all) {
                // Don't do anything here
            } else {
                fragment.confirmDelete();
            }
            return false;
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(menuRes, menu);
            // The select-all item's action view must be a CheckBox for this cast.
            selectAllBox = (CheckBox) menu.findItem(R.id.select_all).getActionView();

            selectAllBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // A tap by the user selects or clears all rows; a change made by
                    // toggleSelection is skipped, and the flag is cleared after every change
                    // either way.
                    if (!ignoreCheck) {
                        fragment.selectAll(isChecked);
                    }
                    ignoreCheck = false;
                }
            });

            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // However the mode ends, the fragment's selection state is reset.
            fragment.resetSelection();
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the platform the menu was not changed.
            return false;
        }


    }

    /**
     * Selecting all counts only recording rows; 5 rows with 1 filler row gives selectedCount 4.
     * Clearing sets it to 0, and the adapter marks its rows either way.
     */
    public final void selectAll(boolean select) {
        if (select) {
            selectedCount = 0;
            List<Recording> list = adapter.getRecords();
            for (Recording recording : list) {
                if(recording.getViewType()==0){
                    selectedCount++;
                }
            }
        } else {
            selectedCount = 0;
        }
        updateTitle(selectedCount);
        adapter.selectAll(select);
    }

    /**
     * The storage scan runs only while the IS_FILE_MOVED preference is false; the flag is stored
     * as true before the scan starts, so later calls skip straight to loadRecordings when
     * READ_CONTACTS is granted.
     */
    public void scanFiles() {
        loading = true;
        boolean movedFlag = Prefs.getBoolean(getContext(), "IS_FILE_MOVED", false);
        if (movedFlag) {

            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            loadRecordings();
            return;
        }
        Prefs.putBoolean(getContext(), "IS_FILE_MOVED", true);
        // Emptied before a new scan so files from an earlier pass are not moved again.
        pendingFiles.clear();
        new ScanFilesTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
    }

    /**
     * Walks external storage on a worker thread, collecting matching files into pendingFiles, then
     * on the main thread hands over to moveFilesToFolder.
     */
    public static class ScanFilesTask extends AsyncTask<String, Void, String> {
        public final WeakReference<RecordingListFragment> host;

        public ScanFilesTask(RecordingListFragment fragment) {
            host = new WeakReference<>(fragment);
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            if (host.get() == null) {
                return;
            }
            if (host.get().swipeRefresh == null) {
                return;
            }
            // setRefreshing is posted to the view's message queue instead of being called
            // directly.
            host.get().swipeRefresh.post(new Runnable() {
                @Override
                public void run() {
                    host.get().swipeRefresh.setRefreshing(true);
                }
            });

        }

        @Override
        public void onPostExecute(String result) {
            super.onPostExecute(result);
            host.get().swipeRefresh.setRefreshing(false);
            // Moving or loading starts only after the scan has finished filling pendingFiles.
            host.get().moveFilesToFolder();
        }

        @Override
        public String doInBackground(String... params) {
            // listFiles returns null when the storage root cannot be listed, and then nothing is
            // collected; top-level files go to addFile and folders to scanDirectory.
            File[] list = new File(Environment.getExternalStorageDirectory().getAbsolutePath()).listFiles();

            if (list != null) {
                for (File file : list) {
                    if (file.isDirectory()) {
                        host.get().scanDirectory(file);
                    } else {
                        host.get().addFile(file);
                    }
                }
            }
            return null;
        }
    }

    /**
     * Recurses into every subfolder, so the depth follows the folder nesting; a null folder or one
     * that cannot be listed is skipped.
     */
    public final void scanDirectory(File directory) {
        if (directory != null) {
            File[] list = directory.listFiles();
            if (list != null && list.length > 0) {
                for (File file : list) {
                    if (file.isDirectory()) {
                        scanDirectory(file);
                    } else {
                        addFile(file);
                    }
                }
            }
        }
    }

    /**
     * Matches the text anywhere in the absolute path, folder names included, so a file under a
     * folder named recording-example-1 is collected too.
     */
    public final void addFile(File file) {
        String filePath = file.getAbsolutePath();
        if(filePath.contains("recording-example-")) {
            pendingFiles.add(file);
        }
    }

    public final void confirmDelete() {
        // With nothing selected only a toast shows; otherwise a bold confirmation asks before
        // deleteSelected runs.
        if (selectedCount > 0) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
            alertDialogBuilder.setMessage(Html.fromHtml("<b>" + getResources().getString(R.string.delete_item) + "</b>")).setCancelable(true).setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    deleteSelected();
                }
            }).setNegativeButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                }
            });
            AlertDialog alert = alertDialogBuilder.create();
            alert.setCanceledOnTouchOutside(false);
            alert.show();
        } else {
            Toast.makeText(getContext(), "No Item Selected", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shares the checked rows in the background; the string passed to the task is not read.
     */
    public final void shareSelected() {
        new RecordingListFragment.ShareRecordingsTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
    }

    /**
     * Builds a horizontal progress dialog that cannot be cancelled, with one step per pending
     * file, starting at 0; nothing is shown when no files are pending or the fragment has no
     * activity.
     */
    public void showMovingDialog(String path) {
        int size = pendingFiles.size();
        if (size > 0) {
            FragmentActivity context = getActivity();
            if (context == null) {
                return;
            }
            progressDialog = new ProgressDialog(context);
            progressDialog.setTitle(null);
            progressDialog.setMessage(getResources().getString(R.string.moving) + " " + path);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setProgress(0);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setMax(size);
            progressDialog.show();
        }
    }

    /**
     * Deletes the files of recordings marked old on a worker thread and rebuilds recordings
     * without them, then reruns filterRecordings with the result "delete".
     */
    public static class PurgeDeletedTask extends AsyncTask<String, Recording, String> {
        public final WeakReference<RecordingListFragment> host;

        public PurgeDeletedTask(RecordingListFragment fragment) {
            host = new WeakReference<>(fragment);
        }

        @Override
        public String doInBackground(String... params) {
            RecordingListFragment fragment = host.get();
            List<Recording> list = new ArrayList<>();
            // The copy lets the loop read every entry while the shared list is cleared and
            // refilled.
            list.addAll(fragment.recordings);
            fragment.recordings.clear();
            // The loop reads a copy while the original list is rebuilt. Old entries have their
            // file deleted and are dropped; all others are added back in their original order.
            for (Recording recording : list) {
                if (recording.old) {
                    // Old recording, delete
                    recording.file.delete();
                    // recordingCount falls by one for each file removed, so the count label
                    // matches the rebuilt list.
                    fragment.recordingCount--;
                    fragment.recordings.remove(recording);
                } else {
                    fragment.recordings.add(recording);
                }
            }
            list.clear();
            return "delete";
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            // Marks the fragment as loading so clicks and the sort button wait until the purge is
            // done.
            host.get().showLoading();
        }

        @Override
        public void onPostExecute(String result) {
            super.onPostExecute(result);
            // showDeleteOldDialog was cleared by the OK button before this task started, so this
            // pass does not show the prompt again.
            host.get().filterRecordings(result);
        }
    }

    /**
     * Shows the loading state, asks RecordManager to load, and registers a listener that handles
     * one delivery and then removes itself, so later loads do not run a stale copy of it.
     */
    public final void loadRecordings() {
        showLoading();
        RecordManager.getInstance().load(getContext());
        RecordManager.getInstance().addListener(new RecordListCallback() {
            @Override
            public void onRecordsLoaded(List<Recording> list, boolean isCallRecorderType) {
                // Counted from the delivered list before filler rows are added.
                recordingCount = list.size();
                // Recordings older than the days set in settings (-1: none) are marked for the
                // purge, and the prompt shows when any is.
                int oldDays = Prefs.getInt(getActivity(), "PREF_DELETE_OLD_DAYS", -1);
                showDeleteOldDialog = false;
                for (Recording rec : list) {
                    // A recording is marked old only if FileUtils.isDateOlderThanDays says so for
                    // its date and the stored day count.
                    rec.old = FileUtils.isDateOlderThanDays(rec.date, oldDays);
                    showDeleteOldDialog |= rec.old;
                }
                // recordings is filled from list by fillWithAds; an empty delivery just clears it.
                if (recordingCount > 0) {
                    FileUtils.fillWithAds(list, recordings, Recording.class);
                } else {
                    recordings.clear();
                }
                // filterRecordings applies the sort in the button tag, and the next line applies
                // the saved sort choice as well, so two LoadRecordingsTask runs start here.
                filterRecordings(null);
                applySort(Prefs.getInt(getActivity(),"_recording_filter",0));
                // Removes this listener so only the first delivery after the load is handled.
                RecordManager.getInstance().removeListener(this);
            }
        });
    }
    /**
     * The filter is an index into CallFilter.values(); an index past the last constant throws
     * ArrayIndexOutOfBoundsException.
     */
    public final void applySort(int filter){
        CallFilter type = CallFilter.values()[filter];
        setSortLabel(type, filter);
        loadSorted(type);
    }
    /**
     * The label text is the sort_by string in black for every choice; only the stored tag changes,
     * and filterRecordings reads it back. Errors while building it are printed and ignored.
     */
    public final void setSortLabel(CallFilter type, int index) {
        try {
            SpannableStringBuilder builder = new SpannableStringBuilder();
            SpannableString label = new SpannableString(getResources().getString(R.string.sort_by));
            label.setSpan(new ForegroundColorSpan(Color.BLACK), 0, label.length(), 0);
            builder.append(label);
            sortButton.setTag(index);
            sortButton.setText(builder, TextView.BufferType.SPANNABLE);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Opens the sort dialog with the saved choice pre-checked and an ad view added; picking an
     * option applies it, saves it and closes the dialog.
     */
    public final void showSortDialog() {
        int savedFilter = Prefs.getInt(getActivity(), "_recording_filter", 0);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater factory = getActivity().getLayoutInflater();
        View dialogView = factory.inflate(R.layout.custom_filter_dialog, null);
        builder.setView(dialogView);

        AlertDialog dialog = builder.show();
        LinearLayout adsLayout = dialogView.findViewById(R.id.adsNativeExit);
        adsLayout.addView(getAdView());

        final RadioGroup sortGroup = dialogView.findViewById(R.id.rg_gender);
        // The radio buttons are picked by child position, so their order in the layout must match
        // the saved indices; a saved 2 checks the third child.
        View savedButton = sortGroup.getChildAt(savedFilter);
        sortGroup.check(savedButton.getId());
        sortGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Any id not listed leaves filter at 0, which falls back to the recent sort.
                int filter = 0;
                if (checkedId == R.id.buttonRecentCalls) {
                    filter = 0;
                } else if (checkedId == R.id.buttonFavCalls) {
                    filter = 1;
                } else if (checkedId == R.id.buttonIncomingCalls) {
                    filter = 2;
                } else if (checkedId == R.id.buttonOutgoingCalls) {
                    filter = 3;
                } else if (checkedId == R.id.buttonOldestCalls) {
                    filter = 4;
                }

                sortGroup.check(checkedId);
                applySort(filter);
                // The choice is saved after the sort has started, so the next dialog opens on it.
                Prefs.putInt(getActivity(), "_recording_filter", filter);
                dialog.dismiss();
            }
        });
    }

    /**
     * Writes "Total: " followed by the underlined count and its word; 1 takes the singular
     * recording string, while 0 or 5 take the plural one. Errors are printed and ignored.
     */
    public void setFileCount(int count) {
        try {
            if (recordingCountText != null) {
                SpannableStringBuilder builder = new SpannableStringBuilder();

                SpannableString totalLabel = new SpannableString(getString(R.string.total) + ": ");
                totalLabel.setSpan(new ForegroundColorSpan(Color.BLACK), 0, totalLabel.length(), 0);
                builder.append(totalLabel);

                SpannableString countLabel = new SpannableString(
                        count + " " + getString(count == 1 ? R.string.recording : R.string.recordings)
                );
                countLabel.setSpan(new ForegroundColorSpan(Color.BLACK), 0, countLabel.length(), 0);
                countLabel.setSpan(new UnderlineSpan(), 0, countLabel.length(), 0);
                builder.append(countLabel);

                recordingCountText.setText(builder, TextView.BufferType.SPANNABLE);
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }

    }

    public void showLoading() {
        // The flag is set even before the views exist, so clicks are still refused during that
        // time.
        loading = true;
        if (swipeRefresh == null) {
            return;
        }
        swipeRefresh.post(new Runnable() {
            @Override
            public void run() {
                swipeRefresh.setRefreshing(true);
            }
        });
    }

    /**
     * Clears the loading flag, stops the refresh spinner on the view's message queue and hides the
     * keyboard for the search view when one is set.
     */
    public void finishLoading() {
        loading = false;
        swipeRefresh.post(new Runnable() {
            @Override
            public void run() {
                swipeRefresh.setRefreshing(false);
            }
        });
        if (searchView != null) {
            hideKeyboardFor(searchView);
        }
    }

    /**
     * Builds the list the adapter shows for one sort or search choice, passed as the first task
     * parameter. The sort-only constructor leaves query null; the search constructor stores it
     * lowercased. Progress values are row counts for the label, or -10 to show the no-records
     * message.
     */
    public static class LoadRecordingsTask extends AsyncTask<CallFilter, Integer, List<Recording>> {
        public final WeakReference<RecordingListFragment> host;
        public String query;

        public LoadRecordingsTask(RecordingListFragment fragment) {
            host = new WeakReference<>(fragment);
        }

        public LoadRecordingsTask(RecordingListFragment fragment, String query) {
            this(fragment);
            this.query = query.toLowerCase();
        }

        @Override
        public void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            int value = values[0];
            // -10 is the no-result marker; any other value is written to the count label, so an
            // empty result publishes 0 and then -10.
            switch (value) {
                case -10: {
                    host.get().showToastResource(R.string.no_call_record_found);
                    break;
                }
                default:
                    host.get().setFileCount(value);
                    break;
            }
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            host.get().showLoading();
        }

        @Override
        public List<Recording> doInBackground(CallFilter... params) {
            // Every branch reads fragment.recordings on this worker thread.
            RecordingListFragment fragment = host.get();
            List<Recording> interested = new ArrayList<>();
            System.out.println("jncksdncksjnd.."+params[0]);
            switch (params[0]) {

                // Keeps recording rows whose file name FileUtils reports as starred, storing the
                // answer in rec.starred.
                case ONLY_FAVORITE_CALL:
                    for (Recording rec : fragment.recordings) {
                        if(rec.getViewType()==0){
                            // The starred check is cached in rec.starred, and the entry is kept
                            // when it is true.
                            rec.starred = FileUtils.isStarredFileName(rec.file.getName());
                            if (rec.starred) {
                                interested.add(rec);
                            }
                        }
                    }
                    break;
                // Recomputes rec.outgoing from the file name for each recording row and keeps the
                // rows where it is true.
                case ONLY_RECEIVED_CALL:
                    for (Recording rec : fragment.recordings) {
                        if(rec.getViewType()==0){
                            rec.outgoing = FileUtils.isMatchingOutgoingNumber(rec.file.getName());
                            if (rec.outgoing) {
                                interested.add(rec);
                            }
                        }

                    }
                    break;
                case ONLY_DIALED_CALL:
                    for (Recording rec : fragment.recordings) {
                        if(rec.getViewType()==0){
                            // The cached rec.outgoing is reused when detailsLoaded is true.
                            // Entries are kept when it is false.
                            if (!rec.detailsLoaded) {
                                rec.outgoing = FileUtils.isMatchingOutgoingNumber(rec.file.getName());
                            }
                            if (!rec.outgoing) {
                                interested.add(rec);
                            }
                        }

                    }
                    break;
                // Copies the recording rows in list order and reverses them, so the last recording
                // in recordings comes first.
                case OLDEST_CALL: {
                    for (Recording rec : fragment.recordings) {
                        if(rec.getViewType()==0){
                            interested.add(rec);
                        }

                    }
                    Collections.reverse(interested);
                    break;
                }
                // Handles RECENT_CALL and any other constant. With no query it returns
                // fragment.recordings itself, filler rows included, publishes recordingCount and
                // skips the filler refill below.
                default: {
                    if (TextUtils.isEmpty(query)) {
                        publishProgress(host.get().recordingCount);
                        return fragment.recordings;

                    }
                    for (Recording rec : fragment.recordings) {
                        if(rec.getViewType()!=0){//no ads
                            continue;
                        }
                        // The search text joins contact name, number and note; a row matches when
                        // any space-separated token of the query is found, so "ann 555" keeps a
                        // row whose number holds 555 even if its name does not.
                        StringBuilder searchText = new StringBuilder();
                        // populateRecording runs only for entries whose detailsLoaded flag is false.
                        if (!rec.detailsLoaded) {
                            FileUtils.populateRecording(fragment.getActivity().getApplicationContext(), rec);
                        }
                        searchText.append(rec.contactName);
                        searchText.append(rec.number);
                        searchText.append(rec.note);
                        for (String token : query.split(" ")) {
                            // The joined text is lowercased before each check, which matches the
                            // lowercased query.
                            if (searchText.toString().toLowerCase().contains(token)) {
                                interested.add(rec);
                                break;
                            }
                        }
                    }
                    break;
                }
            }

            // The count is published before the filler rows are added, so the label shows
            // recordings only.
            int count = interested.size();
            publishProgress(count);

            if(count==0){
                publishProgress(-10);
            }
            // Filler rows are added only to a non-empty result; an empty result stays empty.
            final  List<Recording> fillList = new ArrayList<>();
            if(interested.size()>0){
                FileUtils.fillWithAds(interested, fillList,Recording.class);
            }


            return fillList;
        }

        @Override
        public void onPostExecute(List<Recording> recs) {
            super.onPostExecute(recs);
            RecordingListFragment fragment = host.get();
            // Loading ends before the adapter gets the list, so clicks work again once the rows
            // are in place.
            fragment.finishLoading();
            fragment.updateRecordings(recs);
            // An empty result shows a toast; any exception while showing it, such as when the
            // fragment has no activity, is dropped.
            if (recs.size() == 0) {
                try {
                    Toast.makeText(fragment.getActivity(), "No Recording Found", Toast.LENGTH_LONG).show();
                } catch (Exception ex) {
                }
            }
        }
    }
}
