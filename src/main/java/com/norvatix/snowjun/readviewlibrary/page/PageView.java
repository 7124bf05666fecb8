/*
 * Shows one reading page drawn by a PageLoader and turns pages from taps and swipes. onTouchEvent
 * sorts each gesture into a tap, a horizontal swipe or a cancel, and taps on the sides and swipes
 * both end in turnPage. turnPage asks the TouchListener for permission and then asks the loader to
 * move. In simulation mode turnPage first copies the outgoing page into a bitmap, and startSlide
 * animates that bitmap off while onDraw draws the loader's new page beside it. A non-null
 * mSlideAnimator is what switches onDraw into this sliding mode.
 */
package com.norvatix.snowjun.readviewlibrary.page;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * 阅读页。点中间调用 center()；点两侧或左右滑动翻页（nextPage()/prePage() 允许时）；
 * 错误页上点击调用 onPageErrorClik。仿真翻页画成平移，普通翻页直接重画。
 */
public class PageView extends View {

    /**
     * Callbacks from the gesture code. With a null listener every turn is allowed, and center and
     * cancel are dropped.
     */
    public interface TouchListener {
        /** 是否处理触摸。 */
        boolean onTouch();

        /** 点了屏幕中间。 */
        void center();

        /** 是否允许翻到上一页。 */
        boolean prePage();

        /** 是否允许翻到下一页。 */
        boolean nextPage();

        /** 一次翻页被取消。 */
        void cancel();
    }

    /**
     * Length of one slide animation in milliseconds.
     */
    private static final long SLIDE_DURATION = 250;

    private PageLoader mPageLoader;
    private TouchListener mTouchListener;
    /**
     * Distance in pixels a finger must travel before a gesture stops counting as a tap.
     */
    private final int mTouchSlop;
    /**
     * Where the current gesture went down; MOVE and UP measure from here.
     */
    private float mDownX;
    private float mDownY;
    /**
     * Set once the finger passes the touch slop, and stays set until the next DOWN.
     */
    private boolean mMoved;

    // 平移动画：上一页的画面（动画结束后留作下次翻页的缓冲）和移动方向（1 向后，-1 向前）
    private Bitmap mSlideBitmap;
    private int mSlideDirection;
    /**
     * Fraction 0..1 of the slide done, fed by the animator.
     */
    private float mSlideProgress;
    /**
     * Non-null only while a slide runs; onDraw and the bitmap reuse check in turnPage both depend
     * on that.
     */
    private ValueAnimator mSlideAnimator;

    public PageView(Context context) {
        this(context, null);
    }

    public PageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Read from the platform so the tap threshold follows the device density.
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /** 本视图的翻页引擎（第一次调用时创建）。 */
    public PageLoader getPageLoader(Context context, boolean isLocal) {
        // Created once and kept; later calls return the same loader whatever their arguments.
        if (mPageLoader == null) {
            mPageLoader = new NetPageLoader(this, context);
            // onSizeChanged can only reach a loader that already exists, so a view that is already
            // laid out must prepare the display here.
            if (getWidth() > 0 && getHeight() > 0) {
                mPageLoader.prepareDisplay(getWidth(), getHeight());
            }
        }
        return mPageLoader;
    }

    public void setTouchListener(TouchListener listener) {
        mTouchListener = listener;
    }

