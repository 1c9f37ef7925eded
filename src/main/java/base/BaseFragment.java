/*
 * Gives pager pages one fixed flow. onCreateView inflates the subclass layout, the framework's
 * onViewCreated then calls the one-argument hook, and every view passed to setClickListeners
 * reports taps to onClick(View, int) with its id, so subclasses can switch on ids.
 */
package base;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

/**
 * Base of the pager's pages: inflates getLayoutId, hands the new view to onViewCreated(View) and
 * view clicks to onClick(View, int).
 */
public abstract class BaseFragment extends Fragment implements View.OnClickListener {

    public abstract int getLayoutId();

    public abstract void onViewCreated(View view);

    public abstract void onClick(View view, int id);

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(getLayoutId(), container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The framework calls only this two-argument form; the hook overloads it by arity, so
        // subclasses implement just the one-argument version.
        onViewCreated(view);
    }

    protected void setClickListeners(View... views) {
        for (View view : views) {
            // Null entries are skipped, so callers may pass views that a given layout lacks.
            if (view != null) {
                view.setOnClickListener(this);
            }
        }
    }

    @Override
    public void onClick(View view) {
        onClick(view, view.getId());
    }
}
