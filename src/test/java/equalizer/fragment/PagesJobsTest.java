/*
 * Drives MainActivity's three pages (volume, equalizer, bass) through real clicks, touches, key
 * events and broadcasts, then checks the views, the AudioManager stream, the stored preferences
 * and the running EqService all agree. Each test opens a page by clicking its card and looking the
 * fragment up by tag, then acts on views found in that page's layout. Because most effects are
 * posted or animated, every action is followed by advancing the main looper's virtual clock.
 * Private view internals such as track geometry, labels and curve values are read by reflection to
 * turn a wanted progress into touch coordinates and to check what was drawn.
 */
package equalizer.fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.AudioManager;
import android.os.Looper;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.fenvaro.equalizer14.activity.MainActivity;
import com.fenvaro.equalizer14.service.EqService;
import com.fenvaro.equalizer14.view.ArcSeekbar;
import com.fenvaro.equalizer14.view.EqSeekbar;
import com.fenvaro.equalizer14.view.LeftVisualizerView;
import com.fenvaro.equalizer14.view.VolumeSeekbar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import database.PresetDatabase;
import dialog.BoostWarningDialog;
import dialog.PresetOptionsDialog;
import dialog.PresetSaveDialog;
import eq.EqManager;
import equalizer.bassboost.volumeboost.R;
import equalizer.songinfo.ActionNames;
import equalizer.songinfo.EqPrefs;
import model.Preset;
import repository.PresetRepository;
import util.VolumePrefs;

/**
 * The three pages (volume, equalizer, bass) as MainActivity shows them, with EqService running.
 */
@RunWith(RobolectricTestRunner.class)
public class PagesJobsTest {
    private MainActivity activity;
    private AudioManager audio;
    private ServiceController<EqService> service;

    @Before
    public void setUp() {
        // Both permissions are granted on the application before anything is built, so the service
        // and the activity start with them already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS);
        // The service is created before the activity is set up; later assertions reach it through
        // EqService.getInstance() and read fields from it.
        service = Robolectric.buildService(EqService.class).create();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // Lets work posted during start-up run before any test acts on the views.
        idle(100);
    }

    /** Stops the service's play-state poll, which would otherwise outlive the test. */
    @After
    public void tearDown() {
        service.destroy();
    }

    // Volume page

