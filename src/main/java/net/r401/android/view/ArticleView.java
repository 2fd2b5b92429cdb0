/*
 * WebView for one article page that reports scroll position and vertical drags to the hosting
 * ArticleFragment, which it reaches by casting the registered callback. onScrollChanged sets the
 * fragment's scrollState to 4 at the bottom once the item count is reached, 2 within 170 px of the
 * top and 3 elsewhere, and touches the bookmark or bottom bar only when the state changes.
 * onTouchEvent tracks an edge pull: dragging down at the top fills backProgress, dragging up at
 * the bottom fills nextProgress, and releasing after 150 px turns to the previous or next page. A
 * single tap toggles the bottom toolbar.
 */
package net.r401.android.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.webkit.WebView;

import net.r401.yaruorss.fragment.article.ArticleFragment;

/**
 * 記事表示用のWebView.
 */
@SuppressLint("ClickableViewAccessibility")
public class ArticleView extends WebView {

    public float lastY; // 上下スワイプcheck用
    public float lastX; // 前後スワイプcheck用
    public float startY; // 上下スワイプcheck用
    public boolean dragging = false; // スワイプ
    /**
     * Pull state: 100 idle, 101 pulled under 150 px, 102 pulled 150 px or more and ready to fire,
     * 104 cancelled or already fired. While at 104 no pull is tracked, until the next release
     * resets it to 100.
     */
    public int touchState = 100; // タッチ状態
    /**
     * Recomputed on each move. It is true when the vertical step exceeds 0.68 times the horizontal
     * one, so dx 10 and dy 7 counts as vertical.
     */
    public Boolean swiping = false; // 上下スワイプ判定
    /**
     * Set on ACTION_DOWN: 1 when the touch starts within 2 px of the top, 2 when it starts within
     * 2 px of the bottom, otherwise 0, which turns pull tracking off.
     */
    public int dragDirection = 0; // 上下スワイプ状態

    public ArticleViewCallback callback; // コールバック時のインスタンス
    public GestureDetector gestureDetector; // for onTouchEvent detectGesture

