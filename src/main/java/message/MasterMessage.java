/*
 * Names the commands another program broadcasts to the effect service. The action string is built
 * from the package name, so each installed app listens on its own action, for example "a.b" gives
 * "a.b.MASTER_MESSAGE".
 */
package message;

import android.content.Context;

/**
 * Messages from the master side (another program) to AudioEffectService, sent as a broadcast
 * with action() and the message's name in the "message" extra: REFRESH_VB asks for the volume
 * boost again, REFRESH_AUDIO_EFFECT refreshes the effects and EXIT ends the service and the app.
 */
public enum MasterMessage {
    REFRESH_VB, REFRESH_AUDIO_EFFECT, EXIT;

    public static String action(Context context) {
        return context.getPackageName() + ".MASTER_MESSAGE";
    }
}
