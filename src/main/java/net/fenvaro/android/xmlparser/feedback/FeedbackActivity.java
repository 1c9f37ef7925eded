/*
 * Lets the user type feedback and hands it to a mail app through a chooser. The subject is the app
 * name followed by the feedback label. The screen closes once the chooser is started. start passes
 * the caller's night mode in an extra, so the form matches the main screen.
 */
package net.fenvaro.android.xmlparser.feedback;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import equalizer.bassboost.volumeboost.R;

import util.ToastUtil;

/**
 * A feedback form. The message goes out through the user's mail app; an empty message is refused.
 * The screen takes the night mode it is started with.
 */
public class FeedbackActivity extends AppCompatActivity {
    private static final String EXTRA_NIGHT_MODE = "night_mode";

    public static void start(Activity activity, int nightMode) {
        activity.startActivity(new Intent(activity, FeedbackActivity.class).putExtra(EXTRA_NIGHT_MODE, nightMode));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must come before super.onCreate, so the local night mode is in force before the theme
        // and views are made. A missing extra falls back to MODE_NIGHT_UNSPECIFIED, which follows
        // the app-wide mode.
        getDelegate().setLocalNightMode(getIntent().getIntExtra(EXTRA_NIGHT_MODE, AppCompatDelegate.MODE_NIGHT_UNSPECIFIED));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        EditText message = findViewById(R.id.et_feedback);
        // Trims the text before sending, so a message of only spaces counts as empty.
        findViewById(R.id.btn_send).setOnClickListener(v -> send(message.getText().toString().trim()));
    }

    private void send(String text) {
        if (text.isEmpty()) {
            ToastUtil.show(this, R.string.drawer_feedback_empty);
            return;
        }
        // ACTION_SENDTO with a mailto: URI limits the chooser to apps that handle mail addresses.
        Intent mail = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + getString(R.string.feedbackEmail)))
                .putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name) + " " + getString(R.string.drawer_feedback))
                .putExtra(Intent.EXTRA_TEXT, text);
        startActivity(Intent.createChooser(mail, getString(R.string.drawer_feedback)));
        // Closes the form right after the chooser opens, so returning from the mail app does not
        // come back to the filled-in form.
        finish();
    }
}
