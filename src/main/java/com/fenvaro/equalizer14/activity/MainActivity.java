/*
 * Runs the app's main screen: a home grid of feature tiles and a three-page ViewPager2 for volume,
 * equalizer and bass, with a custom tab strip, a side drawer of switches and links, and two
 * mirrored music-control rows. initComponents sets things up in a fixed order: the handler and
 * AudioManager come first, then view binding (which also builds the drawer and switch style), then
 * the pager, the click listeners and the broadcast receivers. One BroadcastReceiver feeds song
 * info, play state, clear, exit and refresh events into the music rows, the marquee and the pager
 * fragments. EqStateListener callbacks fill the home tile subtitles. isHomeMode, currentPage,
 * playStateUnknown and firstAdPending are shared by the click, back-key, page-change and broadcast
 * paths.
 */
package com.fenvaro.equalizer14.activity;

import af.AppHelper;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager2.widget.ViewPager2;

import com.airbnb.lottie.LottieAnimationView;
import com.fenvaro.equalizer14.service.EqService;
import com.fenvaro.marquee.MarqueeSmallCircleView;
import com.fenvaro.marquee.view.MarqueeView;
import com.fenvaro.promotion.ads.helper.AdsHelper;
import com.fenvaro.volumeboost.view.AdLayout;
import com.google.android.material.navigation.NavigationView;

import df.AppRateHelper;

import e4.AnimHelper;
import eq.EqManager;
import eq.EqStateListener;

import equalizer.bassboost.volumeboost.R;

import g3.MusicFilter;

import g4.MarqueeHelper;
import g4.SwitchStyle;

import java.lang.ref.WeakReference;

import equalizer.songinfo.ActionNames;
import equalizer.songinfo.EqSongInfo;
import equalizer.songinfo.TenEqManager;

import util.ToastUtil;

import n4.PermissionHelper;

import net.fenvaro.android.xmlparser.PrivacyActivity;
import net.fenvaro.android.xmlparser.feedback.FeedbackActivity;
import net.fenvaro.android.xmlparser.widget.view.GiftBadgeActionView;

import u5.BaseActivity;

import app.eq.media.MediaKeyController;

import w5.MusicController;

import x5.AdHelper;
import x5.AdRunner;

import z3.MainPagerAdapter;

/**
 * Supplies BaseActivity with EqService as its service class, activity_main as its layout and
 * initComponents as its setup. It receives clicks, through onViewClicked, for every view passed to
 * setClickListeners.
 */
public class MainActivity extends BaseActivity implements EqStateListener {
    /**
     * Taken from the drawer's marquee item in setupNavigation. setupSwitchStyle and
     * onActivityResult pass it to MarqueeHelper.init, so setupNavigation must run first.
     */
    private MarqueeSmallCircleView marqueeSmallCircle;

    private MainPagerAdapter pagerAdapter;
    private ViewPager2 viewPager;
    /**
     * The second music row (musicLayout2 through nextButton2) mirrors this one: its text is copied
     * from the first row after each update, and its clicks are forwarded to the first row's views
     * with performClick.
     */
    private LinearLayout musicLayout;
    private TextView openText;
    private TextView musicTitle;
    private TextView artistText;
    private ImageView prevButton, playButton, nextButton;
    private LinearLayout musicLayout2;
    private TextView openText2;
    private TextView musicTitle2;
    private TextView artistText2;
    private ImageView prevButton2, playButton2, nextButton2;
    /**
     * Tab strip for the pager. selectTab recolours these texts and swaps the Lottie animations
     * below them.
     */
    private LinearLayout tabLayout1;
    private LinearLayout tabLayout2;
    private LinearLayout tabLayout3;

    private LottieAnimationView lottieVolume;
    private LottieAnimationView lottieEqualizer;
    private LottieAnimationView lottieBass;
    private TextView tabText1;
    private TextView tabText2;
    private TextView tabText3;

    private AdLayout adLayout;
    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    private ViewGroup promotionLayout;
    private ImageView promotionIcon;
    private TextView promotionInfo;
    private CheckBox vibrationCheckBox;
    private CheckBox tenEqCheckBox;

    private MarqueeView marqueeView;
    private GiftBadgeActionView giftBadgeView;
    private AdHelper adHelper;
    /**
     * Lets showAd(false) show an ad at most once per activity instance; showAd(true) ignores it.
     */
    private boolean firstAdPending = true;