    /** 重画当前页。 */
    public void drawCurPage(boolean isUpdate) {
        // Only asks for a redraw; onDraw then takes the page from the loader.
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (mPageLoader != null) {
            // Keeps the loader's page size in step with the view.
            mPageLoader.prepareDisplay(w, h);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mPageLoader == null) {
            return;
        }
        // No slide is running, so the loader draws the page straight onto the view.
        if (mSlideAnimator == null) {
            mPageLoader.drawPage(canvas);
            return;
        }
        // Worked example with width 1080, sliding to the next page (direction 1) at progress 0.25:
        // offset is -270, the new page is drawn shifted to 810 and the old bitmap at -270, so both
        // move left. At progress 1 the new page sits at 0. Direction -1 mirrors this, with the new
        // page coming in from the left.
        float offset = -mSlideDirection * mSlideProgress * getWidth();
        // save and restore keep the translation off the bitmap drawn afterwards, so the old page
        // uses only its own offset.
        canvas.save();
        canvas.translate(offset + mSlideDirection * getWidth(), 0);
        mPageLoader.drawPage(canvas);
        canvas.restore();
        canvas.drawBitmap(mSlideBitmap, offset, 0, null);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false, including on DOWN, gives up the rest of the gesture.
        if (mPageLoader == null || (mTouchListener != null && !mTouchListener.onTouch())) {
            return false;
        }
        // Deltas from the last DOWN; on DOWN itself they are stale and not used.
        float dx = event.getX() - mDownX;
        float dy = event.getY() - mDownY;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = event.getX();
                mDownY = event.getY();
                mMoved = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Movement on either axis past the slop makes the gesture a drag.
                if (Math.abs(dx) > mTouchSlop || Math.abs(dy) > mTouchSlop) {
                    mMoved = true;
                }
                break;
            case MotionEvent.ACTION_UP:
                // A gesture that never moved is a tap. A drag wider than it is tall turns the
                // page, and a leftward drag (dx < 0) turns to the next page. A mostly vertical
                // drag turns nothing and only reports cancel.
                if (!mMoved) {
                    onTap(event.getX(), event.getY());
                } else if (Math.abs(dx) > Math.abs(dy)) {
                    turnPage(dx < 0);
                } else if (mTouchListener != null) {
                    mTouchListener.cancel();
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                if (mTouchListener != null) {
                    mTouchListener.cancel();
                }
                break;
            default:
                break;
        }
        return true;
    }

    private void onTap(float x, float y) {
        // On the error page every tap goes to the loader's error handling, whether it lands in the
        // middle or on the sides.
        if (mPageLoader.getPageStatus() == PageLoader.STATUS_ERROR) {
            mPageLoader.onErrorPageTap();
            return;
        }
        int w = getWidth();
        int h = getHeight();
        // A tap in the middle third in both directions calls center; on a 1080 x 1920 view that
        // means x in (360, 720) and y in (640, 1280).
        if (x > w / 3f && x < w * 2 / 3f && y > h / 3f && y < h * 2 / 3f) {
            if (mTouchListener != null) {
                mTouchListener.center();
            }
            return;
        }
        // Any other tap turns by screen half; on a 1080-wide view, x of 540 or more goes forward.
        turnPage(x >= w / 2f);
    }

    private void turnPage(boolean next) {
        // A false from nextPage or prePage reports cancel and leaves the page as it is.
        if (mTouchListener != null && !(next ? mTouchListener.nextPage() : mTouchListener.prePage())) {
            mTouchListener.cancel();
            return;
        }
        Bitmap before = null;
        // A copy is taken only in simulation mode and only when the view has a size, since
        // createBitmap needs a width and height above zero.
        if (mPageLoader.getPageMode() == PageLoader.PAGE_MODE_SIMULATION && getWidth() > 0 && getHeight() > 0) {
            // The last slide's bitmap is reused unless it is still on screen or the view's size changed.
            boolean reusable = mSlideAnimator == null && mSlideBitmap != null
                    && mSlideBitmap.getWidth() == getWidth() && mSlideBitmap.getHeight() == getHeight();
            before = reusable ? mSlideBitmap : Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            // The copy is drawn before next() or prev(), so the bitmap holds the outgoing page.
            mPageLoader.drawPage(new Canvas(before));
        }
        // If the loader refuses to move, no slide starts and cancel is reported.
        boolean turned = next ? mPageLoader.next() : mPageLoader.prev();
        if (!turned) {
            if (mTouchListener != null) {
                mTouchListener.cancel();
            }
            return;
        }
        // In normal mode there is no copy, so the turn ends here without animation.
        if (before != null) {
            startSlide(before, next ? 1 : -1);
        }
    }

    private void startSlide(Bitmap before, int direction) {
        // Cancelling the running slide fires its end listener, which clears mSlideAnimator; the
        // new animator is assigned only afterwards, so that clearing cannot hit it.
        if (mSlideAnimator != null) {
            mSlideAnimator.cancel();
        }
        mSlideBitmap = before;
        mSlideDirection = direction;
        mSlideProgress = 0;
        mSlideAnimator = ValueAnimator.ofFloat(0f, 1f);
        mSlideAnimator.setDuration(SLIDE_DURATION);
        mSlideAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mSlideProgress = (float) animation.getAnimatedValue();
                invalidate();
            }
        });
        mSlideAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Clearing the field returns onDraw to direct drawing and lets the next turn reuse
                // mSlideBitmap, which is kept.
                mSlideAnimator = null;
                invalidate();
            }
        });
        mSlideAnimator.start();
    }
}
