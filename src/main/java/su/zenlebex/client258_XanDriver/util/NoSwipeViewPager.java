/*
 * A ViewPager that tells other views it cannot scroll sideways and lets callers mark page indexes
 * on which all touch handling is turned off.
 */
package su.zenlebex.client258_XanDriver.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

public class NoSwipeViewPager extends ViewPager {

    /**
     * Checked against getCurrentItem on every touch event; duplicate indexes are harmless, and no
     * method here removes an entry.
     */
    private final List<Integer> disabledPages;

    public NoSwipeViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        disabledPages = new ArrayList<>();
    }

    public void disablePage(Integer pageIndex) {
        disabledPages.add(pageIndex);
    }

    @Override
    public boolean canScrollHorizontally(int direction) {
        // Always false, so any view asking whether this pager can scroll horizontally is told it
        // cannot.
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent (MotionEvent e){
        if (disabledPages.contains(getCurrentItem())) {
            return false;
            }
        try {
            return super.onInterceptTouchEvent(e);
        } catch (IllegalArgumentException ex) {
            return false;
            }
        }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (disabledPages.contains(getCurrentItem())) {
            return false;
            }
        return super.onTouchEvent(e);
        }
    }
