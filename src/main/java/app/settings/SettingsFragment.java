/*
 * Each control is wired in two halves: a listener that writes the stored value as soon as the user
 * changes it, and a Runnable in showValues that reads the stored value back into the control.
 * onCreateView builds both halves for a fresh view, and onResume replays the readers.
 * chooseContacts builds a dialog over the contacts provider; its OK button writes the checked
 * numbers back as lines.
 */
package app.settings;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;

import androidx.fragment.app.Fragment;

import com.drasator.acr.R;
import com.drasator.autocallrecorder.activities.ChangePasswordActivity;

import app.calls.ui.ContactListAdapter;
import app.model.ContactEntry;
import app.util.Prefs;

import java.util.ArrayList;
import java.util.List;

/**
 * The settings page: one control per setting the app reads, each written under the key and shown
 * with the default its readers use. The record and ignore lists are chosen from the phone's
 * contacts.
 */
public class SettingsFragment extends Fragment {

    /**
     * Fill the controls from the stored values; run on each resume, so a change made on the other
     * settings screen (ShowFragmentActivity) shows here too.
     */
    public final List<Runnable> showValues = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_settings, container, false);
        // A recreated view has new controls, so the readers bound to the old ones are dropped
        // before new ones are added.
        showValues.clear();
        // Each bind installs its listener before its reader ever runs, so filling a control on
        // resume may pass through that listener, which then writes back the value just read.
        bindSwitch(root, R.id.sw_record_calls, "PREF_RECORD_CALLS", true);
        bindSwitch(root, R.id.sw_notification, "PREF_NOTIFICATION", true);
        bindSwitch(root, R.id.sw_increase_volume, "PREF_INCREASE_CALL_VOLUME", true);
        bindSwitch(root, R.id.sw_no_call_limit, "PREF_NO_CALL_LIMIT", true);
        bindNumber(root, R.id.et_record_duration, "PREF_RECORD_DURATION", 4);
        bindSwitch(root, R.id.sw_show_sound_file, "PREF_SHOW_SOUND_FILE", false);
        // Empty is -1, for which FileUtils.isDateOlderThanDays marks no recording old.
        bindNumber(root, R.id.et_delete_old_days, "PREF_DELETE_OLD_DAYS", -1);
        // A click listener, unlike the checked listener, fires only on user taps, so the
        // setChecked on resume never opens the PIN screen. By the time it runs, the checked
        // listener has already stored true.
        bindSwitch(root, R.id.sw_show_password, "PREF_SHOW_PASSWORD", false).setOnClickListener(v -> {
            // The PIN screen lets anyone in while no PIN is saved, so turning the lock on asks for
            // one.
            if (((CompoundButton) v).isChecked() && TextUtils.isEmpty(Prefs.getString(getContext(), "PREF_SAVE_PASSWORD", ""))) {
                startActivity(new Intent(getContext(), ChangePasswordActivity.class));
            }
        });

        // The checked button's index is the stored PREF_CONTACT_RECORD_ID.
        final RadioGroup group = root.findViewById(R.id.rg_contact_record);
        group.setOnCheckedChangeListener((radioGroup, checkedId) ->
                Prefs.putInt(getContext(), "PREF_CONTACT_RECORD_ID", group.indexOfChild(group.findViewById(checkedId))));
        // The default 0 checks the first button when nothing is stored.
        showValues.add(() -> group.check(group.getChildAt(Prefs.getInt(getContext(), "PREF_CONTACT_RECORD_ID", 0)).getId()));
        root.findViewById(R.id.btn_choose_selected).setOnClickListener(v -> chooseContacts("PREF_LIST_SELECTED"));
        root.findViewById(R.id.btn_choose_ignored).setOnClickListener(v -> chooseContacts("PREF_LIST_IGNORED"));
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        for (Runnable show : showValues) {
            show.run();
        }
    }

    /**
     * Returns the control so a caller can attach more behaviour, as the lock switch does.
     */
    public CompoundButton bindSwitch(View root, int id, final String key, final boolean def) {
        final CompoundButton view = root.findViewById(id);
        view.setOnCheckedChangeListener((button, checked) -> Prefs.putBoolean(getContext(), key, checked));
        showValues.add(() -> view.setChecked(Prefs.getBoolean(getContext(), key, def)));
        return view;
    }

    /**
     * An empty field stores def; a negative value shows as empty.
     */
    public void bindNumber(View root, int id, final String key, final int def) {
        final EditText view = root.findViewById(id);
        view.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every keystroke stores the field, so typing 12 stores 1 and then 12.
                Prefs.putInt(getContext(), key, s.length() == 0 ? def : Integer.parseInt(s.toString()));
            }
        });
        showValues.add(() -> {
            int value = Prefs.getInt(getContext(), key, def);
            // setText goes through the watcher, so a negative value shown as an empty field stores
            // def back; for example, delete-old days -1 shows empty and stores -1.
            view.setText(value < 0 ? "" : String.valueOf(value));
        });
    }

    /**
     * Lists the phone's numbers with those stored under key checked; OK stores the checked ones
     * there, a line each, as Prefs.getContactList reads them.
     */
    public void chooseContacts(final String key) {
        ArrayList<ContactEntry> stored = Prefs.getContactList(getContext(), key);
        ArrayList<ContactEntry> contacts = new ArrayList<>();
        int checked = 0;
        // Only the name and number columns are read, sorted by display name, so a contact with two
        // numbers appears once per number.
        Cursor cursor = getContext().getContentResolver().query(Phone.CONTENT_URI,
                new String[]{Phone.DISPLAY_NAME, Phone.NUMBER}, null, null, Phone.DISPLAY_NAME);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                ContactEntry contact = new ContactEntry();
                contact.name = cursor.getString(0);
                contact.phoneNumber = cursor.getString(1);
                // ContactEntry.equals needs a number.
                if (TextUtils.isEmpty(contact.phoneNumber)) {
                    continue;
                }
                // Matched against the stored entries through ContactEntry.equals. A stored number
                // that is no longer in the contacts does not appear, and so it is dropped on the
                // next OK.
                contact.checked = stored.contains(contact);
                checked += contact.checked ? 1 : 0;
                contacts.add(contact);
            }
            cursor.close();
        }
        final ContactListAdapter adapter = new ContactListAdapter(getContext());
        adapter.setContacts(contacts);
        // setContacts starts the count at 0 whatever is checked.
        adapter.setSelectedCount(checked);

        ListView list = new ListView(getContext());
        list.setAdapter(adapter);
        // The title starts with the count found above and follows each toggle through the item
        // listener below.
        final AlertDialog dialog = new AlertDialog.Builder(getContext())
                .setTitle(getString(R.string.contacts_selected, checked))
                .setView(list)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.ok, (d, which) -> {
                    // Each checked entry becomes one line of its toString, so two checked contacts
                    // give two lines, each ending in a newline, which getContactList's split reads
                    // back.
                    StringBuilder lines = new StringBuilder();
                    for (ContactEntry contact : adapter.contacts) {
                        if (contact.checked) {
                            lines.append(contact).append('\n');
                        }
                    }
                    // Cancel leaves the stored list as it was; only OK writes.
                    Prefs.putString(getContext(), key, lines.toString());
                })
                .show();
        // Needs the dialog returned by show, so that it can rewrite the title with the adapter's
        // current count.
        list.setOnItemClickListener((parent, view, position, id) -> {
            adapter.toggleItem(position);
            dialog.setTitle(getString(R.string.contacts_selected, adapter.getSelectedCount()));
        });
    }
}
