/*
 * Subclasses name a layout and a setup step. onCreateView inflates the layout without attaching it
 * and runs setup on the new view before returning it, so the views are wired before the dialog
 * shows them.
 */
package base;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

/**
 * Dialog fragment that inflates getLayoutId and hands the new view to setupViews.
 */
public abstract class BaseDialogFragment extends DialogFragment {

    public abstract int getLayoutId();

    public abstract void setupViews(View root);

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(getLayoutId(), container, false);
        setupViews(root);
        return root;
    }
}
