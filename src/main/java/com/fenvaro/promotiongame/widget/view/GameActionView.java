/*
 * Puts a game-center icon into a tappable entry and loads the icon drawable through Glide. Because
 * the layout is inflated into this view, a tap anywhere on it logs an analytics event and starts
 * GameListActivity. The event's "from" value sits in a map that setEventFrom can overwrite, and
 * each tap reads the map at that moment. A single bus value can later disable the view and
 * collapse its game layout.
 */
package com.fenvaro.promotiongame.widget.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.lifecycle.Observer;

import com.bumptech.glide.Glide;
import com.bumptech.glide.integration.webp.decoder.WebpDrawable;
import com.bumptech.glide.integration.webp.decoder.WebpDrawableTransformation;
import com.bumptech.glide.request.target.ImageViewTarget;
import com.fenvaro.promotiongame.ui.GameListActivity;
import com.promotion.game.R;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

import net.fenvaro.android.xmlparser.livedatabus.LiveDataBus;

/**
 * Entry view that logs a "game_center" event and opens GameListActivity when tapped; the first
 * value on the "fenvaro_game_visible" bus can hide and disable it.
 */
@Keep
public class GameActionView extends FrameLayout {

    /**
     * Analytics parameters for the tap event. init creates the map with "from" set to
     * "action_bar", and every tap passes this same map object, so later edits show up in later
     * events.
     */
    private Map<String, String> mEventMap;

    public GameActionView(@NonNull Context context) {
        this(context, null);
    }

    public GameActionView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GameActionView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }


    private void init(final Context context) {
        // Passing this as the parent attaches the layout and returns this view itself, so root,
        // its layout params and its click listener all apply to the whole GameActionView.
        final View root = LayoutInflater.from(context).inflate(R.layout.game_action_view, this);
        root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        final ConstraintLayout gameLayout = root.findViewById(R.id.game);
        final AppCompatImageView iconView = root.findViewById(R.id.iconImageView);
        // The icon is loaded with a WebpDrawableTransformation for WebpDrawable results, and the
        // custom target only hands the loaded drawable to the icon view.
        Glide.with(getContext())
                .load(R.drawable.ic_game_action)
                .Q(WebpDrawable.class, new WebpDrawableTransformation(new com.bumptech.glide.load.p.d.j()))
                .into(new ImageViewTarget<Drawable>(iconView) {
                    @Override
                    protected void setResource(Drawable resource) {
                        iconView.setImageDrawable(resource);
                    }
                });
        mEventMap = new HashMap<>();
        mEventMap.put("from", "action_bar");

        root.setOnClickListener(v -> {
            openGameCenter(context, v);
        });
        // Handles only the first value it receives. A non-null value sets both the enabled state
        // and the visibility of the game layout, and null leaves them as they are; either way the
        // observer then removes itself.
        final Observer<Boolean> visibleObserver = new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean visible) {
                if (visible != null) {
                    root.setEnabled(visible);
                    gameLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
                }
                LiveDataBus.get().with("fenvaro_game_visible", Boolean.class).removeObserver(this);
            }
        };
        // observeForever is not tied to a lifecycle, so the removal inside onChanged is what ends
        // the registration. Each constructed view registers one observer.
        LiveDataBus.get().with("fenvaro_game_visible", Boolean.class).observeForever(visibleObserver);
    }


    /**
     * Logs with the current map before launching, so a "from" value changed through setEventFrom
     * is reported from the next tap on.
     */
    private void openGameCenter(Context context, View view) {
        MobclickAgent.onEvent(context, "game_center", mEventMap);
        context.startActivity(new Intent(context, GameListActivity.class));
    }

    /**
     * Replaces only the "from" entry, and the null check makes the map if none exists yet.
     */
    public void setEventFrom(String eventFrom) {
        if (mEventMap == null) {
            mEventMap = new HashMap<>();
        }
        mEventMap.put("from", eventFrom);
    }
}