    public ArticleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The tap detector must exist before any touch arrives, because onTouchEvent feeds it
        // every event without a null check.
        gestureDetector = new GestureDetector(context, createTapListener());
    }

    public ArticleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        gestureDetector = new GestureDetector(context, createTapListener());
    }

    // タップでパネルの表示を切り替える
    private GestureDetector.SimpleOnGestureListener createTapListener() {
        return new GestureDetector.SimpleOnGestureListener() {
            @Override
            public final boolean onSingleTapUp(MotionEvent e) {
                if (callback != null) {
                    ArticleFragment fragment = (ArticleFragment) callback;
                    if (fragment.bottomToolbar.getVisibility() == VISIBLE) {
                        fragment.hideBottomBar();
                    } else {
                        fragment.showBottomBar();
                    }
                }
                // Returning false has no effect on touch handling, since onTouchEvent ignores the
                // detector's result.
                return false;
            }
        };
    }

    @Override
    public final void onScrollChanged(final int l, final int t, final int oldl, final int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (callback == null) {
            return;
        }
        // Uses 10 px of slack. This check runs first, so content shorter than the view always
        // counts as at the bottom.
        if (isAtBottom(10)) {
            ArticleFragment callbackFp = (ArticleFragment) callback;
            if (callbackFp.scrollState != 4) {
                boolean end;
                // The end is reached when there is no item list or count equals its size. Only
                // then does scrollState become 4 and the bar appear, so the bottom of an earlier
                // item changes nothing.
                if (callbackFp.articleData.items == null
                        || callbackFp.articleData.count == callbackFp.articleData.items.size()) {
                    end = true;
                } else {
                    end = false;
                }
                if (end) {
                    callbackFp.scrollState = 4;
                    callbackFp.showBottomBar();
                }
            }
        } else {
            getScrollY();
            computeVerticalScrollRange();
            getHeight();
            if (getScrollY() < 170) { // 慣性も考慮（170未満）
                ArticleFragment callbackFp = (ArticleFragment) callback;
                // Each transition runs once: states 2 and 1 pass true to updateBookmark, state 3
                // passes false, and further scroll events in the same state do nothing.
                if (callbackFp.scrollState != 2) {
                    callbackFp.updateBookmark(true);
                    callbackFp.scrollState = 2;
                }
            } else if (isAtTop(10)) {
                ArticleFragment callbackFp = (ArticleFragment) callback;
                if (callbackFp.scrollState != 1) {
                    callbackFp.scrollState = 1;
                    callbackFp.showBottomBar();
                    callbackFp.updateBookmark(true);
                }
            } else {
                ArticleFragment callbackFp = (ArticleFragment) callback;
                if (callbackFp.scrollState != 3) {
                    callbackFp.updateBookmark(false);
                    callbackFp.scrollState = 3;
                }
            }
        }
    }

    /**
     * スクロール範囲取得.
     */
    public static int getScrollRange(final ArticleView articleView) {
        return articleView.computeVerticalScrollRange();
    }

    // スクロールバーの下辺迄の移動量を取得
    public float getBottomY() {
        // This is the largest scrollY, the content range minus the view height, so 2000 - 800 =
        // 1200. It is zero or negative when the content fits in the view.
        return getScrollRange(this) - getHeight();
    }

    /**
     * 下端にいる
     */
    public final boolean isAtBottom(int ay) {
        int scrollRange = getScrollRange(this) - getHeight();
        // True when scrollY is within ay px of the maximum. With range 2000, height 800 and ay 10,
        // any scrollY from 1190 up counts.
        return getScrollY() >= (float) scrollRange - (float) ay;
    }

    /**
     * 上端にいる
     */
    public final boolean isAtTop(int pixel) {
        getScrollY();
        getScrollRange(this);
        getHeight();
        // Only scrollY decides the result, and pixel 0 means exactly at the top.
        return getScrollY() <= pixel;
    }

    @Override
    public final void onResume() {
        super.onResume();
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {

        // シングルタップはgestureDetectorで処理
        this.gestureDetector.onTouchEvent(event);

        int action = event.getActionMasked();
        boolean bDone = false;
        // Multi-touch returns true before any pull state changes and without passing the event to
        // WebView, so only the gesture detector sees it.
        if (event.getPointerCount() > 1) { //pinch
            return true;
        }
        int y = (int) event.getY();
        int x = (int) event.getX();

        //noinspection ConstantConditions
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                bDone = super.onTouchEvent(event);
                dragging = true;
                lastY = startY = y;
                lastX = x;
                if (isAtTop(2)) {
                    dragDirection = 1;
                } else if (isAtBottom(2)) {
                    dragDirection = 2;
                } else {
                    dragDirection = 0;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                bDone = super.onTouchEvent(event);
                // A positive f1 means the finger moved left and a positive f2 means it moved up,
                // both since the previous event.
                float f1 = lastX - (float) x;
                float f2 = lastY - (float) y;

                if (dragging) {
                    // A bottom pull drops to direction 0 as soon as the finger moves down. The
                    // comparison uses the old lastY, before it is updated below.
                    if (dragDirection == 2 && lastY < event.getY()) {
                        dragDirection = 0;
                    }
                    lastY = y;
                    lastX = x;
                }

                // スワイプ判定
                swiping = Math.abs(f1) * 0.68 < Math.abs(f2);

                // y軸のドラッグ量
                if (swiping) {

                    boolean bMovePlus = f2 > 0;
                    int move;
                    switch (dragDirection) {
                        case 1:
                            // Distance from the start point, capped at 150: a top pull from startY
                            // 100 to lastY 220 gives 120, and to lastY 400 gives 150.
                            move = Math.round(Math.min(lastY - startY, 150.0f));
                            break;
                        case 2:
                            move = Math.round(Math.min(startY - lastY, 150.0f)); // ドラッグ方向は上に行くから逆転
                            break;
                        default:
                            move = 0;
                            break;
                    }
                    if (move != 0 && touchState != 104) {
                        ArticleFragment callbackFp;
                        move = Math.abs(move);
                        // At the top, a step that is not upward fills backProgress. At the bottom,
                        // an upward step fills nextProgress. Any other step hides both bars and
                        // marks the pull cancelled (104).
                        if (isAtTop(0) && !bMovePlus) {
                            callbackFp = (ArticleFragment) callback;
                            // A bar is skipped when count is 1 (back) or equals size() (next), but
                            // touchState still advances to 101 or 102.
                            if (callbackFp.articleData.count != 1) {
                                callbackFp.backProgress.setVisibility(VISIBLE);
                                callbackFp.backProgress.setProgress(move);
                            }
                        } else if (isAtBottom(0) && bMovePlus) {
                            callbackFp = (ArticleFragment) callback;
                            if (callbackFp.articleData.count != callbackFp.articleData.size()) {
                                callbackFp.nextProgress.setVisibility(VISIBLE);
                                callbackFp.nextProgress.setProgress(move);
                            }
                        } else { // 途中でキャンセルされた
                            ((ArticleFragment) callback).hideProgressBars();
                            touchState = 104;
                        }
                        // Under 150 px the pull is in progress (101); reaching 150 makes it
                        // releasable (102). A cancelled pull (104) stays cancelled.
                        if (touchState != 104 && touchState != 101 && 150 > move) { // 途中かつリリースできない状態
                            touchState = 101;
                        } else if (touchState != 104 && touchState != 102 && 150 <= move) { // リリースできる
                            touchState = 102;
                        }
                    }
                }

                // The bar toggling below needs the fragment, so without a callback the move ends
                // here with WebView's own result.
                if (callback == null) {
                    return bDone;
                }

                // The thresholds differ: more than 10 px up hides the bar, more than 25 px down
                // shows it, and both apply only in mid-page state 3.
                if (f2 > 10.0f && swiping) { // 上へスワイプでパネルを隠す
                    if (((ArticleFragment) callback).scrollState == 3) {
                        ((ArticleFragment) callback).hideBottomBar();
                    }
                } else if (f2 < -25f && swiping) { // 下へスワイプでパネルを表示
                    if (((ArticleFragment) callback).scrollState == 3) {
                        ((ArticleFragment) callback).showBottomBar();
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                bDone = super.onTouchEvent(event);
                if (dragging) {
                    dragging = false; // reset
                    if (touchState == 102) { // 引き戻しandリロードがトリガーされた
                        touchState = 104; // 再利用（既に読み込んだので、以後は引き戻しもリロードもかからない）
                        lastY = startY = 0f;
                        // The page turns only if the view is still exactly at the edge the pull
                        // started from and its bar is showing, so a skipped bar means no turn.
                        if (dragDirection == 1 && isAtTop(0)) { // リリースされて上にページがある
                            ArticleFragment callbackFp = (ArticleFragment) callback;
                            if (callbackFp.backProgress.getVisibility() == VISIBLE) {
                                callbackFp.backProgress.setVisibility(GONE);
                                callbackFp.backProgress.setProgress(0);
                                callbackFp.previousPage();
                            }
                        } else if (dragDirection == 2 && isAtBottom(0)) { // リリースされて下にページがある
                            ArticleFragment callbackFp = (ArticleFragment) callback;
                            if (callbackFp.nextProgress.getVisibility() == VISIBLE) {
                                callbackFp.nextProgress.setVisibility(GONE);
                                callbackFp.nextProgress.setProgress(0);
                                callbackFp.nextPage();
                            }
                        }
                        // The release is reported as handled even when no page turned.
                        bDone = true;
                    } else { // 引き戻しリリースされたけど、引き上げが不十分
                        touchState = 100; // reset
                        ((ArticleFragment) callback).hideProgressBars();
                    }
                }
                break;
            case MotionEvent.ACTION_OUTSIDE:
                break;
        }

        return bDone;
    }

    /**
     * The callback must be an ArticleFragment, because every use in this class casts it to that
     * type.
     */
    public void set(ArticleViewCallback callback) {
        this.callback = callback;
    }

    /**
     * 指定の位置に移動する.
     *
     * @param percent スクロール位置(%)
     */
    public final void scrollToPercent(final int percent) {
        // Integer math truncates, so 33% of a 1201 px range gives 396. The percent is not clamped
        // to 0–100.
        int scrollHeight = this.computeVerticalScrollRange();
        int viewHeight = this.getHeight();
        // Scales by range minus height like getBottomY, matching ArticleViewClient; 50% of
        // 2000-800 scrolls to 600.
        this.scrollTo(0, (scrollHeight - viewHeight) * percent / 100);
    }

    @Override
    public final boolean overScrollBy(
            final int deltaX,
            final int deltaY,
            final int scrollX,
            final int scrollY,
            final int scrollRangeX,
            final int scrollRangeY,
            final int maxOverScrollX,
            final int maxOverScrollY,
            final boolean isTouchEvent) {
        return super.overScrollBy(
                deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, maxOverScrollY,
                isTouchEvent);
    }
}
