/*
 * SQLite helper for the presets table at version 1. onCreate makes the table and inserts each
 * built-in name twice, once with its 5-band row and once with its 10-band row, all with icon 1 and
 * custom 0. values builds the row for any insert, joining the bands through Preset.joinBands and
 * storing the array length in band_count.
 */
package database;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import model.Preset;

/**
 * Presets for 5 and for 10 bands in one table; bands are whole dB joined with commas. custom is 1
 * for the user's own presets. The built-in presets are written when the database is created.
 */
public class PresetDatabase extends SQLiteOpenHelper {
    public static final String TABLE = "presets";

    private static final String[] DEFAULT_NAMES = {"Normal", "Classical", "Dance", "Flat", "Folk", "Heavy Metal", "Hip Hop", "Jazz", "Pop", "Rock"};
    /**
     * Row i holds the gains for DEFAULT_NAMES[i], here and in DEFAULT_TEN, so the three arrays
     * must keep the same length and order.
     */
    private static final int[][] DEFAULT_FIVE = {
            {3, 0, 0, 0, 3}, {5, 3, -2, 4, 4}, {6, 0, 2, 4, 1}, {0, 0, 0, 0, 0}, {3, 0, 0, 2, -1},
            {4, 1, 9, 3, 0}, {5, 3, 0, 1, 3}, {4, 2, -2, 2, 5}, {-1, 2, 5, 1, -2}, {5, 3, -1, 3, 5}};
    private static final int[][] DEFAULT_TEN = {
            {3, 3, 1, 0, 0, 0, 0, 1, 2, 3}, {5, 4, 3, 1, -2, -1, 2, 4, 4, 4},
            {6, 5, 2, 0, 1, 2, 4, 3, 2, 1}, {0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
            {3, 2, 1, 0, 0, 1, 2, 1, 0, -1}, {4, 3, 1, 4, 8, 9, 5, 3, 1, 0},
            {5, 4, 3, 2, 0, 0, 1, 2, 3, 3}, {4, 3, 2, 1, -2, -2, 0, 2, 4, 5},
            {-1, 0, 2, 4, 5, 4, 2, 0, -1, -2}, {5, 4, 3, 1, -1, -1, 1, 3, 4, 5}};

    public PresetDatabase(Context context) {
        super(context, "presets.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL, "
                + "bands TEXT NOT NULL, band_count INTEGER NOT NULL, icon INTEGER NOT NULL, custom INTEGER NOT NULL)");
        for (int i = 0; i < DEFAULT_NAMES.length; i++) {
            // Both rows share one name, so a name alone does not identify a row; band_count tells
            // them apart.
            db.insert(TABLE, null, values(DEFAULT_NAMES[i], DEFAULT_FIVE[i], 1, false));
            db.insert(TABLE, null, values(DEFAULT_NAMES[i], DEFAULT_TEN[i], 1, false));
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public static ContentValues values(String name, int[] bands, int icon, boolean custom) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("bands", Preset.joinBands(bands));
        values.put("band_count", bands.length);
        values.put("icon", icon);
        // The flag is stored as the integer 0 or 1.
        values.put("custom", custom ? 1 : 0);
        return values;
    }
}
