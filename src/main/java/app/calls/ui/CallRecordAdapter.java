/*
 * Feeds an AdapterView with call recordings, where each Recording's view type picks either a
 * recording row (type 0) or an ad banner row. setRecords copies the given list into records,
 * passes it to RecordManager and resets one checked flag per record. getView reuses rows through
 * an ItemHolder kept in the view tag: rows whose details are loaded are filled at once by
 * bindItem, and the others go to ImageLoader with the holder, whose bindRecording callback later
 * binds whatever record sits at the holder's position. selectionMode swaps the favourite and play
 * buttons for a checkbox, and the holder turns clicks into edit, play and favourite actions on the
 * tagged Recording.
 */
package app.calls.ui;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.drasator.acr.R;

import app.base.ui.BaseActivity;
import app.callback.RecordingCallbacks;
import app.model.Recording;
import app.settings.RecordingListFragment;
import app.util.FileUtils;
import app.util.ImageLoader;
import app.util.ItemCallback;
import app.util.LogUtils;
import app.util.Prefs;
import app.util.RecordManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CallRecordAdapter extends BaseAdapter {


    /**
     * Taken from the fragment once at construction, and also cast to BaseActivity for ads, dialogs
     * and toasts, so it must be one.
     */
    public final Activity activity;
    public final LayoutInflater inflater;
    /**
     * Cleared and refilled in place by setRecords rather than replaced, so references handed out
     * by getRecords follow the current contents.
     */
    public List<Recording> records = new ArrayList<>();
    /**
     * One flag per record, indexed by list position. It is reallocated all false whenever the
     * record count changes, so selections do not survive setRecords or removeAt.
     */
    public boolean[] checkedStates = new boolean[0];
    /**
     * Read only when rows are bound. setSelectionMode does not refresh the list, so callers must
     * trigger a redraw after changing it.
     */
    public boolean selectionMode = false;
    public final RecordingListFragment fragment;
    public final boolean showAds;
    public FirebaseAnalytics analytics;

    /**
     * The fragment must already be attached, because a null getActivity here would make the
     * getSystemService call throw.
     */
    public CallRecordAdapter(RecordingListFragment recordingListFragment, boolean showAds, FirebaseAnalytics analytics) {
        this.fragment = recordingListFragment;
        this.activity = recordingListFragment.getActivity();
        this.inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.showAds = showAds;
        this.analytics = analytics;

    }

    /**
     * Replaces the shown records. When ads are off, the stored counter under this key is first
     * reset to zero.
     */
    public void setRecords(List<Recording> list) {
        if (!this.showAds) {
            Prefs.putInt(this.activity, "PREF_NOTICICATION_COUNT", 0);
        }

        this.records.clear();
        this.records.addAll(list);
        // RecordManager is given the adapter's own list, not the argument.
        RecordManager.getInstance().setRecords(records);
        // A fresh array, all false: for example, 5 records give 5 unchecked flags, whatever was
        // selected before.
        this.checkedStates = new boolean[this.records.size()];
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so they change whenever records are inserted or removed.
        return position;
    }

    /**
     * Sets every row's flag at once. It does not turn on selection mode, so the checkboxes show
     * only if that mode is already on.
     */
    public void selectAll(boolean checked) {
        Arrays.fill(this.checkedStates, checked);
        notifyDataSetChanged();
    }

    @Override
    public int getViewTypeCount() {
        // ListView recycles views per type, so every Recording.getViewType must return 0 or 1.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return this.records.get(position).getViewType();
    }

    @Override
    public Object getItem(int position) {
        // records starts non-null but is a public field, so this guard and the one in getCount
        // stay.
        if (!(this.records != null)) {
            return null;
        }

        return this.records.get(position);
    }

    @Override
    public int getCount() {
        return this.records != null ? this.records.size() : 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ItemHolder itemHolder = null;
        LinearLayout linearLayout;
        // Type 0 is a recording row, and every other type falls through to the ad branch below.
        if (getItemViewType(position) == 0) {
            if (view == null) {
                // Inflated without a parent, so the root's layout parameters from XML are not
                // applied.
                view = this.inflater.inflate(R.layout.view_call_record_list_item, null);
                itemHolder = new ItemHolder(view, fragment, this, analytics);
                view.setTag(itemHolder);
            } else if (view.getTag() != null) {
                itemHolder = (ItemHolder) view.getTag();
            }

            // A recycled view with no tag cannot be bound and is returned as it is.
            if (itemHolder == null) {
                return view;
            }

            // Stored before binding so that the later bindRecording callback and the play click
            // use this row's current position.
            itemHolder.setPosition(position);
            // Any failure while binding, such as an index past checkedStates, is printed, and the
            // partly bound view is still returned.
            try {
                Recording recording = records.get(position);

                if (recording.getViewType() == 0) {
                    // Rows with their details loaded bind at once. The others are handed to
                    // ImageLoader together with the holder.
                    if (recording.detailsLoaded) {
                        bindItem(itemHolder, recording);
                    } else {
                        ImageLoader.of(this.activity).loadInto(itemHolder, recording);
                    }

                    // Outgoing and incoming calls get different highlight colours, which are set
                    // on every bind because views are reused.
                    if (recording.outgoing) {
                        itemHolder.rowHighlighter.setBackgroundColor(activity.getResources().getColor(R.color.outgoing_call_color));
                    } else {
                        itemHolder.rowHighlighter.setBackgroundColor(activity.getResources().getColor(R.color.incoming_call_color));
                    }

                    if (selectionMode) {
                        itemHolder.checkBox.setVisibility(View.VISIBLE);
                        itemHolder.favButton.setVisibility(View.INVISIBLE);
                        itemHolder.playButton.setVisibility(View.INVISIBLE);
                        // The position is valid only while the array matches the records.
                        // setRecords and removeAt reallocate it for this reason.
                        if (checkedStates[position] == true) {
                            itemHolder.checkBox.setChecked(true);
                        } else {
                            itemHolder.checkBox.setChecked(false);
                        }
                        itemHolder.rowSelector.setVisibility(View.VISIBLE);
                        itemHolder.rowSelector.setSelected(this.checkedStates[position]);
                    } else {
                        itemHolder.checkBox.setVisibility(View.INVISIBLE);
                        itemHolder.favButton.setVisibility(View.VISIBLE);
                        itemHolder.playButton.setVisibility(View.VISIBLE);
                        // Clears the selection visuals so that a row recycled out of selection
                        // mode does not keep them.
                        itemHolder.rowSelector.setSelected(false);
                        itemHolder.rowSelector.setVisibility(View.GONE);
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return view;
        }

        // Ad rows keep their banner container in the tag, not an ItemHolder.
        if (view == null) {
            view = this.inflater.inflate(R.layout.view_ads, null);
            linearLayout = view.findViewById(R.id.adsbanner);
            view.setTag(linearLayout);
        } else {
            linearLayout = (LinearLayout) view.getTag();
        }
        // The container is emptied and a new ad view from the activity is added on each bind, so a
        // row never holds more than one ad.
        if (linearLayout.getChildCount() > 0) {
            linearLayout.removeAllViews();
        }
        linearLayout.addView(((BaseActivity) activity).createAdViewSide());

        return view;
    }

    /**
     * Drops one record and resets all checked flags. An out-of-range position throws from the
     * list.
     */
    public void removeAt(int position) {
        this.records.remove(position);
        this.checkedStates = new boolean[records.size()];
        notifyDataSetChanged();
    }


    /**
     * Returns the live list, not a copy, so callers that change it must keep checkedStates and the
     * view in step themselves.
     */
    public List<Recording> getRecords() {
        return records;
    }

    public void setSelectionMode(boolean mode) {
        this.selectionMode = mode;
    }

    /**
     * Caches a recording row's subviews, handles clicks on its buttons and acts as the callback
     * through which ImageLoader rows get bound later.
     */
    public static class ItemHolder
            implements RecordingCallbacks, View.OnClickListener {
        public ImageView appIcon;
        public ImageView appIconDefault;
        public LinearLayout numberLayout;
        public ImageView callTypeIcon;
        public TextView appName;
        public TextView number;
        public View rowHighlighter;
        public ImageView playButton;
        public ImageView favButton;
        public CheckBox checkBox;
        public TextView durationView;
        public TextView timeView;
        public TextView noteView;
        public View newBadge;
        public View rowSelector;
        public final RecordingListFragment fragment;
        public final CallRecordAdapter adapter;
        /**
         * Stored and returned through setViewRef and getViewRef for callers of the callback, and
         * not read elsewhere in the holder.
         */
        public WeakReference<ItemCallback> listenerRef;
        /**
         * The last position set by getView. It may be stale once the row is recycled or the
         * records change.
         */
        public int position;
        public FirebaseAnalytics analytics;


        /**
         * Subviews are looked up once here. numberLayout becomes clickable, with its edit icon
         * shown, only when FileUtils.isPieOrLater returns true.
         */
        public ItemHolder(View view, RecordingListFragment recordingListFragment, CallRecordAdapter adapter, FirebaseAnalytics analytics) {

            this.fragment = recordingListFragment;
            this.adapter = adapter;
            this.appName = view.findViewById(R.id.appname);
            this.rowSelector = view.findViewById(R.id.row_selector);
            this.number = view.findViewById(R.id.number);
            this.appIcon = view.findViewById(R.id.appicon);
            this.appIconDefault = view.findViewById(R.id.appIconDefault);
            this.callTypeIcon = view.findViewById(R.id.iv_call_type);
            this.numberLayout = view.findViewById(R.id.ll_number);
            this.rowHighlighter = view.findViewById(R.id.row_highliter);
            this.checkBox = view.findViewById(R.id.checkbox);
            this.playButton = view.findViewById(R.id.play);
            this.favButton = view.findViewById(R.id.fav);
            this.timeView = view.findViewById(R.id.tv_time);
            this.noteView = view.findViewById(R.id.tv_location);
            this.durationView = view.findViewById(R.id.tv_duration);
            this.newBadge = view.findViewById(R.id.tv_new);
            this.analytics = analytics;

            if (FileUtils.isPieOrLater()) {
                this.numberLayout.setOnClickListener(this);
                this.numberLayout.findViewById(R.id.iv_edit).setVisibility(View.VISIBLE);
            } else {
                this.numberLayout.findViewById(R.id.iv_edit).setVisibility(View.GONE);
            }
            this.playButton.setOnClickListener(this);
            this.favButton.setOnClickListener(this);
        }

        /**
         * Dispatches by view id. Each action reads the Recording that bindItem left in that view's
         * tag, so edit and play clicks before binding do nothing.
         */
        @Override
        public void onClick(View view) {
            if (view.getId() == numberLayout.getId()) {

                Object tag = this.numberLayout.getTag();
                if (tag instanceof Recording) {
                    ((BaseActivity) view.getContext()).showEditNumberDialog((Recording) tag, fragment);
                }
            } else if (view.getId() == this.playButton.getId()) {

                FileUtils.logAnalyticsEvent(analytics, "RecordingFragment_ListItem_playclcik", view.getId(), "AN_CLick_on_recorded_list_item_play_button");
                Object tag = this.playButton.getTag();
                if (tag instanceof Recording) {
                    Recording recording = (Recording) tag;
                    // Plays using the holder's stored position, which getView refreshes on every
                    // bind.
                    fragment.playRecording(recording, this.position);
                }
            } else if (view.getId() == this.favButton.getId()) {

                FileUtils.logAnalyticsEvent(analytics, "RecordingFragment_ListItem_Favoriteclcik", view.getId(), "AN_Favorite_item_click");
                Object tag = this.favButton.getTag();
                Recording recording = (Recording) tag;

                // Starred state lives in the file name, so the toggle reads it from the path,
                // flips it and sets the icon and toast to match.
                if (tag instanceof Recording) {
                    if (FileUtils.isStarredFileName(recording.file.getAbsolutePath())) {
                        FileUtils.setStarred(recording, false);
                        favButton.setBackground(fragment.getResources().getDrawable(R.drawable.favorate));
                        ((BaseActivity) view.getContext()).showToastOnView(view, view.getContext().getResources().getString(R.string.remove_fav));

                    } else {
                        FileUtils.setStarred(recording, true);
                        favButton.setBackground(fragment.getResources().getDrawable(R.drawable.favorite_press));
                        ((BaseActivity) view.getContext()).showToastOnView(view, view.getContext().getResources().getString(R.string.add_fav));
                    }
                } else {
                    FileUtils.setStarred(recording, false);
                    favButton.setBackground(fragment.getResources().getDrawable(R.drawable.favorate));
                    ((BaseActivity) view.getContext()).showToastOnView(view, view.getContext().getResources().getString(R.string.failed_fav_rename));
                }

            }


        }

        /**
         * Ignores its argument and rebinds whatever record the adapter holds at this holder's
         * position, so a holder recycled to another row shows that row. For example, position 7 in
         * a list of 5 makes getItem throw, and the last record, index 4, is bound instead.
         */
        @Override
        public void bindRecording(Recording recording) {
            Object item;
            try {
                item = adapter.getItem(this.position);
            } catch (Exception e) {
                // Position is stale: fall back to the last item, if any.
                if (adapter.records != null && adapter.records.size() > 0) {
                    item = adapter.getItem(adapter.records.size() - 1);
                } else {
                    item = null;
                }
            }
            // Ad items are skipped, and only type 0 records are bound.
            if ((item != null) && (item instanceof Recording)) {
                Recording current = (Recording) item;
                if (current.getViewType() == 0) {
                    CallRecordAdapter.bindItem(this, current);
                }

            }
        }

        @Override
        public void setViewRef(WeakReference<ItemCallback> viewRef) {
            this.listenerRef = viewRef;
        }

        @Override
        public WeakReference<ItemCallback> getViewRef() {
            return this.listenerRef;
        }

        public void setPosition(int position) {
            this.position = position;
        }
    }

    /**
     * Static, so both getView and the holder's callback can use it. The tags are set first because
     * the click handlers read the Recording from them.
     */
    public static void bindItem(ItemHolder itemHolder, Recording recording) {
        itemHolder.numberLayout.setTag(recording);
        itemHolder.favButton.setTag(recording);
        itemHolder.playButton.setTag(recording);
        itemHolder.timeView.setText(recording.dateText + "");
        itemHolder.timeView.setVisibility(View.VISIBLE);

        // The star icon mirrors the starred state encoded in the file name.
        if (FileUtils.isStarredFileName(recording.file.getAbsolutePath())) {
            itemHolder.favButton.setBackground(itemHolder.fragment.getResources().getDrawable(R.drawable.favorite_press));
        } else {
            itemHolder.favButton.setBackground(itemHolder.fragment.getResources().getDrawable(R.drawable.favorate));
        }

        // With no duration text, the duration and call-type icon are hidden.
        if (TextUtils.isEmpty(recording.durationText)) {
            itemHolder.durationView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            itemHolder.durationView.setVisibility(View.GONE);
            itemHolder.callTypeIcon.setVisibility(View.GONE);
        } else {
            itemHolder.callTypeIcon.setVisibility(View.VISIBLE);
            itemHolder.durationView.setVisibility(View.VISIBLE);
            itemHolder.callTypeIcon.setImageResource(recording.outgoing ? R.drawable.ic_communication_call_received : R.drawable.ic_communication_call_made);
            // For example, durationText 01:05 and timeText 10:30 show as "01:05 (10:30) ", with a
            // trailing space.
            itemHolder.durationView.setText(recording.durationText + " (" + recording.timeText + ") ");
        }

        if (TextUtils.isEmpty(recording.note)) {
            itemHolder.noteView.setVisibility(View.GONE);
        } else {
            itemHolder.noteView.setVisibility(View.VISIBLE);
            itemHolder.noteView.setText(recording.note);
        }

        boolean hasContactName;
        // Exactly one of name and number is shown: the name when present, else the number.
        // hasContactName also decides the icon visibility below.
        if (TextUtils.isEmpty(recording.contactName)) {
            hasContactName = false;
            itemHolder.appName.setVisibility(View.GONE);
            itemHolder.number.setVisibility(View.VISIBLE);
        } else {
            hasContactName = true;
            itemHolder.number.setVisibility(View.GONE);
            itemHolder.appName.setVisibility(View.VISIBLE);
        }

        itemHolder.appName.setText(recording.contactName + "");
        itemHolder.number.setText(recording.number + "");

        LogUtils.log("changed...", "check pic:-" + recording.contactName + "  " + recording.avatar + "  " + recording.bitmap);

        // Reset first so that a recycled row that showed a bitmap gets the default image when this
        // record has none.
        itemHolder.appIconDefault.setImageResource(R.drawable.ic_image_timer_auto);

        // With a bitmap it is shown in appIconDefault and appIcon is hidden. Without one, appIcon
        // shows the letter avatar, and appIconDefault shows only when there is no contact name.
        if (recording.bitmap != null) {
            itemHolder.appIcon.setVisibility(View.GONE);
            itemHolder.appIconDefault.setVisibility(View.VISIBLE);
            itemHolder.appIconDefault.setImageBitmap(recording.bitmap);

        } else {
            if (hasContactName) {
                itemHolder.appIconDefault.setVisibility(View.GONE);
            } else {
                itemHolder.appIconDefault.setVisibility(View.VISIBLE);
            }
            itemHolder.appIcon.setVisibility(View.VISIBLE);
            itemHolder.appIcon.setImageDrawable(recording.avatar);
        }
    }


}