    private ConstraintLayout volumeLayout;
    private ConstraintLayout equalizerLayout;
    private ConstraintLayout soundLayout;
    private ConstraintLayout themeLayout;
    private TextView volumeSubtitle;
    private TextView equalizerSubtitle;
    private TextView soundSubtitle;
    private ImageView menuIcon;
    private TextView titleText;
    private ViewGroup homeContainer;
    private ViewGroup eqContainer;
    private ViewGroup homeBackground;
    /**
     * Created first in initComponents so that setupNavigation, which runs inside bindViews, finds
     * it non-null and can start the promotion refresh loop.
     */
    private MessageHandler messageHandler;
    /**
     * While true, the music controls check the live audio state and open the player when nothing
     * is playing, and handleMusicIntent ignores song info unless audio is active.
     */
    private boolean playStateUnknown = true;
    /**
     * Obtained before bindViews because setupSwitchStyle already calls isMusicPlaying. Any check
     * made while it is null reads as not playing.
     */
    private AudioManager audioManager;
    private MusicController musicController;
    /**
     * Assigned in registerExitReceiver. onDestroy unregisters through it inside a try block, so an
     * exception there is printed rather than thrown.
     */
    private MusicFilter musicFilter;
    /**
     * Registered twice: once through musicFilter for the song-info, playing and clear actions, and
     * once with a plain IntentFilter for the exit and update actions.
     */
    private final BroadcastReceiver musicReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The song-info, playing and clear action strings come from ActionNames for this
            // context. The last two branches compare against the fixed strings added in
            // registerExitReceiver.
            if (ActionNames.Companion.getInstance().songInfoAction(context).equals(action)) {
                handleMusicIntent(intent);
            } else if (ActionNames.Companion.getInstance().playingAction(context).equals(action)) {
                // Once a play-state broadcast arrives, playStateUnknown stays false for the life
                // of this activity. From then on the controls send media keys directly instead of
                // opening the player.
                playStateUnknown = false;
                if (openText != null) {
                    openText.setVisibility(View.GONE);
                }
                if (openText2 != null) {
                    openText2.setVisibility(View.GONE);
                }
                // A broadcast without the isPlaying extra counts as not playing.
                updatePlayState(intent.getBooleanExtra("isPlaying", false));
            } else if (ActionNames.Companion.getInstance().clearAction(context).equals(action)) {
                // resetTrackViews resets only the first row, so its text is then copied into the
                // second row.
                EqSongInfo.Companion.resetTrackViews(musicTitle, artistText);
                musicTitle2.setText(musicTitle.getText().toString());
                artistText2.setText(artistText.getText().toString());
            } else if ("equalizer.bassboost.volumeboost.MAIN_EXIT_ACTION".equals(action)) {
                // Starts a new MainActivity carrying the main_exit extra and then finishes this
                // instance.
                Intent launchIntent = new Intent(MainActivity.this, MainActivity.class);
                launchIntent.putExtra("main_exit", true);
                startActivity(launchIntent);
                MainActivity.this.finish();
            } else if ("equalizer.bassboost.volumeboost.UPDATE_MUSIC_INFO".equals(action)) {
                // Only changes the rows while audio is active; see refreshMusicInfo.
                refreshMusicInfo();
            }
        }
    };
    /**
     * -1 means no tab has been selected yet. The first selectTab call always gets past its
     * equality guard, and no remove animation plays because -1 matches none of the tabs.
     */
    private int currentPage = -1;
    /**
     * Read by the menu icon, the back key and selectTab to choose between the drawer, a return to
     * home, and the app name or a page title.
     */
    private boolean isHomeMode = true;

    /**
     * Switches between the home grid and the feature pager. LOCK_MODE_UNDEFINED restores the
     * drawer's default behaviour; LOCK_MODE_LOCKED_CLOSED keeps the drawer from being swiped open
     * over a feature page. A page outside 0..2, such as the initial -1, leaves the title unchanged.
     */
    private void setHomeMode(boolean homeMode, boolean animate, int page) {
        this.isHomeMode = homeMode;
        // The same icon opens the drawer in home mode and acts as a back button over a feature
        // page; onViewClicked branches on isHomeMode to match.
        menuIcon.setImageResource(homeMode ? R.drawable.ic_sidebar : R.drawable.marquee_btn_top_return_white);
        if (homeMode) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNDEFINED);
            if (animate) {
                AnimHelper.show(homeContainer, true, 300);
                AnimHelper.show(homeBackground, true, 300);
                AnimHelper.show(eqContainer, false, 300);
            } else {
                // The non-animated branch is taken from setupPager to set the starting screen
                // without a transition.
                homeContainer.setVisibility(View.VISIBLE);
                homeBackground.setVisibility(View.VISIBLE);
                eqContainer.setVisibility(View.INVISIBLE);
            }
        } else {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            if (animate) {
                AnimHelper.hide(homeContainer, false, 300);
                AnimHelper.hide(homeBackground, false, 300);
                AnimHelper.hide(eqContainer, true, 300);
            } else {
                homeContainer.setVisibility(View.INVISIBLE);
                homeBackground.setVisibility(View.INVISIBLE);
                eqContainer.setVisibility(View.VISIBLE);
            }
        }

        // For example, openPage(1) calls this with homeMode false and page 1, so the title becomes
        // EQUALIZER; returning home with currentPage 1 sets it back to the app name.
        if (page == 0) {
            titleText.setText(homeMode ? getString(R.string.app_name) : "VOL BOOSTER");
        } else if (page == 1) {
            titleText.setText(homeMode ? getString(R.string.app_name) : "EQUALIZER");
        } else if (page == 2) {
            titleText.setText(homeMode ? getString(R.string.app_name) : "BASS");
        }
    }

    /**
     * setHomeMode runs first, so isHomeMode is already false when the page change reaches
     * selectTab, and both set the same page title. If the page is already current, no page
     * callback fires and only setHomeMode's title applies.
     */
    private void openPage(int page) {
        setHomeMode(false, true, page);
        viewPager.setCurrentItem(page, false);
    }

    private void setupPager() {
        // currentPage is still -1 here, so this only sets up the home views and the drawer lock
        // and leaves the title alone.
        setHomeMode(true, false, currentPage);
        pagerAdapter = new MainPagerAdapter(this);
        viewPager.setAdapter(pagerAdapter);
        // Registered before the saved page is restored, so the restore can reach selectTab and
        // highlight the matching tab.
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                selectTab(position);
            }
        });
        // Keeps up to three pages on each side of the current one attached, so with three pages
        // none is dropped when switching.
        viewPager.setOffscreenPageLimit(3);
        // savedPage holds the page stored by onDestroy through savePage.
        viewPager.setCurrentItem(EqManager.getInstance().savedPage, false);
        refreshMusicInfo();
    }

    /**
     * These one-line wrappers exist so they can be handed to AdRunner.run as method references in
     * onViewClicked.
     */
    private void selectFirstTab() {
        viewPager.setCurrentItem(0);
    }

    private void selectSecondTab() {
        viewPager.setCurrentItem(1);
    }

    private void selectThirdTab() {
        viewPager.setCurrentItem(2);
    }

    private void openVolumePage() {
        openPage(0);
    }

    private void openEqualizerPage() {
        openPage(1);
    }

    private void openBassPage() {
        openPage(2);
    }

    private void setupTabListeners() {
        // BaseActivity's setClickListeners routes each of these views to onViewClicked by id.
        setClickListeners(volumeLayout, equalizerLayout, soundLayout, themeLayout, menuIcon,
                musicLayout, playButton, prevButton, nextButton,
                musicLayout2, playButton2, prevButton2, nextButton2,
                tabLayout1, tabLayout2, tabLayout3);

        // A second page callback, alongside the one in setupPager: landing on the volume or bass
        // page while audio is active asks for the one-time ad.
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                if ((position == 0 || position == 2) && isMusicPlaying()) {
                    showAd(false);
                }
            }
        });
    }

    private void setupSwitchStyle() {
        // Colours are resolved from resources; the three gradient stops are given as hex strings
        // instead.
        int colorPrimary = getResources().getColor(R.color.colorPrimary);
        int colorAccent = getResources().getColor(R.color.colorAccent);
        int grayLight = getResources().getColor(R.color.gray_light);
        int colorText = getResources().getColor(R.color.colorDarkText);
        SwitchStyle.builder()
                .setOnDrawable(R.drawable.btn_eq_swich_on)
                .setOffDrawable(R.drawable.btn_eq_swich_off)
                .setOffColor(grayLight)
                .setTextColor(colorText)
                .setBorderColor(grayLight)
                .setOnColor(colorAccent)
                .setOnBorderColor(colorAccent)
                .setThumbColor(colorAccent)
                .setThumbBorderColor(colorPrimary)
                .setAnimated(true)
                .setRippled(true)
                .setHighlightColor(colorAccent)
                .setGlowing(true)
                .setStartColor("#00cef6")
                .setMidColor("#00ff4f")
                .setEndColor("#fffa00")
                .build();

        // The marquee starts in the state that matches current playback. This needs audioManager
        // set and marqueeSmallCircle bound, which initComponents and bindViews ensure by their
        // order.
        MarqueeHelper.setState(this, marqueeView, isMusicPlaying());
        MarqueeHelper.init(this, marqueeSmallCircle);
    }


    /**
     * Only updates while audio is active. The title comes from the service preset and the artist
     * line from the song name, and both are copied into the second music row so the two rows
     * match.
     */
    private void refreshMusicInfo() {
        if (isMusicPlaying()) {
            if (openText != null) {
                openText.setVisibility(View.GONE);
            }
            if (openText2 != null) {
                openText2.setVisibility(View.GONE);
            }
            // The service instance can be absent before it is bound or started; the rows then keep
            // their existing text.
            if (EqService.getInstance() != null) {
                if (musicTitle != null) {
                    musicTitle.setText(EqService.getInstance().getCurrentPresetName());
                    if (musicTitle2 != null) {
                        musicTitle2.setText(musicTitle.getText().toString());
                    }
                }
                if (artistText != null) {
                    artistText.setText(EqService.getInstance().getSongName());
                    if (artistText2 != null) {
                        artistText2.setText(artistText.getText().toString());
                    }
                }
            }
        }
    }

    private void setupNavigation() {
        // A null tint list shows the drawer item icons in their own colours.
        navigationView.setItemIconTintList(null);
        View headerView = navigationView.getHeaderView(0);
        promotionLayout = headerView.findViewById(R.id.promotion_play_icon_layout);
        promotionIcon = headerView.findViewById(R.id.promotion_play_icon_layout_icon);
        promotionInfo = headerView.findViewById(R.id.promotion_play_icon_layout_app_info);
        promotionInfo.setSelected(true);
        // When the promotion is shown, message 100 starts the MessageHandler refresh loop.
        // Removing any queued 100 first keeps a single loop running even if this runs again.
        if (AppRateHelper.isPromotionEnabled(this)) {
            promotionLayout.setVisibility(View.VISIBLE);
            if (messageHandler != null) {
                messageHandler.removeMessages(100);
                messageHandler.sendEmptyMessage(100);
            }
        } else {
            promotionLayout.setVisibility(View.GONE);
        }
        // Each switch item carries its own checkbox in the item's action view, found by the same
        // cb_swtich id.
        vibrationCheckBox = navigationView.getMenu().findItem(R.id.nav_vibration).getActionView().findViewById(R.id.cb_swtich);
        vibrationCheckBox.setChecked(EqManager.getInstance().vibrateEnabled);

        MenuItem tenEqItem = navigationView.getMenu().findItem(R.id.nav_ten_eq);
        // The ten-band item is visible only on Android 10 (API 29) and above, but its checkbox is
        // still bound and set from TenEqManager on every version.
        tenEqItem.setVisible(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q);
        tenEqCheckBox = tenEqItem.getActionView().findViewById(R.id.cb_swtich);
        tenEqCheckBox.setChecked(TenEqManager.instance.get().isEnabled());

        marqueeSmallCircle = navigationView.getMenu().findItem(R.id.nav_marquee).getActionView().findViewById(R.id.marqueeSmallCircleView);

        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                int id = item.getItemId();
                // Switch items toggle in place and leave the drawer open
                if (id == R.id.nav_vibration) {
                    // The new value is the inverse of the checkbox, so the checkbox is the source
                    // of truth for the toggle. Returning false keeps NavigationView from marking
                    // the item as selected.
                    boolean enabled = !vibrationCheckBox.isChecked();
                    vibrationCheckBox.setChecked(enabled);
                    EqManager.getInstance().setVibration(MainActivity.this, enabled);
                    return false;
                }
                if (id == R.id.nav_ten_eq) {
                    boolean enabled = !tenEqCheckBox.isChecked();
                    tenEqCheckBox.setChecked(enabled);
                    if (EqService.getInstance() != null) {
                        // If the service is not running, only the checkbox changes and nothing
                        // reaches EqService.
                        EqService.getInstance().setSlaveEnabled(enabled);
                    }
                    return false;
                }
                if (id == R.id.nav_rate) {
                    AppRateHelper.rate(MainActivity.this);
                } else if (id == R.id.nav_privacy) {
                    PrivacyActivity.start(MainActivity.this, getString(R.string.privacyUrl));
                } else if (id == R.id.nav_marquee) {
                    // Request code 123 is matched in onActivityResult to re-initialise the marquee
                    // when the marquee screen returns.
                    startActivityForResult(new Intent(MainActivity.this, MyMarqueeActivity.class), 123);
                    if (!AdsHelper.getInstance(getApplication()).isAdReady()) {
                        AdsHelper.getInstance(getApplication()).show(MainActivity.this);
                    }
                } else if (id == R.id.nav_check_update) {
                    AppHelper.checkUpdate(MainActivity.this);
                } else if (id == R.id.nav_feedback) {
                    FeedbackActivity.start(MainActivity.this, AppCompatDelegate.getDefaultNightMode());
                }
                // Every non-switch item closes the drawer after 100 ms through the main-looper
                // handler; onDestroy clears any close still pending.
                if (messageHandler != null) {
                    messageHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (drawerLayout != null) {
                                drawerLayout.closeDrawer(GravityCompat.START);
                            }
                        }
                    }, 100);
                }
                return false;
            }
        });
    }

    /**
     * Despite the name, this registers musicReceiver both through MusicFilter for the music
     * actions and directly for the exit and update actions.
     */
    private void registerExitReceiver() {
        musicFilter = new MusicFilter();
        musicFilter.register(this, musicReceiver);

        IntentFilter exitFilter = new IntentFilter();
        exitFilter.addAction("equalizer.bassboost.volumeboost.MAIN_EXIT_ACTION");
        exitFilter.addAction("equalizer.bassboost.volumeboost.UPDATE_MUSIC_INFO");
        registerReceiver(musicReceiver, exitFilter);
    }

    /**
     * Must run before setupPager and setupTabListeners, which use viewPager, the tab views and the
     * clickable views bound here.
     */
    private void bindViews() {
        homeBackground = findViewById(R.id.cl_home_bg);
        eqContainer = findViewById(R.id.ll_eq_layout);
        homeContainer = findViewById(R.id.ll_home_layout);
        volumeLayout = findViewById(R.id.cl_volume);
        equalizerLayout = findViewById(R.id.cl_equalizer);
        soundLayout = findViewById(R.id.cl_sound);
        themeLayout = findViewById(R.id.cl_theme);
        volumeSubtitle = findViewById(R.id.tv_volume_subtitle);
        equalizerSubtitle = findViewById(R.id.tv_equalizer_subtitle);
        soundSubtitle = findViewById(R.id.tv_sound_subtitle);
        menuIcon = findViewById(R.id.iv_menu);
        titleText = findViewById(R.id.tv_title);
        giftBadgeView = findViewById(R.id.gift_badge_view);
        viewPager = findViewById(R.id.view_pager);
        musicLayout = findViewById(R.id.music_layout);
        openText = findViewById(R.id.tv_open_text);
        musicTitle = findViewById(R.id.tv_music);
        artistText = findViewById(R.id.tv_artist);
        prevButton = findViewById(R.id.iv_prev);
        playButton = findViewById(R.id.iv_play);
        nextButton = findViewById(R.id.iv_next);
        musicLayout2 = findViewById(R.id.music_layout2);
        openText2 = findViewById(R.id.tv_open_text2);
        musicTitle2 = findViewById(R.id.tv_music2);
        artistText2 = findViewById(R.id.tv_artist2);
        prevButton2 = findViewById(R.id.iv_prev2);
        playButton2 = findViewById(R.id.iv_play2);
        nextButton2 = findViewById(R.id.iv_next2);
        tabLayout1 = findViewById(R.id.tabLayout1);
        tabLayout2 = findViewById(R.id.tabLayout2);
        tabLayout3 = findViewById(R.id.tabLayout3);
        lottieVolume = findViewById(R.id.lottieView1);
        lottieEqualizer = findViewById(R.id.lottieView2);
        lottieBass = findViewById(R.id.lottieView3);
        tabText1 = findViewById(R.id.tabText1);
        tabText2 = findViewById(R.id.tabText2);
        tabText3 = findViewById(R.id.tabText3);
        adLayout = findViewById(R.id.ad_layout);
        drawerLayout = findViewById(R.id.drawerLayout);
        navigationView = findViewById(R.id.navigation);
        marqueeView = findViewById(R.id.marqueeView);
        // setupNavigation must come before setupSwitchStyle, because it binds marqueeSmallCircle,
        // which setupSwitchStyle passes to MarqueeHelper.init.
        setupNavigation();
        setupSwitchStyle();
        musicController = new MusicController(this);
    }

    private void selectTab(int page) {
        // Repeated selection of the same page is ignored, so animations replay only on a real
        // change.
        if (currentPage == page) return;
        tabText1.setTextColor(ContextCompat.getColor(this, R.color.colorDarkText));
        tabText2.setTextColor(ContextCompat.getColor(this, R.color.colorDarkText));
        tabText3.setTextColor(ContextCompat.getColor(this, R.color.colorDarkText));
        // Plays the remove animation on the tab being left. For example, going from page 0 to 2
        // plays ic1_remove on lottieVolume, then ic3 on lottieBass.
        if (currentPage == 0) {
            lottieVolume.setAnimation(R.raw.ic1_remove);
            lottieVolume.playAnimation();
        } else if (currentPage == 1) {
            lottieEqualizer.setAnimation(R.raw.ic2_remove);
            lottieEqualizer.playAnimation();
        } else if (currentPage == 2) {
            lottieBass.setAnimation(R.raw.ic3_remove);
            lottieBass.playAnimation();
        }
        // Updated before the new tab is styled; onKeyDown and the back key read it, so it tracks
        // the last selected page even in home mode.
        currentPage = page;
        if (page == 0) {
            titleText.setText(isHomeMode ? getString(R.string.app_name) : "VOL BOOSTER");
            tabText1.setTextColor(ContextCompat.getColor(this, R.color.colorAccent));
            lottieVolume.setAnimation(R.raw.ic1);
            lottieVolume.playAnimation();
        } else if (page == 1) {
            titleText.setText(isHomeMode ? getString(R.string.app_name) : "EQUALIZER");
            tabText2.setTextColor(ContextCompat.getColor(this, R.color.colorAccent));
            lottieEqualizer.setAnimation(R.raw.ic2);
            lottieEqualizer.playAnimation();
        } else if (page == 2) {
            titleText.setText(isHomeMode ? getString(R.string.app_name) : "BASS");
            tabText3.setTextColor(ContextCompat.getColor(this, R.color.colorAccent));
            lottieBass.setAnimation(R.raw.ic3);
            lottieBass.playAnimation();
        }
    }

    /**
     * Keeps both play buttons, the marquee and any created volume and bass fragments in step
     * with one playing flag.
     */
    private void updatePlayState(boolean playing) {
        if (playButton != null) {
            playButton.setImageResource(playing ? R.drawable.btn_music_pause : R.drawable.btn_music_play);
        }
        if (playButton2 != null) {
            playButton2.setImageResource(playing ? R.drawable.btn_music_pause : R.drawable.btn_music_play);
        }
        if (marqueeView != null) {
            MarqueeHelper.setPlaying(this, marqueeView, playing);
        }
        if (pagerAdapter != null) {
            if (pagerAdapter.getVolumeFragment() != null) {
                pagerAdapter.getVolumeFragment().setMusicPlaying(playing);
            }
            if (pagerAdapter.getBassFragment() != null) {
                pagerAdapter.getBassFragment().setVisualizerPlaying(playing);
            }
        }
        // Only the volume and bass pages trigger it, and showAd(false) shows at most once per
        // activity.
        if (playing) {
            if (viewPager != null && (viewPager.getCurrentItem() == 0 || viewPager.getCurrentItem() == 2)) {
                showAd(false);
            }
        }
    }

    private boolean isMusicPlaying() {
        // isMusicActive reports whether any music is playing on the device, not only audio started
        // from this app.
        return audioManager != null && audioManager.isMusicActive();
    }

    private void handleMusicIntent(Intent intent) {
        // Song info is ignored while the play state is still unknown and nothing is playing.
        if (!playStateUnknown || isMusicPlaying()) {
            // parseSongInfo writes into the first row and returns the parsed fields; the second
            // row is then copied from the first.
            String[] info = EqSongInfo.Companion.parseSongInfo(intent, musicTitle, artistText);
            musicTitle2.setText(musicTitle.getText().toString());
            artistText2.setText(artistText.getText().toString());
            // A toast tells the user when the parsed fields contain no usable song.
            if (!EqSongInfo.Companion.hasMusic(info)) {
                ToastUtil.show(this, R.string.toast_song_failed);
            }
        }
    }

    @Override
    protected Class<? extends Service> getServiceClass() {
        return EqService.class;
    }

    @Override
    public void onEffectChanged(boolean bassEnabled, Integer bassValue, boolean virtEnabled, Integer virtValue) {
        // Values are divided by 10 with integer division before formatting, so a bassValue of 555
        // is shown as 55 and 1000 as 100. A disabled effect shows :OFF, for example
        // "BassBooster:OFF Virtualizer" followed by the formatted virtualizer value.
        String bassText = bassEnabled ? String.format(getString(R.string.equalizer2_format_small_notification_subtitle), bassValue / 10) : ":OFF";
        String virtText = virtEnabled ? String.format(getString(R.string.equalizer2_format_small_notification_subtitle), virtValue / 10) : ":OFF";
        // Written into the sound tile's subtitle on the home grid.
        soundSubtitle.setText("BassBooster" + bassText + " Virtualizer" + virtText);
    }

    @Override
    protected void refreshAds() {
        if (adLayout != null) {
            adLayout.refresh();
        }
    }

    @Override
    protected void setGiftBadgeVisibility(int visibility) {
        if (giftBadgeView != null) {
            giftBadgeView.setVisibility(visibility);
        }
    }

    @Override
    protected void refreshGiftBadge() {
        if (giftBadgeView != null) {
            giftBadgeView.refresh();
        }
    }

    @Override
    public void onStateChanged(boolean isOn, String name) {
        if (isOn) {
            // When the equalizer is on, the subtitle shows the name passed in; when off, it shows
            // OFF.
            equalizerSubtitle.setText(name);
        } else {
            equalizerSubtitle.setText("OFF");
        }
    }

    @Override
    public void onBoostProgressChanged(Integer percent) {
        // A null percent leaves the subtitle unchanged. 0 and 200 are the ends shown as MIN and
        // MAX; anything else, such as 150, goes through the format string.
        if (percent != null) {
            if (percent == 0) {
                volumeSubtitle.setText("MIN");
            } else if (percent == 200) {
                volumeSubtitle.setText("MAX");
            } else {
                volumeSubtitle.setText(String.format(getString(R.string.equalizer2_format_big_notification_subtitle), percent));
            }
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_main;
    }

    @Override
    protected void initComponents() {
        // Order matters: the handler and AudioManager are used by bindViews, and the pager must
        // exist before listeners are attached to it. adHelper is created last, so a showAd call
        // made earlier finds it null.
        messageHandler = new MessageHandler(this);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        bindViews();
        setupPager();
        setupTabListeners();
        registerExitReceiver();
        initBaseViews();
        adHelper = AdHelper.create(this);
        PermissionHelper.init(this);
    }

    public void showAd(boolean force) {
        // A forced call shows an ad every time adHelper exists. An unforced call clears
        // firstAdPending before checking adHelper, so it uses up its one chance even if adHelper
        // is still null.
        if (force) {
            if (adHelper != null) {
                adHelper.show(null);
            }
        } else if (firstAdPending) {
            firstAdPending = false;
            if (adHelper != null) {
                adHelper.show(null);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Coming back from the marquee screen, which both the drawer item and the theme tile open,
        // resets the marquee from the current play state.
        if (requestCode == 123) {
            MarqueeHelper.setState(this, marqueeView, isMusicPlaying());
            MarqueeHelper.init(this, marqueeSmallCircle);
        }
        // When PermissionHelper reports that it handled this request, the running service is asked
        // to update its theme.
        if (PermissionHelper.handleActivityResult(this, requestCode)) {
            if (EqService.getInstance() != null) {
                EqService.getInstance().updateTheme();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes the drawer first, then leaves a feature page for home, and only from the
        // home grid falls through to the default behaviour.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else if (!isHomeMode) {
            setHomeMode(true, true, currentPage);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // This call goes through musicFilter only; the direct registration made in
            // registerExitReceiver is not passed to unregisterReceiver here.
            musicFilter.unregister(this, musicReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (messageHandler != null) {
            // Stops the 10-second promotion loop and any pending drawer close, so neither runs
            // after destruction.
            messageHandler.removeCallbacksAndMessages(null);
        }
        MarqueeHelper.release();
        if (viewPager != null) {
            // Saved so the next setupPager opens on the same page.
            EqManager.getInstance().savePage(viewPager.getCurrentItem());
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Uses currentPage rather than the pager, so this also triggers in home mode when the
        // volume page was the last one selected. With music volume already at its maximum, a
        // further volume-up shakes the volume seekbar.
        if (currentPage == 0 && keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            if (audioManager != null && audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) == audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)) {
                if (pagerAdapter != null && pagerAdapter.getVolumeFragment() != null) {
                    pagerAdapter.getVolumeFragment().shakeSeekbar();
                }
            }
        }
        // The key event always reaches super, so the system's own volume handling is unchanged.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Permission results go both to adHelper and to PermissionHelper.
        if (adHelper != null) {
            adHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        PermissionHelper.handlePermissionsResult(this, requestCode, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reads the live audio state each time the screen returns, so the buttons, marquee and
        // fragments reflect playback that changed while it was hidden.
        updatePlayState(isMusicPlaying());
        MarqueeHelper.setState(this, marqueeView, isMusicPlaying());
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        super.onServiceConnected(name, binder);
        // Only reaches the equalizer fragment if the adapter has already created it.
        if (pagerAdapter != null && pagerAdapter.getEqualizerFragment() != null) {
            pagerAdapter.getEqualizerFragment().refresh();
        }
    }

    @Override
    public void onViewClicked(View view, int id) {
        if (id == R.id.iv_menu) {
            // In home mode the menu icon opens the drawer; over a feature page it returns to the
            // home grid with animation.
            if (isHomeMode) {
                drawerLayout.openDrawer(GravityCompat.START);
            } else {
                setHomeMode(true, true, currentPage);
            }
        } else if (id == R.id.music_layout) {
            // With the play state unknown and nothing playing, tapping the row opens a player
            // through MusicController; otherwise it dismisses the controller.
            if (playStateUnknown && !isMusicPlaying()) {
                if (musicController != null) {
                    musicController.openPlayer();
                }
            } else {
                if (musicController != null) {
                    musicController.dismiss();
                }
            }
        } else if (id == R.id.iv_prev) {
            // The previous, next and play buttons follow one rule: once a play-state broadcast has
            // arrived, or while audio is active, they send the media key; otherwise they open the
            // player.
            if (playStateUnknown) {
                if (isMusicPlaying()) {
                    MediaKeyController.Companion.previous(this);
                } else {
                    if (musicController != null) {
                        musicController.openPlayer();
                    }
                }
            } else {
                MediaKeyController.Companion.previous(this);
            }
        } else if (id == R.id.iv_next) {
            if (playStateUnknown) {
                if (isMusicPlaying()) {
                    MediaKeyController.Companion.next(this);
                } else {
                    if (musicController != null) {
                        musicController.openPlayer();
                    }
                }
            } else {
                MediaKeyController.Companion.next(this);
            }
        } else if (id == R.id.iv_play) {
            if (playStateUnknown) {
                if (isMusicPlaying()) {
                    MediaKeyController.Companion.playPause(this);
                } else {
                    if (musicController != null) {
                        musicController.openPlayer();
                    }
                }
            } else {
                MediaKeyController.Companion.playPause(this);
            }
        } else if (id == R.id.music_layout2) {
            // The second row's views forward their clicks to the first row's, so both rows share
            // one code path.
            musicLayout.performClick();
        } else if (id == R.id.iv_prev2) {
            prevButton.performClick();
        } else if (id == R.id.iv_next2) {
            nextButton.performClick();
        } else if (id == R.id.iv_play2) {
            playButton.performClick();
        } else if (id == R.id.tabLayout1) {
            // Tapping the tab already shown does nothing; otherwise the selection is handed to
            // AdRunner as a callback.
            if (viewPager.getCurrentItem() != 0) {
                AdRunner.run(this, this::selectFirstTab);
            }
        } else if (id == R.id.tabLayout2) {
            if (viewPager.getCurrentItem() != 1) {
                AdRunner.run(this, this::selectSecondTab);
            }
        } else if (id == R.id.tabLayout3) {
            if (viewPager.getCurrentItem() != 2) {
                AdRunner.run(this, this::selectThirdTab);
            }
        } else if (id == R.id.cl_volume) {
            // Home tiles open their page through AdRunner in the same way, using the openPage
            // wrappers.
            AdRunner.run(this, this::openVolumePage);
        } else if (id == R.id.cl_equalizer) {
            AdRunner.run(this, this::openEqualizerPage);
        } else if (id == R.id.cl_sound) {
            AdRunner.run(this, this::openBassPage);
        } else if (id == R.id.cl_theme) {
            // Same action as the drawer's marquee item, including request code 123 for
            // onActivityResult.
            startActivityForResult(new Intent(this, MyMarqueeActivity.class), 123);
            if (!AdsHelper.getInstance(getApplication()).isAdReady()) {
                AdsHelper.getInstance(getApplication()).show(this);
            }
        }
    }

    /**
     * Holds the activity through a WeakReference, so delayed messages left in the main-looper
     * queue do not keep a destroyed activity alive. Messages that arrive after the activity is
     * collected are dropped.
     */
    private static class MessageHandler extends Handler {
        private WeakReference<MainActivity> activityRef;

        public MessageHandler(MainActivity activity) {
            super(Looper.getMainLooper());
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            MainActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            switch (msg.what) {
                case 100:
                    // Refresh the promotion entry, then again every 10 seconds
                    AppHelper.updatePromotion(activity, activity.promotionLayout, activity.promotionIcon, activity.promotionInfo);
                    // Reschedules itself, so the promotion refreshes every 10 seconds until
                    // onDestroy clears the queue or setupNavigation removes and restarts the
                    // message.
                    sendEmptyMessageDelayed(100, 10000);
                    break;
            }
        }
    }
}
