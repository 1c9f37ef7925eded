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
        return bands;
    }

    public int getIconIndex() {
        return iconIndex;
    }
}
