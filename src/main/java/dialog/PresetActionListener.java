/*
 * Callback the preset dialogs invoke after their database write finishes, so the host can refresh
 * the lists that show presets.
 */
package dialog;

import model.Preset;

/**
 * Told by the preset dialogs after a preset was saved, renamed or deleted in the database.
 */
public interface PresetActionListener {
    void onPresetAdded(Preset preset);

    void onPresetRenamed(int index, Preset preset, String newName);

    void onPresetRemoved(int index, Preset preset);
}
