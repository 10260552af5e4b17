/*
 * Gives app screens a shared base for ads (through the AdsManager singleton), toasts, keyboard
 * hiding, a single progress dialog and a dialog for editing a recording's phone number. The number
 * dialog stores its EditText in numberInput and launches the contact picker with request code 100.
 * onActivityResult passes that result to handleContactPicked, which fills the same field, and both
 * ways out of the dialog clear numberInput afterwards. A static appInBackground flag is set in
 * onStop and cleared on resume, user interaction and back; onRestart uses it to open
 * PasswordPageActivity when the password preference is on.
 */
package app.base.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.drasator.acr.R;
import com.drasator.autocallrecorder.activities.PasswordPageActivity;

import app.callback.RecordCallback;
import app.model.Recording;
import app.util.FileUtils;
import app.util.Prefs;

import sdk.core.AdsManager;
import sdk.util.AdHelper;

public abstract class BaseActivity extends AppCompatActivity {

    /**
     * Non-null only while the edit-number dialog is open; handleContactPicked returns at once
     * while it is null.
     */
    public EditText numberInput;
    /**
     * The one progress dialog this activity references; each showProgressDialog call dismisses it
     * and replaces it with a new one.
     */
    public Dialog progressDialog = null;
    public static EditText getNumberInput(BaseActivity activity) {
        return activity.numberInput;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the shared AdsManager instance each time an activity built on this class is
        // destroyed.
        AdsManager.getInstance().release();
    }

