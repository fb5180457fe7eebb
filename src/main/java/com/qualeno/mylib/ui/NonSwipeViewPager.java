/*
 * Gates the pager's touch handling on a single flag, leaving programmatic paging untouched.
 */
package com.qualeno.mylib.ui;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A ViewPager that the user cannot swipe while paging is disabled; pages then change only through
 * setCurrentItem.
 */
public class NonSwipeViewPager extends ViewPager {

    /**
     * Starts false, so swiping stays off until setPagingEnabled(true) is called.
     */
    private boolean pagingEnabled = false;

    public NonSwipeViewPager(Context context) {
        super(context);
    }

    public NonSwipeViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPagingEnabled(boolean enabled) {
        this.pagingEnabled = enabled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // While paging is disabled, super is never called and the event is reported unhandled, so
        // the pager does not scroll.
        return pagingEnabled && super.onTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning false here leaves the pager's children to receive every touch.
        return pagingEnabled && super.onInterceptTouchEvent(ev);
    }
}
