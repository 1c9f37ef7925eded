/*
 * Creates the main pager's fragments by position. It finds live ones again through the activity's
 * fragment manager rather than keeping references, because the state adapter may destroy fragments
 * and restore them.
 */
package z3;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import equalizer.fragment.BoostFragment;
import equalizer.fragment.EffectFragment;
import equalizer.fragment.TenBandEqFragment;

/**
 * The main pager's three pages: 0 volume booster, 1 equalizer, 2 bass and virtualizer. The
 * getters return a page only once the pager has created (or restored) it, otherwise null.
 */
public class MainPagerAdapter extends FragmentStateAdapter {
    private final FragmentManager fragmentManager;

    public MainPagerAdapter(@NonNull FragmentActivity activity) {
        super(activity);
        fragmentManager = activity.getSupportFragmentManager();
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        if (position == 0) {
            return new BoostFragment();
        } else if (position == 1) {
            return new TenBandEqFragment();
        }
        // Every position other than 0 and 1 gives the effect page, and getItemCount keeps
        // positions within 0 to 2.
        return new EffectFragment();
    }

    @Override
    public int getItemCount() {
        return 3;
    }

    public BoostFragment getVolumeFragment() {
        // The cast matches createFragment's position 0. It gives null while the page does not
        // exist.
        return (BoostFragment) getPage(0);
    }

    public TenBandEqFragment getEqualizerFragment() {
        return (TenBandEqFragment) getPage(1);
    }

    public EffectFragment getBassFragment() {
        return (EffectFragment) getPage(2);
    }

    // ViewPager2 adds each page to the activity's fragment manager under the tag "f" + item id.
    private Fragment getPage(int position) {
        // FragmentStateAdapter's default getItemId is the position itself, so for example the
        // equalizer page is found under the tag "f1".
        return fragmentManager.findFragmentByTag("f" + getItemId(position));
    }
}
