package com.fenvaro.equalizer14.activity;

import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.SeekBar;

import androidx.appcompat.app.AppCompatActivity;

import com.fenvaro.marquee.view.MarqueeView;

import equalizer.bassboost.volumeboost.R;

import g4.MarqueeHelper;

/**
 * The marquee (theme) screen: the user turns the marquee light on or off and sets its width,
 * watching a running preview. MainActivity opens it for result 123 and reloads its marquee on
 * return.
 */
public class MyMarqueeActivity extends AppCompatActivity {
    private MarqueeView preview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_marquee);
        preview = findViewById(R.id.marquee_preview);
        CheckBox marqueeSwitch = findViewById(R.id.cb_marquee);
        SeekBar widthBar = findViewById(R.id.sb_marquee_width);
        marqueeSwitch.setChecked(MarqueeHelper.isEnabled(this));
        // Progress 0 is a width of 1 dp.
        widthBar.setProgress(MarqueeHelper.getWidthDp(this) - 1);
        showPreview();
        marqueeSwitch.setOnCheckedChangeListener((button, checked) -> {
            MarqueeHelper.setEnabled(this, checked);
            onMarqueeChanged();
        });
        widthBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    MarqueeHelper.setWidthDp(MyMarqueeActivity.this, progress + 1);
                    onMarqueeChanged();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    private void onMarqueeChanged() {
        setResult(RESULT_OK);
        showPreview();
    }

    /** The preview runs whenever the marquee is on, whether or not music plays. */
    private void showPreview() {
        MarqueeHelper.setState(this, preview, false);
        if (MarqueeHelper.isEnabled(this)) {
            preview.start();
        }
    }
}
