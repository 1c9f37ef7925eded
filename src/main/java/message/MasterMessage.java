package message;

import android.content.Context;
import android.content.Intent;

import app.eq.media.IntentFactory;

/**
 * Messages from the master side to AudioEffectService, sent as a broadcast limited to this
 * package: REFRESH_VB asks for the volume boost again, REFRESH_AUDIO_EFFECT refreshes the
 * effects and EXIT ends the service and the app.
 */
public enum MasterMessage {
    REFRESH_VB, REFRESH_AUDIO_EFFECT, EXIT;

    public static String action(Context context) {
        return context.getPackageName() + ".MASTER_MESSAGE";
    }

    public Intent toIntent(Context context) {
        return IntentFactory.Companion.createPackageIntent(context, action(context)).putExtra("message", name());
    }
}
