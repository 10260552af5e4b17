/*
 * Backs a checkable contact list: getView inflates or reuses rows through a ViewHolder and shows
 * the name, the number and a round letter icon. Checked rows are marked with an accent selector
 * bar. Selection lives in each ContactEntry's checked flag, while selectedCount is moved by
 * setItemChecked and toggleItem and reset by clearSelection and setContacts. Icons are cached by
 * name plus number, so each pair builds its drawable once.
 */
package app.calls.ui;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.amulyakhare.textdrawable.util.ColorGenerator;
import com.drasator.acr.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import app.model.ContactEntry;
import app.util.FileUtils;

public class ContactListAdapter extends BaseAdapter {
    /**
     * Null until setContacts; getCount and getItem treat null as empty, but the selection methods
     * need the list set.
     */
    public ArrayList<ContactEntry> contacts;

    public LayoutInflater inflater = null;

    /**
     * Holds the holder of the row bound last; each getView call overwrites it.
     */
    public ContactListAdapter.ViewHolder holder;
    public TextDrawable.IBuilder iconFactory;
    public ColorGenerator colorGenerator = ColorGenerator.MATERIAL;

    /**
     * Keys join name and number with plain concatenation, e.g. "Ann" and "123" give "Ann123"; a
     * null name adds the text "null".
     */
    public Map<String, TextDrawable> iconCache;
    public int selectedCount = 0;

    public ContactListAdapter(Context context) {
        inflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);

        iconFactory = TextDrawable.builder().round();
        iconCache = new HashMap<>();
        selectedCount = 0;
    }

    /**
     * The count moves by one per call whatever the row's previous state, then is clamped: with 3
     * contacts and a count of 3, checking a row again gives 4, which becomes 3.
     */
    public void setItemChecked(int position, boolean isChecked) {
        contacts.get(position).checked = isChecked;
        if (isChecked) {
            selectedCount++;
        } else {
            selectedCount--;
        }
        // keep the counter within 0..contacts.size()
        selectedCount = selectedCount >= 0 ? selectedCount : 0;
        selectedCount = selectedCount > contacts.size() ? contacts.size() : selectedCount;
        notifyDataSetChanged();
    }

    /**
     * Goes through setItemChecked so the count and the list refresh follow the flip.
     */
    public void toggleItem(int position) {
        boolean currentState = contacts.get(position).checked;
        setItemChecked(position, !currentState);
    }

    @Override
    public int getCount() {
        return contacts != null ? contacts.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return contacts != null ? contacts.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (convertView == null) {
            view = inflater.inflate(
                    R.layout.view_contacts_list_item, null);

            holder = new ViewHolder();
            holder.noticesCard = view.findViewById(R.id.notices_card);
            holder.rowSelector = view.findViewById(R.id.row_selector);
            holder.nameView = view.findViewById(R.id.appname);
            holder.numberView = view.findViewById(R.id.number);
            holder.photoView = view.findViewById(R.id.appicon);
            holder.defaultIconView = view.findViewById(R.id.appIconDefault);

            view.setTag(holder);
        } else {
            holder = (ContactListAdapter.ViewHolder) view.getTag();
        }

        try {
            ContactEntry contact = contacts.get(position);

            // A missing name hides the name line and shows the default icon instead.
            boolean hasName = !TextUtils.isEmpty(contact.name);
            if (hasName) {
                holder.nameView.setVisibility(View.VISIBLE);
            } else {
                holder.nameView.setVisibility(View.GONE);
            }
            // Concatenating with "" turns a null name or number into the text "null"; for the
            // name, the view is GONE in that case.
            holder.nameView.setText("" + contact.name);

            holder.numberView.setText("" + contact.phoneNumber);

            if (hasName) {
                holder.defaultIconView.setVisibility(View.GONE);
            } else {
                holder.defaultIconView.setVisibility(View.VISIBLE);
            }

            if (iconCache.containsKey(contact.name + contact.phoneNumber)) {
                holder.photoView.setImageDrawable(iconCache.get(contact.name + contact.phoneNumber));
            } else {
                // The letter is the name's first character, or a space when the name is empty. The
                // color is taken from the MATERIAL palette keyed on the same name+number string,
                // so a contact keeps its color.
                TextDrawable drawable = iconFactory.build(TextUtils.isEmpty(contact.name) ? " " : String.valueOf(contact.name.charAt(0)),
                        colorGenerator.getColor(contact.name + contact.phoneNumber));
                iconCache.put(contact.name + contact.phoneNumber, drawable);
                holder.photoView.setImageDrawable(drawable);
            }

            // Visibility and background are both set on every bind because a recycled view still
            // carries the previous row's state.
            if (contact.checked) {
                holder.rowSelector.setVisibility(View.VISIBLE);
                holder.rowSelector.setBackgroundColor(FileUtils.getColorCompat(holder.rowSelector.getContext(), R.color.colorAccent));
            } else {
                holder.rowSelector.setVisibility(View.GONE);
                holder.rowSelector.setBackgroundColor(Color.TRANSPARENT);
            }
        } catch (Exception e) {
            // A failure while binding is printed and the view is returned with whatever was set
            // before it.
            e.printStackTrace();
        }

        return view;
    }

    public static class ViewHolder {
        public View rowSelector;
        public TextView nameView;
        public TextView numberView;

        public ImageView photoView;
        public ImageView defaultIconView;
        public View noticesCard;
    }

    public void clearSelection() {
        selectedCount = 0;
        // Resets the count and every flag together, so the two agree afterwards.
        for (ContactEntry contact : contacts) {
            contact.checked = false;
        }
        notifyDataSetChanged();
    }

    public int getSelectedCount() {
        return selectedCount;
    }

    public int setSelectedCount(int selectedCount) {
        this.selectedCount = selectedCount;
        // Returns the value just stored.
        return selectedCount;
    }

    public void setContacts(ArrayList<ContactEntry> contacts) {
        this.contacts = contacts;
        // Resets the count but not the new entries' checked flags, which stay as given.
        selectedCount = 0;
        notifyDataSetChanged();
    }

    /**
     * Only the flags change; selectedCount keeps its value, and setSelectedCount is the way to set
     * it to match.
     */
    public void setAllChecked(boolean isChecked) {
        for (ContactEntry contact : contacts) {
            contact.checked = isChecked;
        }
        notifyDataSetChanged();
    }
}
