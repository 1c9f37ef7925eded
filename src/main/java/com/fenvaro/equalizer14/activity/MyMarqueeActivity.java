/*
 * Shows a checkbox bound to the stored marquee setting, next to a MarqueeView that previews it.
 * The check is restored before the listener is attached, so restoring the saved value does not
 * count as a change. Each later toggle saves the new value, marks the result OK for the caller and
 * refreshes the preview.
 */
package com.fenvaro.equalizer14.activity;

import android.os.Bundle;
import android.widget.CheckBox;

import androidx.appcompat.app.AppCompatActivity;

import com.fenvaro.marquee.view.MarqueeView;

import equalizer.bassboost.volumeboost.R;

import g4.MarqueeHelper;

/**
 * The marquee (theme) screen: the user turns the marquee light on or off, watching a running
 * preview. MainActivity opens it for result 123 and reloads its marquee on return.
 */
public class MyMarqueeActivity extends AppCompatActivity {
    private MarqueeView preview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_marquee);
        preview = findViewById(R.id.marquee_preview);
        CheckBox marqueeSwitch = findViewById(R.id.cb_marquee);
        marqueeSwitch.setChecked(MarqueeHelper.isEnabled(this));
        showPreview();
        marqueeSwitch.setOnCheckedChangeListener((button, checked) -> {
            MarqueeHelper.setEnabled(this, checked);
            onMarqueeChanged();
        });
    }

    private void onMarqueeChanged() {
        setResult(RESULT_OK);
        showPreview();
    }

    /** The preview runs whenever the marquee is on, whether or not music plays. */
    private void showPreview() {
        // setState runs on every refresh, whether the marquee is on or off. A second start is
        // harmless because MarqueeView.start does nothing while it already runs.
        MarqueeHelper.setState(this, preview, false);
        if (MarqueeHelper.isEnabled(this)) {
            preview.start();
        }
    }
}
