/*
 * Shows a promotional game banner whose background is the ad image of a game picked at random from
 * a list the host supplies. Taps can go either to that game in GameListActivity or to the plain
 * list. The size attribute, read in the constructor before init, picks one of three layouts, and
 * setSize rebuilds the content with another. The view is built with an empty list, so the host
 * must call setRandomGames and then randomDrawable before a game appears. mRandomIndex ties the
 * drawn background to the game that intentToGameDetail opens.
 */
package com.fenvaro.promotiongame.widget.view;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.lifecycle.Observer;

import com.bumptech.glide.Glide;
import com.bumptech.glide.integration.webp.decoder.WebpDrawable;
import com.bumptech.glide.integration.webp.decoder.WebpDrawableTransformation;
import com.fenvaro.promotiongame.ui.GameListActivity;
import com.fenvaro.promotiongame.vo.Game;
import com.promotion.game.R;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.fenvaro.android.xmlparser.livedatabus.LiveDataBus;

@Keep
public class GameNativeView extends FrameLayout {

    /**
     * Layout size codes matched in init. Any value other than SIZE_MINI or SIZE_NORMAL, including
     * SIZE_LARGE, selects the large layout.
     */
    public static final int SIZE_NORMAL = 101;
    public static final int SIZE_LARGE = 100;
    public static final int SIZE_MINI = 102;

    private int mSize;

    private AppCompatImageView mGameBgImageView;
    /**
     * Games the view may pick from. Only setRandomGames fills it, by copying the given entries.
     */
    private List<Game> mGameList = new ArrayList<>();
    private Random mRandom = new Random(System.currentTimeMillis());
    /**
     * Index into mGameList of the game whose ad is shown. It starts at 0 and changes only in
     * randomDrawable, so it can point past the list after setRandomGames supplies a shorter one.
     */
    private int mRandomIndex;
    private Map<String, String> mGameCenterEventMap;
    private Map<String, String> mNativeGameEventMap;
    private Map<String, String> mTopGameEventMap;

    public GameNativeView(@NonNull Context context) {
        this(context, null);
    }

    public GameNativeView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GameNativeView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        mGameCenterEventMap = new HashMap<>();
        mGameCenterEventMap.put("from", "native_view");
        mNativeGameEventMap = new HashMap<>();
        mTopGameEventMap = new HashMap<>();

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.GameNativeView, defStyleAttr, 0);
        // Read before init runs because init chooses the layout from mSize; without the attribute
        // the large size is used.
        mSize = typedArray.getInt(R.styleable.GameNativeView_game_native_size, SIZE_LARGE);
        typedArray.recycle();

        init(context);
    }

    private void init(Context context) {

        int layoutId;
        if (mSize == SIZE_MINI) {
            layoutId = R.layout.game_native_mini_view;
        } else if (mSize == SIZE_NORMAL) {
            layoutId = R.layout.game_native_normal_view;
        } else {
            layoutId = R.layout.game_native_view;
        }
        // Inflated without a parent and then added with match-parent width, so these params decide
        // the size rather than the layout root's own layout params.
        final View root = LayoutInflater.from(context).inflate(layoutId, null, false);
        addView(root, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        mGameBgImageView = root.findViewById(R.id.game_bg_imageView);
        // Does nothing on first construction because the list is still empty; after setSize it
        // picks a new game from the current list.
        randomDrawable();

        // Acts on the first value only. A non-null value shows or hides this root, null changes
        // nothing, and the observer unregisters itself either way.
        final Observer<Boolean> visibleObserver = new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean visible) {
                if (visible != null) {
                    root.setVisibility(visible?View.VISIBLE:View.GONE);
                }
                LiveDataBus.get().with("fenvaro_game_visible", Boolean.class).removeObserver(this);
            }
        };
        // Uses observeStickyForever, unlike GameActionView. Every init call, including each one
        // from setSize, adds its own observer tied to that call's root.
        LiveDataBus.get().with("fenvaro_game_visible", Boolean.class).observeStickyForever(visibleObserver);
    }

    public void setSize(int size) {
        this.mSize = size;
        // The old layout is dropped before init inflates the one for the new size and picks a new
        // random background.
        removeAllViews();
        init(getContext());
    }

    private int makeRandomNumber(int max) {
        // nextInt(max) yields 0 to max - 1, which is already below max + 1, so the modulo leaves
        // it unchanged. max must be positive or nextInt throws; randomDrawable prevents that by
        // returning on an empty list.
        int randomContent = mRandom.nextInt(max) % (max + 1);
        return randomContent;
    }

    public void intentToGameDetail(Context context) {
        // Stops on an index left over from a longer list. For example, index 4 after
        // setRandomGames supplies 3 games returns here with no event and no navigation.
        if (mGameList.isEmpty() || mRandomIndex < 0 || mRandomIndex >= mGameList.size()) {
            return;
        }
        MobclickAgent.onEvent(context, "game_center", mGameCenterEventMap);
        Intent intent = new Intent(context, GameListActivity.class);
        Game game = mGameList.get(mRandomIndex);
        // Passes the selected game's id so GameListActivity receives which game was tapped.
        intent.putExtra("com.fenvaro.promotiongame.ui.GameListActivity.GAME_ID", game.getId());
        context.startActivity(intent);

        // Both title maps are refreshed just before their events, so each event carries the game
        // opened this time.
        mNativeGameEventMap.put("game_title", game.getTitle());
        mTopGameEventMap.put("game_title", game.getTitle());

        MobclickAgent.onEvent(context, "native_game", mNativeGameEventMap);
        MobclickAgent.onEvent(context, "top_games", mTopGameEventMap);
    }

    public void intentToGameList(Context context) {
        MobclickAgent.onEvent(context, "game_center", mGameCenterEventMap);
        Intent intent = new Intent(context, GameListActivity.class);
        context.startActivity(intent);
    }

    /**
     * Public so the host can pick again after setRandomGames; the background stays as it is while
     * the list is empty.
     */
    public void randomDrawable() {
        if (mGameList.size() == 0) {
            return;
        }
        mRandomIndex = makeRandomNumber(mGameList.size());
        String adUrl = mGameList.get(mRandomIndex).getAdUrl();

        // Glide loads the picked game's ad URL into the background view, with a
        // WebpDrawableTransformation for WebpDrawable results.
        Glide.with(getContext())
                .load(adUrl)
                .Q(WebpDrawable.class, new WebpDrawableTransformation(new com.bumptech.glide.load.p.d.j()))
                .g(R.drawable.game_bg_default)
                .into(mGameBgImageView);
    }

    public void setEventFrom(String eventFrom) {
        if (mGameCenterEventMap == null) {
            mGameCenterEventMap = new HashMap<>();
        }
        mGameCenterEventMap.put("from", eventFrom);
    }

    /**
     * A null list leaves the current games in place; otherwise the entries are copied, so later
     * changes to the caller's list do not reach this view. Neither the background nor mRandomIndex
     * changes until randomDrawable is called.
     */
    public void setRandomGames(List<Game> games) {
        if (games == null) {
            return;
        }
        mGameList.clear();
        mGameList.addAll(games);

    }
}
