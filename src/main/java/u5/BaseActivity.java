/*
 * Runs the start that every screen shares. It loads the EqManager settings, inflates the
 * subclass's layout, starts and binds the subclass's service, then calls initComponents. Views
 * registered through setClickListeners send their clicks to onViewClicked along with the view id.
 * The service-connection callbacks and the ad and gift-badge hooks are empty here; subclasses
 * override the ones they need, and initBaseViews calls the badge and ad hooks in a fixed order.
 */
package u5;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import df.AppRateHelper;

import eq.EqManager;

/**
 * Base of the app's screens: sets the layout, starts and binds the screen's service, hands view
 * clicks to onViewClicked and then lets the subclass build its components.
 */
public abstract class BaseActivity extends AppCompatActivity implements ServiceConnection, View.OnClickListener {
    /**
     * Set only when bindService succeeds, so onDestroy unbinds only a real binding. unbindService
     * on a connection that is not bound throws IllegalArgumentException.
     */
    private boolean serviceBound;

    protected abstract int getLayoutResId();

    protected abstract void initComponents();

    protected abstract Class<? extends Service> getServiceClass();

    public abstract void onViewClicked(View view, int id);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Loaded before super.onCreate, which may already restore the pages that read it.
        EqManager.getInstance().load(this);
        super.onCreate(savedInstanceState);
        setContentView(getLayoutResId());
        // Started as well as bound, so the service outlives this screen.
        Intent intent = new Intent(this, getServiceClass());
        startService(intent);
        serviceBound = bindService(intent, this, BIND_AUTO_CREATE);
        // Runs once binding has been requested. onServiceConnected arrives later through the main
        // thread's queue, so initComponents cannot yet use the service.
        initComponents();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (serviceBound) {
            // Cleared before unbinding, so a second onDestroy call does not unbind twice.
            serviceBound = false;
            unbindService(this);
        }
    }

    protected void setClickListeners(View... views) {
        for (View view : views) {
            // Skips null views, so a layout that lacks one of the ids still wires the rest.
            if (view != null) {
                view.setOnClickListener(this);
            }
        }
    }

    @Override
    public void onClick(View view) {
        onViewClicked(view, view.getId());
    }

    /**
     * The gift badge advertises the maker's other apps, so it shows only while promotion is on.
     */
    protected void initBaseViews() {
        setGiftBadgeVisibility(AppRateHelper.isPromotionEnabled(this) ? View.VISIBLE : View.GONE);
        refreshGiftBadge();
        refreshAds();
    }

    protected void refreshAds() {
    }

    protected void setGiftBadgeVisibility(int visibility) {
    }

    protected void refreshGiftBadge() {
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
    }
}
