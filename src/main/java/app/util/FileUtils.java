/*
 * Helpers for the recordings folder and its files, most built around a file name that stores
 * metadata between marker tokens: buildFileName writes the time in milliseconds between TP1 and
 * TP2, the number between TP3 and TP4, its note argument between TP4 and TP5, an empty slot
 * between TP5 and TP6 and "0" between TP6 and TP7. Parsers read these slots back with indexOf, and
 * rename methods rebuild one slot and rename the file, so a format change must be made on both
 * sides. Contact lookup, formatting, sharing, toasts and ad items for lists are also here.
 */
package app.util;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.Contacts;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import app.base.ui.Counter;
import app.callback.RecordCallback;
import app.model.Recording;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.drasator.acr.R;
import com.drasator.autocallrecorder.activities.SplashActivityV3;
import com.drasator.autocallrecorder.receiver.OutgoingReceiver;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Collection of files related utilities.
 */
public class FileUtils {
    /**
     * Default base folder, computed once at class load; PREF_RECORDING_PATH overrides it.
     */
    public static final String RECORDING_DIR = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Acme AutoCallRecorder";

    public static String getContactName(Context context, String number) {
        // Stays empty when there is no match or any step throws, since both catches swallow
        // errors.
        String contactName = "";
        try {
            Uri contactUri = Contacts.Phones.CONTENT_FILTER_URL;
            String[] projection = {Contacts.PeopleColumns.NAME};

            try {
                // Reflection selects PhoneLookup's filter URI and display_name column when that
                // class exists; if it or its field is missing, the Contacts.Phones URI and name
                // column stay in use.
                Class<?> phoneLookup = Class.forName("android.provider.ContactsContract$PhoneLookup");

                // The field is static, so the object passed to get is ignored.
                contactUri = (Uri) phoneLookup.getField("CONTENT_FILTER_URI").get(contactUri);
                projection = new String[]{"display_name"};

            } catch (Exception e) {
            }

            Uri lookupUri = Uri.withAppendedPath(contactUri, Uri.encode(number));
            Cursor cursor = context.getContentResolver().query(lookupUri, projection, null, null, null);
            if (cursor.moveToFirst()) {
                // Index 0 fits either projection, since each asks for a single column.
                int nameIndex = 0;
                contactName = cursor.getString(nameIndex);
            }
            cursor.close();
        } catch (Exception e) {
        }
        return contactName;
    }

    public static String formatTime(Date date) {
        // hh is the 12-hour clock and the default locale applies, e.g. 14:05 prints "02:05 PM" in
        // English.
        return new SimpleDateFormat("hh:mm a").format(date);
    }

    public static boolean isMatchingOutgoingNumber(String filename) {
        try {
            // Reads the TP4..TP5 slot, which for a name from buildFileName holds its note
            // argument; markers that make substring throw give false.
            int startIndex = filename.indexOf("TP4") + 3;
            int endIndex = filename.indexOf("TP5");
            String matching = filename.substring(startIndex, endIndex);
            return matching.equals(OutgoingReceiver.INCOMING_TYPE);
        } catch (Exception e) {
            return false;
        }
    }

    public static String getNumberFromFileName(String filename) {
        try {
            // Example: "…TP3+15551234567TP4…" gives "+15551234567"; markers that make substring
            // throw give null.
            int startIndex = filename.indexOf("TP3") + 3;
            int endIndex = filename.indexOf("TP4");
            return filename.substring(startIndex, endIndex);
        } catch (Exception e) {
            return null;
        }
    }

    public static String getNoteFromFileName(String filename) {
        return extractNote(filename);
    }

    public static String extractNote(final String filename) {
        // Checks both markers and returns null instead of relying on substring throwing.
        final int startIndex = filename.indexOf("TP5");
        final int endIndex = filename.indexOf("TP6");
        if (startIndex >= 0 && endIndex >= 0) {
            return filename.substring(startIndex + 3, endIndex);
        }
        return null;
    }

    public static String getRecordingsDirectory(Context context) {
        // The preference chooses a plain folder name or one with a leading dot, which marks a
        // hidden folder on Unix-like systems.
        boolean showFile = Prefs.getBoolean(context, "PREF_SHOW_SOUND_FILE", false);
        String sUserPath = Prefs.getString(context, "PREF_RECORDING_PATH", RECORDING_DIR);
        String sDir = showFile ? sUserPath + File.separator + "Acme Recordings" : sUserPath + File.separator + ".Acme Recordings";
        File fileDir = new File(sDir);
        if (fileDir.exists()) {
            return fileDir.getAbsolutePath();
        } else {
            // The mkdirs result is not checked, so the path is returned even if the folder could
            // not be made.
            fileDir.mkdirs();
            return fileDir.getAbsolutePath();
        }
    }

