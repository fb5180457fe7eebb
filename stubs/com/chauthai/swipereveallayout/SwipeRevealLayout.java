// Stand-in for chauthai's SwipeRevealLayout: a FrameLayout whose first child is the layer behind and
// whose second child is the main layer; a horizontal swipe slides the main layer aside to reveal the
// layer behind (to the left when that layer's middle lies right of the main layer's, else to the right).
package com.chauthai.swipereveallayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class SwipeRevealLayout extends FrameLayout {
    private final int touchSlop;
    private float downX, downY, startX;
    private boolean dragging;

    public SwipeRevealLayout(Context context) {
        this(context, null);
    }

    public SwipeRevealLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /** Closes the layer behind: the main layer slides back into place. */
    public void close(boolean animation) {
        slideTo(0, animation);
    }

    /** The main layer's offset when fully open: negative to the left. */
    private float openX() {
        View behind = getChildAt(0), main = getChildAt(1);
        boolean behindOnRight = behind.getLeft() + behind.getWidth() / 2 >= main.getLeft() + main.getWidth() / 2;
        return behindOnRight ? -behind.getWidth() : behind.getWidth();
    }

    private void slideTo(float x, boolean animation) {
        View main = getChildAt(1);
        if (main == null) {
            return;
        }
        main.animate().cancel();
        if (animation) {
            main.animate().translationX(x).setDuration(200).start();
        } else {
            main.setTranslationX(x);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (getChildCount() < 2) {
            return false;
        }
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
            downY = ev.getY();
            startX = getChildAt(1).getTranslationX();
            dragging = false;
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
            float dx = ev.getX() - downX;
            if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(ev.getY() - downY)) {
                dragging = true;
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
            }
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (getChildCount() < 2) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                startX = getChildAt(1).getTranslationX();
                break;
            case MotionEvent.ACTION_MOVE:
                float open = openX();
                float x = startX + ev.getX() - downX;
                getChildAt(1).setTranslationX(open < 0 ? Math.max(open, Math.min(0, x)) : Math.min(open, Math.max(0, x)));
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                open = openX();
                slideTo(Math.abs(getChildAt(1).getTranslationX()) > Math.abs(open) / 2 ? open : 0, true);
                break;
        }
        return true;
    }
}