    @Test
    public void volumeButtonsSetLevelAndTopLevelAsksOnce() {
        // Card cl_volume leads to page index 0, looked up as fragment tag "f0".
        BoostFragment page = openPage(R.id.cl_volume, 0);
        VolumeSeekbar bar = page.requireView().findViewById(R.id.sb_boost);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

        click(page, R.id.btn60);
        assertEquals(60, bar.getProgress());
        assertTrue(page.requireView().findViewById(R.id.btn60).isSelected());
        // 60 on the bar is 60 percent of the music stream, rounded to a whole volume step.
        assertEquals(Math.round(0.6f * max), audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        click(page, R.id.btn150);
        assertEquals(150, bar.getProgress());
        // Past 100 the stream stays at its maximum and only the part above 100 is stored as boost:
        // 150 gives a boost level of 50.
        assertEquals(max, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(50, VolumePrefs.getBoostLevel(activity));

        click(page, R.id.btn200);
        // Choosing 200 first shows a warning and leaves the bar at its previous 150 until the user
        // confirms.
        Dialog warning = ShadowDialog.getLatestDialog();
        assertTrue(warning instanceof BoostWarningDialog);
        assertEquals(150, bar.getProgress());
        warning.findViewById(R.id.btn_confirm).performClick();
        // The bar's move to 200 is checked only after 400 ms, giving posted or animated work time
        // to finish.
        idle(400);
        assertEquals(200, bar.getProgress());
        // 200 on the bar is stored as a boost level of 100.
        assertEquals(100, VolumePrefs.getBoostLevel(activity));

        click(page, R.id.btnMute);
        assertEquals(0, bar.getProgress());
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        click(page, R.id.btn200);
        // After one confirmation, choosing 200 again goes straight through: the latest dialog is
        // still the first warning, so no new one was shown.
        assertSame(warning, ShadowDialog.getLatestDialog());
        assertEquals(200, bar.getProgress());
    }

    @Test
    public void volumeDragSetsVolumeAndBoost() {
        BoostFragment page = openPage(R.id.cl_volume, 0);
        VolumeSeekbar bar = page.requireView().findViewById(R.id.sb_boost);
        float x = bar.getWidth() / 2f;
        // The bottom of the travel is the track's lower edge, centred vertically in the view and
        // lifted by the bottom margin.
        float bottom = (bar.getHeight() + f(bar, "trackHeight")) / 2 - f(bar, "bottomMargin");
        // The thumb sits above that bottom by the track length times progress over max, so the
        // ACTION_DOWN lands on the thumb itself.
        float thumb = bottom - f(bar, "trackLength") * bar.getProgress() / bar.getMax();

        touch(bar, MotionEvent.ACTION_DOWN, x, thumb);
        // Dragging to y 0 passes the top of the track and gives progress 200.
        touch(bar, MotionEvent.ACTION_MOVE, x, 0);
        assertEquals(200, bar.getProgress());
        touch(bar, MotionEvent.ACTION_UP, x, 0);
        idle(100);
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(100, VolumePrefs.getBoostLevel(activity));
        // At full stream volume with the boost at its top, the volume page's subtitle on the main
        // screen reads "MAX".
        assertEquals("MAX", ((TextView) activity.findViewById(R.id.tv_volume_subtitle)).getText().toString());
    }

    @Test
    public void volumeUpAtMaximumShakesTheBar() {
        openPage(R.id.cl_volume, 0);
        // Vibration has to be switched on through EqManager, or pressing volume-up at the top does
        // not vibrate.
        EqManager.getInstance().setVibration(activity, true);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
        // The key goes straight to the activity's onKeyDown while the stream is already at its
        // maximum.
        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertTrue(shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
    }

    @Test
    public void volumeVisualizerRunsWhileMusicPlays() throws Exception {
        BoostFragment page = openPage(R.id.cl_volume, 0);
        LeftVisualizerView left = page.requireView().findViewById(R.id.leftVisualizerView);
        Field levels = LeftVisualizerView.class.getDeclaredField("levels");
        levels.setAccessible(true);
        // The play-state action name comes from ActionNames for this context, the same name the
        // visualizer's receiver listens for.
        String playing = ActionNames.Companion.getInstance().playingAction(activity);

        activity.sendBroadcast(new Intent(playing).putExtra("isPlaying", true));
        // idle(0) runs the work already due without moving the clock.
        idle(0);
        // Only entry 1 of the private levels array is checked: nonzero while playing, zero again
        // once playback stops.
        assertNotEquals(0, ((byte[]) levels.get(left))[1]);
        activity.sendBroadcast(new Intent(playing).putExtra("isPlaying", false));
        idle(0);
        assertEquals(0, ((byte[]) levels.get(left))[1]);
    }

    // Equalizer page

    @Test
    public void equalizerSwitchAndHintWhenOff() {
        TenBandEqFragment page = openPage(R.id.cl_equalizer, 1);
        View eqSwitch = page.requireView().findViewById(R.id.switch_eq);
        // turnOn clicks the switch only when EqManager reports it off, so the test starts from
        // "on" whatever state was stored.
        turnOn(page, R.id.switch_eq, EqManager.getInstance().enabled);
        assertTrue(eqSwitch.isSelected());
        assertTrue(band(page, 0).isEnabled());
        click(page, R.id.switch_eq);
        assertFalse(EqManager.getInstance().enabled);
        assertFalse(eqSwitch.isSelected());
        // Turning the equalizer off also disables the band bars.
        assertFalse(band(page, 0).isEnabled());

        // Touching a disabled band does not move it; it shows a hint toast instead.
        touch(band(page, 0), MotionEvent.ACTION_DOWN, 1, 1);
        assertEquals(activity.getString(R.string.media_turn_on_equalizer), ShadowToast.getTextOfLatestToast());
        idle(50);
        // 50 ms later the switch is displaced sideways, which shows it is being animated to draw
        // attention.
        assertNotEquals(0f, eqSwitch.getTranslationX());
        ShadowToast.reset();
        // The preset label gives the same hint while the equalizer is off.
        click(page, R.id.tv_preset);
        assertEquals(activity.getString(R.string.media_turn_on_equalizer), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void bandDragSnapsLabelsMovesCurveAndReachesService() throws Exception {
        TenBandEqFragment page = openPage(R.id.cl_equalizer, 1);
        turnOn(page, R.id.switch_eq, EqManager.getInstance().enabled);
        EqSeekbar bar = band(page, 0);
        // A band's progress is 1500 plus 100 per unit of gain, so a stored gain of 0 shows as 1500
        // and -2 as 1300.
        assertEquals(1500 + 100 * EqPrefs.getBandGains(activity)[0], bar.getProgress());
        // Drawing the list runs its draw pass before the curve's first value is read, giving a
        // baseline to compare against.
        drawBands(page);
        float curveBefore = ((float[]) field(page.requireView().findViewById(R.id.bezierView), "values"))[0];

        // The thumb's top is found from the private thumbBottom and travel fields in the same way
        // as on the volume bar.
        float top = f(bar, "thumbBottom") - f(bar, "travel") * bar.getProgress() / bar.getMax();
        touch(bar, MotionEvent.ACTION_DOWN, 1, top);
        dragTo(bar, 1850);
        // While dragging, the label shows whole gain units: 1850 is 350 above the middle and reads
        // "+3".
        assertEquals("+3", field(bar, "label"));
        dragTo(bar, 1520);
        assertEquals("0", field(bar, "label"));
        dragTo(bar, 1280);
        // 1280 is 220 below the middle and reads "-2".
        assertEquals("-2", field(bar, "label"));
        touch(bar, MotionEvent.ACTION_UP, 1, 0);
        // On release the progress snaps to the labelled step, 1500 - 200 = 1300, and that gain is
        // stored.
        assertEquals(1300, bar.getProgress());
        assertEquals(-2, EqPrefs.getBandGains(activity)[0]);
        // Hand-moved gains match no preset, so the label becomes "Custom" and the save button
        // appears.
        assertEquals("Custom", presetLabel(page));
        assertEquals(View.VISIBLE, page.requireView().findViewById(R.id.btn_save).getVisibility());

        drawBands(page);
        // After the redraw the curve's first value must differ from the baseline by more than 0.5.
        assertNotEquals(curveBefore, ((float[]) field(page.requireView().findViewById(R.id.bezierView), "values"))[0], 0.5f);
    }

    @Test
    public void presetSaveRenameDeleteAndListApplies() {
        TenBandEqFragment page = openPage(R.id.cl_equalizer, 1);
        turnOn(page, R.id.switch_eq, EqManager.getInstance().enabled);
        // The stored gains are copied before editing so the array returned by EqPrefs is not
        // changed in place.
        int[] custom = EqPrefs.getBandGains(activity).clone();
        custom[0] = 7;
        custom[1] = -7;
        EqPrefs.saveBands(activity, custom);
        // The broadcast makes the page reload the gains just written to EqPrefs; 600 ms is allowed
        // for it.
        activity.sendBroadcast(new Intent("equalizer.bassboost.volumeboost.UPDATE_UI_EQ_PROGRESS"));
        idle(600);
        assertEquals("Custom", presetLabel(page));
        // A gain of 7 shows as 1500 + 700 = 2200 on the first band.
        assertEquals(1500 + 700, band(page, 0).getProgress());

        // Save: an empty name is refused, a name stores the gains as the newest preset.
        click(page, R.id.btn_save);
        PresetSaveDialog save = (PresetSaveDialog) ShadowDialog.getLatestDialog();
        save.findViewById(R.id.btn_confirm).performClick();
        assertTrue(save.isShowing());
        // With no name entered, confirming keeps the dialog open and shows a toast.
        assertEquals(activity.getString(R.string.pages_preset_name_empty), ShadowToast.getTextOfLatestToast());
        ((EditText) save.findViewById(R.id.et_name)).setText(" Mine ");
        save.findViewById(R.id.btn_confirm).performClick();
        assertFalse(save.isShowing());
        assertEquals("Mine", presetLabel(page));
        assertEquals(View.GONE, page.requireView().findViewById(R.id.btn_save).getVisibility());
        // A new preset goes in at index 0 both in the service's list and in storage.
        assertEquals("Mine", EqService.getInstance().getPresets().get(0).getName());
        // stored() builds a new repository over a new database on each call, so this reads what
        // was written, not a copy in memory.
        assertEquals("Mine", stored().get(0).getName());
        assertEquals(7, stored().get(0).getBands()[0]);

        // Rename from the list's long press.
        presetList(page).findViewHolderForAdapterPosition(0).itemView.performLongClick();
        PresetOptionsDialog options = (PresetOptionsDialog) ShadowDialog.getLatestDialog();
        ((EditText) options.findViewById(R.id.et_name)).setText("Yours");
        options.findViewById(R.id.btn_rename).performClick();
        assertEquals("Yours", presetLabel(page));
        assertEquals("Yours", EqService.getInstance().getPresets().get(0).getName());
        assertEquals("Yours", stored().get(0).getName());

        // Delete: the shown preset becomes Custom again and can be saved.
        int count = stored().size();
        presetList(page).findViewHolderForAdapterPosition(0).itemView.performLongClick();
        PresetOptionsDialog delete = (PresetOptionsDialog) ShadowDialog.getLatestDialog();
        // Every long press opens a new options dialog rather than reusing the one used for
        // renaming.
        assertNotSame(options, delete);
        delete.findViewById(R.id.btn_delete).performClick();
        // Deleting the preset on show turns the label back to "Custom" and shows the save button
        // again.
        assertEquals("Custom", presetLabel(page));
        assertEquals(View.VISIBLE, page.requireView().findViewById(R.id.btn_save).getVisibility());
        assertEquals(count - 1, stored().size());
        assertEquals(count - 1, EqService.getInstance().getPresets().size());

        // The list applies a preset: label, bars and the service follow.
        Preset chosen = EqService.getInstance().getPresets().get(1);
        presetList(page).findViewHolderForAdapterPosition(1).itemView.performClick();
        idle(600);
        assertEquals(chosen.getName(), presetLabel(page));
        assertEquals(View.GONE, page.requireView().findViewById(R.id.btn_save).getVisibility());
        assertEquals(1500 + 100 * chosen.getBands()[0], band(page, 0).getProgress());
        assertArrayEquals(chosen.getBands(), EqPrefs.getBandGains(activity));
        // Choosing row 1 also sets the service's current preset index to 1.
        assertEquals(1, EqService.getInstance().getCurrentPresetIndex());
    }

    // Bass page

    @Test
    public void bassArcSavesOnReleaseAndHintsWhenOff() {
        // Card cl_sound leads to page index 2, tag "f2".
        EffectFragment page = openPage(R.id.cl_sound, 2);
        ArcSeekbar arc = page.requireView().findViewById(R.id.sb_bass);
        turnOn(page, R.id.switch_bass, EqManager.getInstance().bassEnabled);
        assertTrue(arc.isEnabled());
        int saved = EqPrefs.getBassStrength(activity);
        float cx = arc.getWidth() / 2f;
        float cy = arc.getHeight() / 2f;
        // r is an eighth of the arc's width: a touch radius inside the view, on a circle around
        // its centre.
        float r = arc.getWidth() / 8f;

        // Starting from progress 0 makes the quarter turn's result a known number.
        arc.setProgress(0);
        touch(arc, MotionEvent.ACTION_DOWN, cx - r, cy);
        // Moving from left of centre to above it is a quarter turn, which gives 375.
        touch(arc, MotionEvent.ACTION_MOVE, cx, cy - r);
        assertEquals(375, arc.getProgress());
        // While the finger is still down nothing is saved yet.
        assertEquals(saved, EqPrefs.getBassStrength(activity));
        touch(arc, MotionEvent.ACTION_UP, cx, cy - r);
        // Only ACTION_UP stores the strength and passes it to the service's bassBoostLevel.
        assertEquals(375, EqPrefs.getBassStrength(activity));
        assertEquals(375, field(EqService.getInstance(), "bassBoostLevel"));
        assertTrue(((TextView) activity.findViewById(R.id.tv_sound_subtitle)).getText().toString().startsWith("BassBooster"));

        click(page, R.id.switch_bass);
        assertFalse(EqManager.getInstance().bassEnabled);
        assertFalse(arc.isEnabled());
        // A disabled arc answers a touch with a hint toast instead of moving.
        touch(arc, MotionEvent.ACTION_DOWN, cx, cy);
        assertEquals(activity.getString(R.string.equalizer2_turn_on_bass_boost), ShadowToast.getTextOfLatestToast());

        ArcSeekbar virtual = page.requireView().findViewById(R.id.sb_virtual);
        // The virtualizer is read first and only a flip is checked, so whichever way it was stored
        // the test holds.
        boolean virtualOn = EqManager.getInstance().virtualizerEnabled;
        click(page, R.id.switch_virtual);
        assertEquals(!virtualOn, EqManager.getInstance().virtualizerEnabled);
        assertEquals(!virtualOn, virtual.isEnabled());
    }

    @Test
    public void seekbarsFollowAGivenProgressAndTellAClampedMax() {
        ArcSeekbar arc = new ArcSeekbar(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.max, "1000").addAttribute(R.attr.progress, "500").build());
        new FrameLayout(activity).addView(arc);
        // A 400 by 400 layout puts the centre at (200, 200); the touches below are 50 px from it.
        arc.layout(0, 0, 400, 400);
        // A quarter turn from the given half adds 375 to it.
        touch(arc, MotionEvent.ACTION_DOWN, 150, 200);
        touch(arc, MotionEvent.ACTION_MOVE, 200, 150);
        // The same quarter turn as on the bass page adds 375 here as well, starting from 500
        // instead of 0: 500 + 375 = 875.
        assertEquals(875, arc.getProgress());

        VolumeSeekbar bar = new VolumeSeekbar(activity, null);
        bar.setProgress(150);
        // A one-element array lets the anonymous listener record the value it is told.
        int[] told = {-1};
        bar.setOnProgressChangedListener(new VolumeSeekbar.OnProgressChangedListener() {
            @Override
            public void onProgressChanged(VolumeSeekbar seekbar, int progress, boolean fromUser) {
                told[0] = progress;
            }

            @Override
            public void onStopTrackingTouch(VolumeSeekbar seekbar) {
            }

            @Override
            public void onUserAction() {
            }
        });
        bar.setMax(100);
        // Lowering the max below the current 150 clamps the progress to 100 and reports it to the
        // listener.
        assertEquals(100, told[0]);
    }

    // Helpers

    @SuppressWarnings("unchecked")
    private <T extends Fragment> T openPage(int card, int page) {
        activity.findViewById(card).performClick();
        idle(400);
        // The page's fragment is looked up by tag "f" plus its index; the unchecked cast hands
        // back whichever fragment type the caller expects.
        return (T) activity.getSupportFragmentManager().findFragmentByTag("f" + page);
    }

    private void click(Fragment page, int id) {
        page.requireView().findViewById(id).performClick();
        // 600 ms covers the animations and posted updates a click may start.
        idle(600);
    }

    private void turnOn(Fragment page, int switchId, boolean on) {
        if (!on) {
            click(page, switchId);
        }
    }

    private EqSeekbar band(TenBandEqFragment page, int index) {
        RecyclerView list = page.requireView().findViewById(R.id.rv_equalizer);
        // Returns null and the call throws if the row at that index has no view holder yet.
        return list.findViewHolderForAdapterPosition(index).itemView.findViewById(R.id.sb_band);
    }

    private void drawBands(TenBandEqFragment page) {
        View list = page.requireView().findViewById(R.id.rv_equalizer);
        // Draws the list into an offscreen bitmap of its own size, so the page's drawing code runs
        // without a screen.
        list.draw(new Canvas(Bitmap.createBitmap(list.getWidth(), list.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    /** Moves the finger to where the band's progress becomes the given value. */
    private void dragTo(EqSeekbar bar, int progress) {
        // The y adds half a thumb height to the bottom and aims at progress + 0.5 steps, the
        // middle of the wanted step rather than its edge.
        float y = f(bar, "thumbBottom") + f(bar, "thumbHeight") / 2 - f(bar, "travel") * (progress + 0.5f) / bar.getMax();
        touch(bar, MotionEvent.ACTION_MOVE, 1, y);
    }

    private String presetLabel(TenBandEqFragment page) {
        return ((TextView) page.requireView().findViewById(R.id.tv_preset)).getText().toString();
    }

    private RecyclerView presetList(TenBandEqFragment page) {
        // Clicking the label opens the preset list as a dialog fragment, found by its tag.
        click(page, R.id.tv_preset);
        PresetDialogFragment dialog = (PresetDialogFragment) page.getParentFragmentManager().findFragmentByTag("PresetDialogFragment");
        RecyclerView list = dialog.requireView().findViewById(R.id.rv_preset);
        // The list is measured and laid out at 400 by 2000 by hand; without a layout it has no
        // view holders for findViewHolderForAdapterPosition to return.
        list.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 400, 2000);
        return list;
    }

    private List<Preset> stored() {
        return new PresetRepository(activity, new PresetDatabase(activity)).getPresets();
    }

    private static void touch(View view, int action, float x, float y) {
        // Down time and event time are both 0 and no meta keys are set; only the action and
        // position matter.
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        view.dispatchTouchEvent(event);
        // The event goes back to the pool once dispatched.
        event.recycle();
    }

    private static void idle(long ms) {
        // Moves the main looper's clock forward by ms and runs every task due by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static float f(Object target, String name) {
        // Reads a field of any numeric type and returns it as a float.
        return ((Number) field(target, name)).floatValue();
    }

    private static Object field(Object target, String name) {
        try {
            // getDeclaredField looks only at the object's own class, so the field must be declared
            // there and not inherited.
            Field field = target.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(target);
        } catch (ReflectiveOperationException e) {
            // A missing or unreadable field fails the test as an assertion rather than as a
            // checked exception.
            throw new AssertionError(e);
        }
    }
}
