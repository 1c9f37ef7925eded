/*
 * Wraps the presets table of PresetDatabase. getPresets keeps only the rows for the band count
 * that EqBandConfig currently reports and maps each one to a Preset. The write methods insert a
 * row, or rename or delete one by _id. Every method opens the database, runs one query or write
 * and closes the helper again, so callers hold no connection between calls.
 */
package repository;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import database.PresetDatabase;
import eqconfig.EqBandConfig;
import model.Preset;

/**
 * Reads and writes the presets of the current band count. The user's presets come first, newest
 * first (as EqService.addPreset puts a new one at index 0), then the built-in ones in order.
 * Each call closes the database again.
 */
public class PresetRepository {
    private final PresetDatabase database;

    public PresetRepository(Context context, PresetDatabase database) {
        this.database = database;
    }

    public List<Preset> getPresets() {
        List<Preset> presets = new ArrayList<>();
        SQLiteDatabase db = database.getReadableDatabase();
        Cursor cursor = db.query(PresetDatabase.TABLE, new String[]{"_id", "name", "bands", "icon"}, "band_count = ?",
                new String[]{String.valueOf(EqBandConfig.getBandCount())}, null, null,
                "custom DESC, CASE custom WHEN 1 THEN -_id ELSE _id END");
        while (cursor.moveToNext()) {
            // Reads the columns by their place in the projection: id, name, the bands text parsed
            // by Preset.parseBands, then the icon index.
            presets.add(new Preset(cursor.getLong(0), cursor.getString(1), Preset.parseBands(cursor.getString(2)), cursor.getInt(3)));
        }
        cursor.close();
        database.close();
        return presets;
    }

    /**
     * Stores a user preset and returns it with its new id.
     */
    public Preset addPreset(String name, int[] bands) {
        // The new row gets icon index 0, which EqPresets uses for user presets. The row id that
        // insert returns becomes the returned Preset's id.
        long id = database.getWritableDatabase().insert(PresetDatabase.TABLE, null, PresetDatabase.values(name, bands, 0, true));
        database.close();
        return new Preset(id, name, bands, 0);
    }

    public void renamePreset(Preset preset, String newName) {
        ContentValues values = new ContentValues();
        values.put("name", newName);
        // Changes only the stored row. The Preset object passed in keeps its old name.
        database.getWritableDatabase().update(PresetDatabase.TABLE, values, "_id = ?", new String[]{String.valueOf(preset.getId())});
        database.close();
    }

    public void deletePreset(Preset preset) {
        database.getWritableDatabase().delete(PresetDatabase.TABLE, "_id = ?", new String[]{String.valueOf(preset.getId())});
        database.close();
    }
}
