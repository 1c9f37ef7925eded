/*
 * Each button writes through a PresetRepository, dismisses the dialog, then calls the optional
 * listener with the position given at construction. The edit field opens with the preset's current
 * name. setListener returns the dialog so it can be chained after the constructor. It must be set
 * before a button is pressed, or the change is stored without the host hearing of it.
 */
package dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.EditText;

import database.PresetDatabase;
import equalizer.bassboost.volumeboost.R;
import model.Preset;
import repository.PresetRepository;
import util.ToastUtil;

/**
 * Renames or deletes the preset at the given list position, in the database first; the listener
 * then updates the lists that show it. The listener is told before the preset's own name changes.
 */
public class PresetOptionsDialog extends Dialog {
    /**
     * The caller's list index, passed back unchanged so the listener can find the row; it is never
     * checked here.
     */
    private final int position;
    private final Preset preset;
    private PresetActionListener listener;

    public PresetOptionsDialog(Context context, int position, Preset preset) {
        super(context);
        this.position = position;
        this.preset = preset;
    }

    public PresetOptionsDialog setListener(PresetActionListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_preset_options);
        final EditText nameView = findViewById(R.id.et_name);
        nameView.setText(preset.getName());
        // One repository, built once in onCreate, serves both buttons for the dialog's lifetime.
        final PresetRepository repository = new PresetRepository(getContext(), new PresetDatabase(getContext()));
        findViewById(R.id.btn_rename).setOnClickListener(v -> {
            // Trimming means a name of only spaces counts as empty, and the dialog stays open with
            // a toast.
            String name = nameView.getText().toString().trim();
            if (name.isEmpty()) {
                ToastUtil.show(getContext(), R.string.pages_preset_name_empty);
                return;
            }
            repository.renamePreset(preset, name);
            dismiss();
            if (listener != null) {
                listener.onPresetRenamed(position, preset, name);
            }
        });
        findViewById(R.id.btn_delete).setOnClickListener(v -> {
            // Delete needs no confirmation and no name; it acts on the preset object passed in.
            repository.deletePreset(preset);
            dismiss();
            if (listener != null) {
                listener.onPresetRemoved(position, preset);
            }
        });
    }
}
