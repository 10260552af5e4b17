/*
 * Serializable contact with a name and phone number whose equality ignores spaces and compares
 * only the last ten characters of each number, so a number with or without a country prefix
 * matches.
 */
package app.model;

import java.io.Serializable;

/**
 * Model class for a contact entry
 */
public class ContactEntry implements Serializable {
    public String name;
    public String phoneNumber;
    /**
     * Transient, so the checked flag is not serialized and reads false after deserialization.
     */
    public transient boolean checked;

    @Override
    public boolean equals(Object o) {
        String number = phoneNumber;
        String other = ((ContactEntry) o).phoneNumber;
        number = number.replace(" ", "");
        other = other.replace(" ", "");
        // Example: "+1 555 123 4567" loses its spaces to "+15551234567", then keeps the last ten,
        // "5551234567".
        number = number.length() > 10 ? number.substring(number.length() - 10) : number;
        other = other.length() > 10 ? other.substring(other.length() - 10) : other;
        return number.equals(other);
    }

    @Override
    public int hashCode() {
        // The same last ten characters as equals compares.
        String number = phoneNumber.replace(" ", "");
        return (number.length() > 10 ? number.substring(number.length() - 10) : number).hashCode();
    }

    @Override
    public String toString() {
        return name + ";" + phoneNumber;
    }
}
