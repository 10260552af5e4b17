/*
 * Finds a contact photo for a phone number in two queries: the phone filter URI yields the first
 * match's photo ID, ordered by display name, and that ID selects a row of the Data table whose
 * photo blob is decoded into a Bitmap. Null comes back when no contact matches, the contact has no
 * photo blob, or a query throws.
 */
package app.util;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;

/**
 * Utility class to fetch the contact photo for a phone number.
 */
public class ContactPhotos {

    public static final String[] PHOTO_ID_PROJECTION = new String[]{
            ContactsContract.Contacts.PHOTO_ID
    };

    public static final String[] PHOTO_DATA_PROJECTION = new String[]{
            ContactsContract.CommonDataKinds.Photo.PHOTO
    };

    public static Bitmap getContactPhoto(Context context, String phoneNumber) {
        ContentResolver cr = context.getContentResolver();
        Integer photoId = getPhotoId(cr, phoneNumber);
        if (photoId != null) {
            Bitmap bitmap = loadPhotoBitmap(cr, photoId);
            if (bitmap != null) {
                return bitmap;
            }
        }
        return null;
    }

    public static Integer getPhotoId(ContentResolver cr, String phoneNumber) {
        Uri numberUri = Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
        // Sorting by display name makes the alphabetically first contact win when several share
        // the number.
        Cursor cursor = cr.query(numberUri, PHOTO_ID_PROJECTION, null, null, ContactsContract.Contacts.DISPLAY_NAME + " ASC");
        try {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getInt(cursor.getColumnIndex(ContactsContract.Contacts.PHOTO_ID));
            } else {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Reached only when reading the cursor throws; the cursor has already been closed by
        // finally.
        return null;
    }

    public static Bitmap loadPhotoBitmap(ContentResolver cr, int photoId) {
        try {
            // PHOTO_ID is the _id of a Data row, so it is appended to the Data content URI.
            Cursor cursor = cr.query(ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, photoId), PHOTO_DATA_PROJECTION, null, null, null);
            Bitmap photoBitmap = null;
            // Only the first row is read; a null blob leaves the result null rather than decoding.
            if (cursor.moveToFirst()) {
                byte[] photoBlob = cursor.getBlob(0);
                if (photoBlob != null) {
                    photoBitmap = BitmapFactory.decodeByteArray(photoBlob, 0, photoBlob.length);
                }
            }
            cursor.close();
            return photoBitmap;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
