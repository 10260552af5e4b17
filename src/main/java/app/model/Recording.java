/*
 * Recording entry built on Counter that holds a recording file and the text, flags and images
 * shown for it; equality and hash use the file when one is set and fall back to Counter's
 * otherwise.
 */
package app.model;

import android.graphics.Bitmap;

import com.amulyakhare.textdrawable.TextDrawable;

import app.base.ui.Counter;

import java.io.File;
import java.io.Serializable;
import java.util.Date;

public class Recording extends Counter implements Serializable {
    public File file;
    public String contactName;
    public String number;
    public String timeText;
    public String dateText;
    public String note;
    public String durationText;
    public boolean outgoing;
    public boolean old;
    public boolean starred;
    public boolean detailsLoaded;
    public Date date;
    /**
     * Transient images are skipped by serialization and come back null, so they must be rebuilt
     * after a Recording is read back.
     */
    public transient TextDrawable avatar;
    public transient Bitmap bitmap;

    @Override
    public boolean equals(Object o) {
        if (file != null) {
            return file.equals(((Recording) o).file);
        } else {
            return super.equals(o);
        }
    }

    @Override
    public int hashCode() {
        if (file != null) {
            return file.hashCode();
        } else {
            return super.hashCode();
        }
    }
}
