/*
 * A ListView subclass that reports its coarse scroll position to a callback and tracks vertical
 * drag distance. onScrollChanged labels the view as bottom (4), top (1) or middle (3) by comparing
 * visible positions with totalItems, which the owner must keep set. It writes that code into the
 * callback after casting it to IndexFragment. onTouchEvent passes down, move, up and cancel events
 * to ListView and keeps lastTouchY, scrollDelta and dragging current between calls. Drawing and
 * accessibility item setup swallow IndexOutOfBoundsException, and the scale-listener methods
 * decline every pinch.
 */
package net.r401.android.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.ListView;

import net.r401.yaruorss.fragment.index.IndexFragment;

public class ScrollListView extends ListView implements ScaleGestureDetector.OnScaleGestureListener {
    public float lastTouchY;
    public float scrollDelta;
    public boolean dragging = false;

    /**
     * When non-null this must be an IndexFragment, because onScrollChanged casts it; null turns
     * off position reporting.
     */
    public ScrollListViewCallback callback;
    /**
     * Item count set by the owner; both the scroll and touch checks compare positions against
     * totalItems - 1.
     */
    public int totalItems;

    @Override
    public final void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (callback == null) {
            return;
        }
        // 4 = at the bottom, 1 = at the top, 3 = in between
        boolean atBottom = (getLastVisiblePosition() > (totalItems - 1));
        if (atBottom) {
            ((IndexFragment) callback).unusedPosition = 4;
        } else {
            boolean atTop = (getFirstVisiblePosition() < 1);
            if (atTop) {
                ((IndexFragment) callback).unusedPosition = 1;
            } else {
                if (((IndexFragment) callback).unusedPosition != 3) {
                    ((IndexFragment) callback).unusedPosition = 3;
                }
            }
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public final boolean onTouchEvent(MotionEvent e) {

        // The raw action is not masked, so pointer-down and pointer-up codes for extra fingers
        // match no case, return false and never reach ListView.
        final int action = e.getAction();
        final int y = (int) e.getY();
        boolean ret = false;
        e.offsetLocation(0, 0);

        switch (action) {

            case MotionEvent.ACTION_DOWN:

                ret = super.onTouchEvent(e);
                dragging = true;
                lastTouchY = y;
                break;

            case MotionEvent.ACTION_MOVE:

                // Positive when the finger moves up: going from lastTouchY 300 to y 280 gives 20.
                scrollDelta = lastTouchY - y;
                if (dragging) {
                    lastTouchY = y;
                }
                ret = super.onTouchEvent(e);
                if (callback == null) {
                    break;
                }
                boolean isScrollable = (getFirstVisiblePosition() > 0) && (getLastVisiblePosition() < (totalItems - 1));
                if (isScrollable) {
                    if (scrollDelta > 2 || scrollDelta < -2) {
                        // The callback has no hook for larger drags yet.
                    }
                }
                break;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:

                ret = super.onTouchEvent(e);
                if (dragging) {
                    dragging = false;
                }
                break;
        }

        return ret;
    }

    public ScrollListView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollListView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public final void dispatchDraw(Canvas canvas) {
        // An IndexOutOfBoundsException while drawing children ends this frame's drawing instead of
        // crashing the app.
        try {
            super.dispatchDraw(canvas);
        } catch (IndexOutOfBoundsException e) {
            // ignored
        }
    }

    @Override
    public final void onInitializeAccessibilityNodeInfoForItem(View view, int position, AccessibilityNodeInfo info) {
        try {
            super.onInitializeAccessibilityNodeInfoForItem(view, position, info);
        } catch (IndexOutOfBoundsException e) {
            // ignored
        }
    }

    @Override
    public final boolean onScale(ScaleGestureDetector detector) {
        return false;
    }

    @Override
    public final boolean onScaleBegin(ScaleGestureDetector detector) {
        // Returning false makes ScaleGestureDetector ignore the rest of the pinch, so onScale is
        // never reached through it.
        return false;
    }

    @Override
    public final void onScaleEnd(ScaleGestureDetector detector) {

    }
}
