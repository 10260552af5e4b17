package com.amulyakhare.textdrawable.util;

/**
 * Stand-in for the letter-avatar library's colour picker (ColorGenerator): picks one of a fixed set
 * of readable mid-tone colours by the key's hash, so the same key always gets the same colour.
 */
public class ColorGenerator {

    public static final ColorGenerator MATERIAL = new ColorGenerator();

    private static final int[] PALETTE = {
            0xFFE57373, // red
            0xFFF06292, // pink
            0xFFBA68C8, // purple
            0xFF7986CB, // indigo
            0xFF4FC3F7, // light blue
            0xFF4DB6AC, // teal
            0xFF81C784, // green
            0xFFFF8A65, // deep orange
    };

    public int getColor(Object key) {
        // A null key gets PALETTE[0] here. The library's getColor throws on a null key.
        int hash = key == null ? 0 : key.hashCode();
        return PALETTE[(hash & 0x7FFFFFFF) % PALETTE.length];
    }
}
