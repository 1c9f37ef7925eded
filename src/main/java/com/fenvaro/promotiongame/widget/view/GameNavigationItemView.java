/*
 * Inflates the navigation-item layout and keeps the analytics parameters used when the game list
 * is opened. No click handler is set here, so the host must call intentToGame, which logs a
 * "game_center" event and starts GameListActivity. setEventFrom swaps the "from" value that later
 * calls report.
 */
package com.fenvaro.promotiongame.widget.view;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fenvaro.promotiongame.ui.GameListActivity;
import com.promotion.game.R;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

@Keep
public class GameNavigationItemView extends FrameLayout {

    private Map<String, String> mEventMap;

    public GameNavigationItemView(@NonNull Context context) {
        this(context, null);
    }

    public GameNavigationItemView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GameNavigationItemView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }


    private void init(final Context context) {
        // Passing this as the parent returns this view itself, so the wrap-content params apply to
        // the whole item.
        View view = LayoutInflater.from(context).inflate(R.layout.game_navigation_item_view, this);
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Reports "navigation_bar" as the source until setEventFrom replaces it; each intentToGame
        // call passes this same map.
        mEventMap = new HashMap<>();
        mEventMap.put("from", "navigation_bar");
    }

    public void intentToGame(Context context) {
        MobclickAgent.onEvent(context, "game_center", mEventMap);
        Intent intent = new Intent(context, GameListActivity.class);
        context.startActivity(intent);
    }

    public void setEventFrom(String eventFrom) {
        if (mEventMap == null) {
            mEventMap = new HashMap<>();
        }
        mEventMap.put("from", eventFrom);
    }
}