    public static void startMainActivity(Context context) {
        ComponentName comp = new ComponentName(context, SplashActivityV3.class);
        Intent mainIntent = new Intent(Intent.ACTION_MAIN).setComponent(comp);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(mainIntent);
    }

    public static String buildNotePath(String oFile, String note) {
        String filePath = oFile;
        File file = FileUtils.renameWithNote(new File(filePath), note);
        filePath = file.getAbsolutePath();
        return filePath;
    }

    public static File[] listRecordings(Context context) {
        // listFiles gives null when the folder does not exist or cannot be read.
        return getRecordingsFolder(context).listFiles();
    }

    public static File getRecordingsFolder(Context context) {
        // showFile is the negated preference here, so the swapped branches resolve to the same
        // folder as getRecordingsDirectory; unlike that method, this one never creates it.
        boolean showFile = !Prefs.getBoolean(context, "PREF_SHOW_SOUND_FILE", false);
        String sUserPath = Prefs.getString(context, "PREF_RECORDING_PATH", RECORDING_DIR);
        String sDir = showFile ? sUserPath + File.separator + ".Acme Recordings" : sUserPath + File.separator + "Acme Recordings";
        return new File(sDir);
    }

    /**
     * The whole days elapsed since date are compared. For example, a date 5 days ago with days=3
     * gives 5 > 3, so the result is true. A null date or negative days gives false.
     */
    public static boolean isDateOlderThanDays(Date date, int days) {
        if (date == null) return false;
        if (days < 0) return false;
        // toDays truncates, so 3 days and 23 hours counts as 3 and is not older than 3.
        return TimeUnit.MILLISECONDS.toDays(System.currentTimeMillis() - date.getTime()) > days;
    }

    public static String buildRecordingPath(Context context, String number, String note, final int outputFormat) {
        String filePath = getRecordingsDirectory(context);
        String extension = getExtensionForFormat(outputFormat);
        String fileName = buildFileName(number, note);
        // Example: number "123", note "x" and MPEG_4 give
        // <dir>/recording-acme-1-TP1<millis>TP2TP3123TP4xTP5TP60TP7.mp4.
        return filePath + File.separator + fileName + extension;
    }

    public static boolean isStarredFileName(final String filepath) {
        int startIndex = filepath.indexOf("TP6");
        // Names from buildFileName hold "0" here and setStarred switches it to "1" or back; any
        // other value counts as not starred.
        if (startIndex == -1) return false;
        startIndex += 3;
        int endIndex = filepath.indexOf("TP7");
        if (endIndex == -1) return false;
        String starred = filepath.substring(startIndex, endIndex);
        return "1".equals(starred);
    }

