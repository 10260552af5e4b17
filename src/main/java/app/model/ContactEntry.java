package app.model;

import java.io.Serializable;

/**
 * Model class for a contact entry
 */
public class ContactEntry implements Serializable {
    public String name;
    public String phoneNumber;
    public transient boolean checked;

    /**
     * Numbers match when their last ten characters, with spaces removed, agree. For example, "+1
     * 555 123 4567" becomes "+15551234567", then "5551234567", which equals "5551234567".
     */
    @Override
    public boolean equals(Object o) {
        String p0 = phoneNumber;
        String p1 = (((ContactEntry) o)).phoneNumber;
        p0 = p0.replace(" ", "");
        p1 = p1.replace(" ", "");
        p0 = p0.length() > 10 ? p0.substring(p0.length() - 10) : p0;
        p1 = p1.length() > 10 ? p1.substring(p1.length() - 10) : p1;
        return p0.equals(p1);
    }

    @Override
    public int hashCode() {
        // The same last ten characters as equals compares.
        String p = phoneNumber.replace(" ", "");
        return (p.length() > 10 ? p.substring(p.length() - 10) : p).hashCode();
    }

    @Override
    public String toString() {
        return name + ";" + phoneNumber;
    }
}
