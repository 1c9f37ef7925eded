/*
 * Holds one equalizer preset and turns its whole-dB band gains into the comma-joined text stored
 * in the database, and back.
 */
package model;

/**
 * An equalizer preset: a name and one whole-dB gain per band. id is the database row (0 for one
 * that is not stored, such as the "Custom" label); iconIndex indexes EqPresets.getIconResIds().
 */
public class Preset {
    private long id;
    private String name;
    private int[] bands;
    private int iconIndex;

    public Preset() {
        // A preset with no row, an empty name, no bands and icon index 0.
        this(0, "", new int[0], 0);
    }

    public Preset(long id, String name, int[] bands, int iconIndex) {
        this.id = id;
        this.name = name;
        this.bands = bands;
        this.iconIndex = iconIndex;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int[] getBands() {
        // Returns the preset's own array, so any change to it shows in this preset.
        return bands;
    }

    public int getIconIndex() {
        return iconIndex;
    }

    /** The bands as stored: whole dB joined with commas. */
    public static String joinBands(int[] bands) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < bands.length; i++) {
            // Puts a comma before every value except the first, so {3,-2,0} gives "3,-2,0".
            text.append(i == 0 ? "" : ",").append(bands[i]);
        }
        return text.toString();
    }

    /**
     * Reverses joinBands, so "3,-2,0" gives {3,-2,0}. Any part that is not a plain integer, a
     * space included, makes Integer.parseInt throw NumberFormatException.
     */
    public static int[] parseBands(String text) {
        String[] parts = text.split(",");
        int[] bands = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            bands[i] = Integer.parseInt(parts[i]);
        }
        return bands;
    }
}