    public static Date parseDateFromFileName(String filename) {
        try {
            int startIndex = filename.indexOf("TP1");
            int endIndex = filename.indexOf("TP2");
            if (startIndex >= 0 && endIndex >= 0) {
                String oDate = filename.substring(startIndex + 3, endIndex);
                // The slot holds System.currentTimeMillis() from buildFileName, so it maps
                // straight to a Date; a non-numeric value throws and gives null.
                long unixValue = Long.parseLong(oDate);
                Date date = new Date(unixValue);
                return date;
            } else {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String getDurationString(File file) {
        // Starts as "00:00:00" so a file whose metadata cannot be read still gets a duration
        // string.
        String duration = formatDuration(0);
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(file.getAbsolutePath());
            // The duration arrives as milliseconds in a string; a null value makes parseLong throw
            // and the default stays.
            String timeInmillisec = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            retriever.release();
            duration = formatDuration(Long.parseLong(timeInmillisec));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return duration;
    }

    public static String formatDate(Date date) {
        try {
            // A single space, not an empty string, stands for a null date or a formatting failure.
            if (date == null) return " ";
            return new SimpleDateFormat("MMM dd, yyyy").format(date);
        } catch (Exception e) {
            return " ";
        }
    }

    @SuppressWarnings("ResultOfMethodCallIgnored")
    public static void moveFile(File from, File to) {
        try {
            // Returns without copying when either side is a directory or to exists and canWrite()
            // is false for it.
            if (from.isDirectory() || to.isDirectory() || (to.exists() && !to.canWrite())) {
                return;
            }

            // The target folder is created first so FileOutputStream can open the new file.
            File to_dir = new File(to.getParent());
            if (!to_dir.exists()) {
                to_dir.mkdirs();
            }
            try (InputStream in = new FileInputStream(from);
                 OutputStream out = new FileOutputStream(to)) {
                // Copies in 1 KB chunks; try-with-resources closes both streams before the source
                // is deleted.
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) != -1) {
                    out.write(buf, 0, len);
                }

                out.flush();
            }
            // Reached only when the copy finished without an exception, so a failed copy leaves
            // the source in place.
            from.delete();
        } catch (FileNotFoundException ex) {
            Log.e("tag", ex.getMessage());
        } catch (Exception e) {
            Log.e("tag", e.getMessage());
        }
    }

    public static boolean isOutsideIndia(Context context) {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String countryCodeValue = manager.getNetworkCountryIso();
        // True for any network country code other than "in", compared ignoring case.
        return !countryCodeValue.equalsIgnoreCase("in");
    }

    public static File normalizeFileName(File oFile) {
        // An empty note empties the TP5..TP6 slot.
        return FileUtils.renameWithNote(oFile, "");
    }

    public static File renameWithNote(File file, final String note) {
        if (!file.exists()) {
            return file;
        }

        String sFile = file.getAbsolutePath();
        // Keeps everything through TP5; without TP5, indexOf gives -1 and the +3 keeps only the
        // first two characters.
        String firstPart = sFile.substring(0, sFile.indexOf("TP5") + 3);
        int secondIndex = sFile.indexOf("TP6");
        String secondPart = secondIndex == -1 ? "TP6" + sFile.substring(firstPart.length()) : sFile.substring(secondIndex);

        // Example: "aTP5bTP6c" with note "n" becomes "aTP5nTP6c"; without TP6, "aTP5b" becomes
        // "aTP5nTP6b", keeping the old text after the new marker.
        String filePath = firstPart + note + secondPart;
        File newFile = new File(filePath);
        // A failed rename returns the original File, so callers can compare the result with the
        // input.
        return file.renameTo(newFile) ? newFile : file;
    }

    public static void shareFiles(Context context, ArrayList<Uri> uris) {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                Method method = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
                method.invoke(null);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        try {
            Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                    | Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setType("audio/*");
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            context.startActivity(Intent.createChooser(intent, context.getResources().getString(R.string.share_recording_via)));


        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void shareFile(Context context, File file) {
        ArrayList<Uri> uris = new ArrayList<Uri>();
        Uri uri = Uri.fromFile(file);
        uris.add(uri);
        shareFiles(context, uris);
    }

    public static String formatDuration(long duration) {
        // Example: 3,725,000 ms gives 1 hour with 125,000 ms left, then 2 minutes and 5 seconds,
        // "01:02:05"; hours above 99 simply print more digits.
        final int hours = (int) (duration / (3600 * 1000));
        duration %= 3600 * 1000;
        final int minutes = (int) (duration / (60 * 1000));
        final int seconds = (int) ((duration % (60 * 1000)) / 1000);
        return String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds);
    }


    /**
     * With this spacing the first ad follows index 10,000,000, so a list of up to ten million
     * items gets no ad inside it.
     */
    private static final int AD_POSITION = 10000000;

    // Insert the ads in the list
    @SuppressWarnings("ConstantConditions")
    public static <T extends Counter> void fillWithAds(List<T> fromList, List<T> toList, Class<T> clazz) {
        // toList is cleared first, so it ends as fromList plus ads; a null or empty fromList
        // yields just one ad item.
        toList.clear();
        if (fromList == null || fromList.size() == 0) {
            T ad = createAdItem(clazz);
            if (ad != null) toList.add(ad);
            return;
        }
        int count = fromList.size();
        int index = AD_POSITION;
        for (int i = 0; i < count; i++) {
            Counter element = fromList.get(i);
            // Elements are added by reference, not copied.
            toList.add((T) element);
            if (i == index) {
                T ad = createAdItem(clazz);
                if (ad != null) toList.add(ad);
                index += AD_POSITION;
            }
        }
    }

    // Create generic ad object
    public static <T extends Counter> T createAdItem(Class<T> clazz) {
        T item = null;
        try {
            // Needs an accessible no-argument constructor; an InstantiationException or
            // IllegalAccessException is printed and leaves null, so no ad is added.
            item = clazz.newInstance();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        if (item != null) {
            item.setViewType(1);
            return item;
        } else {
            return null;
        }
    }

    /**
     * Fills number, contact name, outgoing flag and note from the file name, so data.file must be
     * set; date, starred and duration are left to other methods, and each call runs a contacts
     * query.
     */
    public static Recording populateRecording(Context context, Recording data) {
        String name = data.file.getName();
        data.number = getNumberFromFileName(name);
        data.contactName = getContactName(context, data.number);
        data.outgoing = isMatchingOutgoingNumber(name);
        data.note = getNoteFromFileName(data.file.getName());
        return data;
    }

    // Notify the media scanner
    public static void scanFiles(Context context, String[] sFiles) {
        if (sFiles != null && sFiles.length != 0) {
            // Null path types and callback mean the scan runs with types inferred and no
            // completion report; a null or empty array skips it.
            MediaScannerConnection.scanFile(context, sFiles, null, null);
        }
    }

    // Rename the file and notify the listener with the updated Recording object
    public static void renameRecording(Recording data, String number, RecordCallback listener) {
        String filePath = data.file.getAbsolutePath();
        String newPath;
        // Only the TP3..TP4 slot is rebuilt: the old number may also stand in the time stamp.
        int maxIndex = filePath.indexOf("TP3");
        // TP3 and TP4 must both appear in the path, or substring throws.
        String pathPart = filePath.substring(0, maxIndex);
        pathPart += "TP3";
        newPath = pathPart + number;
        int startIndex = filePath.indexOf("TP4");
        newPath += filePath.substring(startIndex);
        File file = new File(newPath);
        // On a failed rename the Recording is unchanged and the listener is not called.
        if (data.file.renameTo(file)) {
            data.file = file;
            data.number = number;
            if (listener != null) listener.onRecordSelected(data);
        }
    }

    public static boolean isPieOrLater() {
        return android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
    }

    /**
     * Creates a file for recording.
     */
    public static File createRecordingFile(Context context, String number, String note, int outputFormat) {
        String filePath = buildRecordingPath(context, number, note, outputFormat);
        return TextUtils.isEmpty(filePath) ? null : new File(filePath);
    }

    // Build the file name using the metadata
    public static String buildFileName(final String number, final String note) {
        // The millisecond time stamp keeps names built at different moments apart; the note slot
        // after TP5 starts empty and the starred slot "0".
        return "recording-acme-1-TP1" + System.currentTimeMillis()
                + "TP2TP3" + number
                + "TP4" + note
                + "TP5TP60TP7";
    }

    public static void showToast(View v, int stringRes) {
        // Resolves the string through v, so v must not be null here, unlike the String overload
        // that returns on null.
        showToast(v, v.getContext().getResources().getString(stringRes));
    }

    public static void showToast(View v, String s) {
        if (v == null || TextUtils.isEmpty(s)) return;
        Context context = v.getContext();
        Toast.makeText(context, s, Toast.LENGTH_SHORT).show();
    }

    /**
     * Returns a Color based on the API level.
     */
    public static int getColorCompat(Context context, int colorRes) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            // Context.getColor exists from API 23; older versions use the Resources method.
            return context.getColor(colorRes);
        } else {
            return context.getResources().getColor(colorRes);
        }
    }

    public static boolean shouldShowPermissionRationale(Activity context, String permission) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return context.shouldShowRequestPermissionRationale(permission);
        } else {
            // Before API 23 permissions are granted at install, so no rationale applies.
            return false;
        }
    }

    public static void setStarred(Recording data, boolean starred) {
        String starredStr = starred ? "1" : "0";
        String oldPath = data.file.getAbsolutePath();
        // TP6 and TP7 must both appear, or substring throws; example "…TP60TP7.mp4" with starred
        // true becomes "…TP61TP7.mp4".
        int maxIndex = oldPath.indexOf("TP6");
        String pathPart = oldPath.substring(0, maxIndex);
        pathPart += "TP6";
        String newPath = pathPart + starredStr;
        int startIndex = oldPath.indexOf("TP7");
        newPath += oldPath.substring(startIndex);

        File file = new File(newPath);
        // Only data.file changes on success; the Recording's starred field is not updated here.
        if (data.file.renameTo(file)) {
            data.file = file;
        }
    }

    public static void logAnalyticsEvent(FirebaseAnalytics analytics, String paramName, int value, String eventName) {
        Bundle bundle = new Bundle();
        bundle.putInt(paramName, value);
        analytics.logEvent(eventName, bundle);
    }

    public static String getExtensionForFormat(final int outputFormat) {
        String extension;
        switch (outputFormat) {
            case MediaRecorder.OutputFormat.THREE_GPP:
                extension = ".3gpp";
                break;
            case MediaRecorder.OutputFormat.MPEG_4:
                extension = ".mp4";
                break;
            case MediaRecorder.OutputFormat.AMR_NB:
                extension = ".amr";
                break;
            default:
                // Unknown formats get no extension, so the file name ends at TP7.
                extension = "";
                break;
        }
        return extension;
    }
}
