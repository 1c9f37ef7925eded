/*
 * Asks the package manager for activities that declare MAIN with the music-app category and lists
 * their labels in a dialog. Choosing one launches that player by its explicit component. Only one
 * dialog is kept at a time: openPlayer dismisses the previous one before showing a new one, and
 * dismiss closes the current one and forgets it. If no player is found, the dialog shows only its
 * title.
 */
package w5;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import androidx.appcompat.app.AlertDialog;

import java.util.List;

import equalizer.bassboost.volumeboost.R;

/**
 * Opens a music player from the music rows: a list of the device's players, and picking one
 * starts it.
 */
public class MusicController {
    private final Activity activity;
    private AlertDialog dialog;

    public MusicController(Activity activity) {
        this.activity = activity;
    }

    public void openPlayer() {
        final Intent music = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_APP_MUSIC);
        PackageManager packageManager = activity.getPackageManager();
        final List<ResolveInfo> players = packageManager.queryIntentActivities(music, 0);
        CharSequence[] names = new CharSequence[players.size()];
        // Labels keep the order of the query results, so the picked index which maps straight back
        // into players.
        for (int i = 0; i < names.length; i++) {
            names[i] = players.get(i).loadLabel(packageManager);
        }
        dismiss();
        dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.music_player_title)
                .setItems(names, (d, which) -> {
                    ActivityInfo player = players.get(which).activityInfo;
                    // Copies the query intent and names the class, so exactly the picked player
                    // starts and Android does not ask again.
                    activity.startActivity(new Intent(music).setClassName(player.packageName, player.name));
                })
                .show();
    }

    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }
}
