/*
 * Abstract base for the bound service that owns the audio effects: subclasses supply the binder
 * and the hooks, and this class routes calls to them. openAudioEffect and closeAudioEffect only
 * pass through to the slave hooks. connect installs a receiver that turns each incoming message
 * string into a MasterMessage and dispatches it. The receiver and the context it was registered on
 * are kept in fields, so onDestroy can unregister it on that same context.
 */
package base;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;

import eq.EqManager;
import message.MasterMessage;

/**
 * Base of the effects service. The pages open and close this app's ("slave") effects through
 * openAudioEffect / closeAudioEffect; connect listens for the master's messages.
 */
public abstract class AudioEffectService extends Service {
    private BroadcastReceiver masterReceiver;
    private Context masterContext;

    public abstract IBinder onCreateBinder();

    /**
     * code names the effect: -1 equalizer, -4 bass boost, -5 virtualizer, -3 mode switch,
     * 99 loudness.
     */
    public abstract void onOpenSlaveAudioEffect(boolean enable, int code);

    public abstract void onReleaseSlaveAudioEffect();

    public abstract void onReceiveMasterMessage(MasterMessage message);

    public abstract void onRefreshAudioEffect();

    public abstract void onExit();

    @Override
    public void onCreate() {
        super.onCreate();
        // The switches are read from the first line of the subclass's onCreate on.
        EqManager.getInstance().load(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return onCreateBinder();
    }

    public void openAudioEffect(boolean enable, int code) {
        onOpenSlaveAudioEffect(enable, code);
    }

    public void closeAudioEffect() {
        onReleaseSlaveAudioEffect();
    }

    /**
     * Registers for the master's messages (broadcast by another program) until onDestroy.
     */
    public void connect(Context context) {
        masterReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                MasterMessage message = MasterMessage.valueOf(intent.getStringExtra("message"));
                // EXIT and REFRESH_AUDIO_EFFECT have their own hooks; every other message goes to
                // onReceiveMasterMessage.
                if (message == MasterMessage.EXIT) {
                    onExit();
                } else if (message == MasterMessage.REFRESH_AUDIO_EFFECT) {
                    onRefreshAudioEffect();
                } else {
                    onReceiveMasterMessage(message);
                }
            }
        };
        masterContext = context;
        IntentFilter filter = new IntentFilter(MasterMessage.action(context));
        // From API 33, a receiver registered at runtime must state whether other apps may send to
        // it. It is exported here because the messages come from another program.
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(masterReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(masterReceiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (masterReceiver != null) {
            // Unregisters on the context given to connect, where the receiver was registered, and
            // not on this service. Clearing the field keeps a second onDestroy from unregistering
            // twice.
            masterContext.unregisterReceiver(masterReceiver);
            masterReceiver = null;
        }
    }
}