    public void setActionBarTitle(String title) {
        // Uses the AppCompat action bar; when it is null the title is left as is.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Hides the home icon but shows the up arrow, whose tap onOptionsItemSelected turns
            // into onBackPressed.
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(title);
        }
    }

    public void dismissProgressDialog() {
        try {
            // Exceptions thrown while dismissing are printed and swallowed, so callers can invoke
            // this at any time.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void loadAd() {
        AdsManager.getInstance().loadAds(this);
    }

    public void showPromo() {
        AdsManager.getInstance().showPromo(this);
    }

    public void showFullAd(){
        System.out.println("Calling full ads st1");
        AdsManager.getInstance().showFullAds(this, false);
        System.out.println("handle exit  calling from app ");
    }

    public View createAdViewSide() {
        return AdsManager.getInstance().getSideBanner(this);
    }

    public View createAdViewBottom() {
        return AdsManager.getInstance().getBottomBanner(this);
    }

    public View createAdViewTop() {
        return AdsManager.getInstance().getTopBanner(this);
    }

    public View createAdViewMiddle() {
        return AdsManager.getInstance().getMiddleBanner(this);
    }

    public boolean hasNoInternet() {
        return !AdHelper.isNetworkAvailable(this);
    }

    public void showToast(final String content) {
        Toast.makeText(this, content, Toast.LENGTH_SHORT).show();
    }

    public void showToastResource(int id) {
        Toast.makeText(this, getResources().getString(id), Toast.LENGTH_SHORT).show();
    }

    /**
     * Uses the view's own context and skips null views and null or empty text.
     */
    public void showToastOnView(View view, String text) {
        if (view != null && !TextUtils.isEmpty(text)) {
            Toast.makeText(view.getContext(), text, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Falls back from the focused view to the content view and then to the decor root, so the
     * window token handed on comes from some view in this window.
     */
    public void hideKeyboardFromFocus() {
        View focusedView = this.getCurrentFocus();
        if (focusedView == null) {
            focusedView = findViewById(android.R.id.content);
        }
        if (focusedView == null) {
            focusedView = getWindow().getDecorView().getRootView();
        }
        hideKeyboard(focusedView);
    }

    public void hideKeyboard(View view) {
        if (view == null) {
            return;
        }

        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Dismissing the previous dialog first means at most one progress dialog is referenced. With
     * setCancelable(false), the back key does not close it; dismissProgressDialog does.
     */
    public void showProgressDialog() {
        try {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            progressDialog = new Dialog(this, R.style.TransDialog);
            progressDialog.setContentView(R.layout.view_progress_dialog);
            progressDialog.setCancelable(false);
            progressDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 100 matches the contact pick started in showEditNumberDialog; cancelled
        // picks and results without data are ignored.
        if (requestCode == 100 && resultCode == RESULT_OK && data != null) {
            handleContactPicked(numberInput, data);
        }
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        appInBackground = false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRestart() {
        super.onRestart();
        // onRestart runs before onResume, so after an onStop the flag is still true here; the
        // password screen opens only when PREF_SHOW_PASSWORD is true (default false).
        if (appInBackground && Prefs.getBoolean(this, "PREF_SHOW_PASSWORD", false)) {
            startActivity(new Intent(this, PasswordPageActivity.class));
        }
        appInBackground = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        appInBackground = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        appInBackground = true;
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        appInBackground = false;
    }

    /**
     * Static, so it is shared by every BaseActivity: one activity's onStop can be cleared by
     * another's onResume or user interaction.
     */
    public static boolean appInBackground = false;

    /**
     * Lets the dialog's anonymous listeners set numberInput; returns the stored value.
     */
    public static EditText setNumberInput(BaseActivity base, EditText editText) {
        base.numberInput = editText;
        return base.numberInput;
    }

    /**
     * Prefills the field with recording.number and places the cursor at the end; touching outside
     * does not close the dialog. On OK the text is trimmed and renamed only if non-empty and
     * different; e.g. a current number "555123" and input " 555123 " trims to an equal string, so
     * nothing is renamed.
     */
    public void showEditNumberDialog(final Recording recording, final RecordCallback callback) {
        final View editCallDialogView = LayoutInflater.from(this).inflate(R.layout.dialog_update_number, null);
        numberInput = editCallDialogView.findViewById(R.id.etNumber);
        ImageView ivPickFromContact = editCallDialogView.findViewById(R.id.iv_pick_number);
        numberInput.setText(recording.number);
        numberInput.setSelection(numberInput.length());

        ivPickFromContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent pickContactIntent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI); // Show user only contacts w/ phone numbers
                // The result comes back through onActivityResult with request code 100.
                startActivityForResult(pickContactIntent, 100);
            }
        });

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle(R.string.enter_number);
        dialogBuilder.setPositiveButton(getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String editedNumber = BaseActivity.getNumberInput(BaseActivity.this).getText().toString().trim();
                        // recording.number must be non-null here. Nothing is updated unless the
                        // trimmed text is a number that differs.
                        if (!TextUtils.isEmpty(editedNumber) && !recording.number.equals(editedNumber)) {
                            FileUtils.renameRecording(recording, editedNumber, callback);
                            hideKeyboard(editCallDialogView);
                        }
                        // Cleared whether or not a rename happened, so a picker result arriving
                        // after the dialog closes is dropped by handleContactPicked.
                        BaseActivity.setNumberInput(BaseActivity.this, null);
                    }
                });
        dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Cancel (for example via back) clears the field the same way OK does, so no later
                // contact pick writes into a closed dialog.
                BaseActivity.setNumberInput(BaseActivity.this, null);
            }
        });
        dialogBuilder.setView(editCallDialogView);
        AlertDialog dialog = dialogBuilder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * The picked number goes into numberInput. No URI, a query exception, a null cursor, no row,
     * no NUMBER column or an empty value each show the number_not_valid toast and leave the field
     * as it was.
     */
    public final void handleContactPicked(View numberView, Intent data) {
        if (numberInput == null) {
            return;
        }
        Cursor cursor;
        try {
            Uri uri = data.getData();
            if (uri == null) {
                showToastResource(R.string.number_not_valid);
                return;
            }
            String[] projection = {ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME};

            cursor = getContentResolver().query(uri, projection,
                    null, null, null);
        } catch (Exception e) {
            e.printStackTrace();
            showToastResource(R.string.number_not_valid);
            return;
        }
        if (cursor == null) {
            showToastResource(R.string.number_not_valid);
            return;
        }
        // The picked URI names one row, so only the first is read; with none, nothing is.
        int column = cursor.moveToFirst() ? cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER) : -1;
        if (column == -1) {
            cursor.close();
            showToastResource(R.string.number_not_valid);
            return;
        }
        String number = cursor.getString(column);
        // Closed before the view is touched, so each normal exit after a non-null query closes the
        // cursor.
        cursor.close();

        if (TextUtils.isEmpty(number)) {
            showToastResource(R.string.number_not_valid);
        } else {
            numberInput.setText(number);
            numberInput.setSelection(numberInput.length());
        }
    }

}
