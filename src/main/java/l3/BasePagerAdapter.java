/*
 * Drives a ViewPager whose pages are known by type ids rather than positions: types maps each
 * position to its type, and titles holds the matching strip titles. The constructor attaches the
 * adapter both as the pager's adapter and as its page listener, and addTab appends pages.
 * onPageSelected turns the new position into a type and passes the old and new types to the
 * registered listeners. The scroll-state callbacks and the fromCode flag set by showPage record
 * how the change came about, so listeners can tell a swipe from a switch made in code.
 */
package l3;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.PagerTabStrip;
import androidx.viewpager.widget.PagerTitleStrip;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

/**
 * The pages of a ViewPager, each keyed by the type id given to addTab: createFragment(type)
 * builds a page, restoreFragment(fragment, type) runs whenever the pager instantiates or
 * re-attaches it (also after a configuration change), getCurrentPosition() returns the current
 * page's type. A tab strip (the pager's own, or one added here) shows the titles when there are
 * two or more pages.
 */
public abstract class BasePagerAdapter extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener {

    /** oldType and newType are page types; fromCode is set when showPage selected the page. */
    public interface PageChangeListener {
        void onPageChanged(int oldType, int newType, boolean dragging, boolean fromCode);
    }

    protected final AppCompatActivity activity;
    /** Arguments kept for the pages (restoreState). */
    protected Bundle bundle;
    private final ViewPager pager;
    private final PagerTitleStrip strip;
    private final List<Integer> types = new ArrayList<>();
    private final List<CharSequence> titles = new ArrayList<>();
    private final List<PageChangeListener> listeners = new ArrayList<>();
    private int currentType = -1;
    private boolean dragging, fromCode;

    public BasePagerAdapter(AppCompatActivity activity, ViewPager pager) {
        // BEHAVIOR_SET_USER_VISIBLE_HINT keeps the mode in which pages learn their visibility
        // through setUserVisibleHint rather than through lifecycle limits.
        super(activity.getSupportFragmentManager(), BEHAVIOR_SET_USER_VISIBLE_HINT);
        this.activity = activity;
        this.pager = pager;
        PagerTitleStrip found = null;
        // Reuses a title strip declared in the pager's layout, and the loop stops at the first one
        // found.
        for (int i = 0; i < pager.getChildCount() && found == null; i++) {
            if (pager.getChildAt(i) instanceof PagerTitleStrip) {
                found = (PagerTitleStrip) pager.getChildAt(i);
            }
        }
        // When there is none, a tab strip sized to its content is added at the top.
        if (found == null) {
            found = new PagerTabStrip(activity);
            ViewPager.LayoutParams params = new ViewPager.LayoutParams();
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            params.gravity = Gravity.TOP;
            pager.addView(found, params);
        }
        strip = found;
        // The adapter is set while it has no pages; addTab fills it later and notifies the pager.
        pager.setAdapter(this);
        pager.addOnPageChangeListener(this);
    }

    public abstract Fragment createFragment(int type);

    public void restoreFragment(Fragment fragment, int type) {
    }

    public void restoreState(Bundle bundle) {
        this.bundle = bundle;
    }

    public void addTab(int titleRes, int type) {
        types.add(type);
        titles.add(titleRes == 0 ? "" : activity.getText(titleRes));
        // The strip stays hidden while there is a single page, for example after the first addTab,
        // and is shown from the second page on.
        strip.setVisibility(types.size() > 1 ? View.VISIBLE : View.GONE);
        notifyDataSetChanged();
        // The first type added becomes the current one, so the first onPageSelected reports it as
        // oldType.
        if (currentType < 0) {
            currentType = type;
        }
    }

    /** Shows the page of the type, or the first page when there is none of that type. */
    public void showPage(int type) {
        // onPageSelected runs inside setCurrentItem, so it sees fromCode as true only for this
        // switch; the flag is reset right after.
        fromCode = true;
        // An unknown type gives index -1, which becomes page 0.
        pager.setCurrentItem(Math.max(types.indexOf(type), 0));
        fromCode = false;
    }

    /** The type of the current page, -1 before any page is added. */
    public int getCurrentPosition() {
        int index = pager.getCurrentItem();
        // With no pages the current item is 0 and the list is empty, so the result is -1.
        return index < types.size() ? types.get(index) : -1;
    }

    public String getCurrentTitle() {
        int index = pager.getCurrentItem();
        return index < titles.size() ? titles.get(index).toString() : "";
    }

    public void addPageChangeListener(PageChangeListener listener) {
        listeners.add(listener);
    }

    /** Nudges the pager towards the page of the type, to hint that it can be swiped to. */
    public void showTabHint(int type) {
        final int index = types.indexOf(type), current = pager.getCurrentItem();
        // Nothing happens when the type is absent or already current, or when the pager refuses a
        // fake drag, such as while the user is dragging.
        if (index < 0 || index == current || !pager.beginFakeDrag()) {
            return;
        }
        // Drags a fifth of the width towards the target: on a 1000 px pager, a target to the left
        // gives +200 px and one to the right gives -200 px.
        final float dx = (index < current ? 1 : -1) * pager.getWidth() / 5f;
        pager.fakeDragBy(dx);
        pager.postDelayed(() -> {
            // After 500 ms the drag is undone and ended, unless it was already ended elsewhere.
            if (pager.isFakeDragging()) {
                pager.fakeDragBy(-dx);
                pager.endFakeDrag();
            }
        }, 500);
    }

    public void destroy() {
        pager.removeOnPageChangeListener(this);
        listeners.clear();
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        return createFragment(types.get(position));
    }

    @Override
    public long getItemId(int position) {
        // The type serves as the id, so FragmentPagerAdapter tags each page fragment by type and
        // finds it again after recreation instead of calling getItem.
        return types.get(position);
    }

    @Override
    public int getCount() {
        return types.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles.get(position);
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        // Runs for fragments the manager had kept as well as for new ones, so restoreFragment can
        // set up both.
        restoreFragment(fragment, types.get(position));
        return fragment;
    }

    @Override
    public void onPageSelected(int position) {
        int oldType = currentType;
        currentType = types.get(position);
        // Iterates over a copy so that a listener may add or remove listeners while being
        // notified.
        for (PageChangeListener listener : new ArrayList<>(listeners)) {
            listener.onPageChanged(oldType, currentType, dragging, fromCode);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // SETTLING is ignored so that a swipe still counts as dragging when the page is selected
        // during the settle; IDLE and DRAGGING set the flag.
        if (state != ViewPager.SCROLL_STATE_SETTLING) {
            dragging = state == ViewPager.SCROLL_STATE_DRAGGING;
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }
}
