/*
 * Cancel only dismisses. Confirm trims the typed name and refuses an empty one. Otherwise it has a
 * new PresetRepository store the name with a copy of the gains. It then dismisses and passes the
 * returned Preset to the optional listener. setListener returns the dialog for chaining.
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
 * Asks for a name and saves the given band gains as a new preset; an empty name is refused.
 */
public class PresetSaveDialog extends Dialog {
    /**
     * The caller's array, kept by reference until confirm; only a clone is handed to the
     * repository.
     */
    private final int[] bands;
    private PresetActionListener listener;

    public PresetSaveDialog(Context context, int[] bands) {
        super(context);
        this.bands = bands;
    }

    public PresetSaveDialog setListener(PresetActionListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_preset_save);
        final EditText nameView = findViewById(R.id.et_name);
        findViewById(R.id.btn_cancel).setOnClickListener(v -> dismiss());
        findViewById(R.id.btn_confirm).setOnClickListener(v -> {
            String name = nameView.getText().toString().trim();
            if (name.isEmpty()) {
                ToastUtil.show(getContext(), R.string.pages_preset_name_empty);
                return;
            }
            Preset preset = new PresetRepository(getContext(), new PresetDatabase(getContext()))
                    .addPreset(name, bands.clone());
            dismiss();
            if (listener != null) {
                listener.onPresetAdded(preset);
            }
        });
    }
}
