/*
 * A dialog with cancel and confirm buttons over dialog_boost_warning. Both buttons dismiss it, and
 * confirm then runs the listener set through the chainable setOnConfirmListener, passing it the
 * button view.
 */
package dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import equalizer.bassboost.volumeboost.R;

/**
 * Warns before the volume jumps to the top of the boost range; confirming runs the given listener.
 */
public class BoostWarningDialog extends Dialog {
    private View.OnClickListener confirmListener;

    public BoostWarningDialog(Context context) {
        super(context);
    }

    public BoostWarningDialog setOnConfirmListener(View.OnClickListener listener) {
        confirmListener = listener;
        return this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_boost_warning);
        findViewById(R.id.btn_cancel).setOnClickListener(v -> dismiss());
        findViewById(R.id.btn_confirm).setOnClickListener(v -> {
            // Dismisses before the listener runs, so whatever the listener does happens with this
            // dialog already closed.
            dismiss();
            if (confirmListener != null) {
                confirmListener.onClick(v);
            }
        });
    }
}
