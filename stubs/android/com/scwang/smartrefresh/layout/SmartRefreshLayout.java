// Stand-in for SmartRefreshLayout 1.x's view com.scwang.smartrefresh.layout.SmartRefreshLayout.
// A FrameLayout around one list: dragging down while the list is at its top, past a trigger distance,
// starts a refresh (onRefresh) and keeps a "正在刷新..." strip above the list until finishRefresh();
// the RecyclerView scrolling to its end, or a drag up while the list cannot scroll further down, starts
// a load (onLoadMore) until finishLoadMore(). No custom XML attributes are read.
package com.scwang.smartrefresh.layout;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnRefreshLoadMoreListener;

public class SmartRefreshLayout extends FrameLayout implements RefreshLayout {

    private static final float DRAG_RATE = 0.5f;

    private final int touchSlop;
    private final float triggerDistance;
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint stripPaint = new Paint();

    private OnRefreshLoadMoreListener listener;
    private boolean refreshing;
    private boolean loading;

    private View target;
    private float downY;
    private boolean draggingDown;
    private boolean draggingUp;
    private float offset;

    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            if (dy > 0 && !recyclerView.canScrollVertically(1)) {
                startLoadMore();
            }
        }
    };

    public SmartRefreshLayout(Context context) {
        this(context, null);
    }

    public SmartRefreshLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SmartRefreshLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        triggerDistance = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60,
                getResources().getDisplayMetrics());
        textPaint.setColor(Color.GRAY);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14,
                getResources().getDisplayMetrics()));
        stripPaint.setColor(0xEEF5F5F5);
    }

    @Override
    public RefreshLayout setOnRefreshLoadMoreListener(OnRefreshLoadMoreListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    public RefreshLayout finishRefresh() {
        refreshing = false;
        if (target != null) {
            moveTarget(0);
        }
        return this;
    }

    @Override
    public RefreshLayout finishLoadMore() {
        loading = false;
        invalidate();
        return this;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        if (getChildCount() > 0) {
            // Only the first child is taken as content here, while the library also accepts header
            // and footer views as children in XML.
            target = findScrollable(getChildAt(0));
            if (target == null) {
                target = getChildAt(0);
            }
            if (target instanceof RecyclerView) {
                ((RecyclerView) target).addOnScrollListener(scrollListener);
            }
        }
    }

    /** The list inside the first child (or the child itself) whose scroll position decides the drags. */
    private static View findScrollable(View view) {
        if (view instanceof RecyclerView || view instanceof AbsListView || view instanceof ScrollView) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findScrollable(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private void startRefresh() {
        refreshing = true;
        moveTarget(triggerDistance);
        listener.onRefresh(this);
    }

    private void startLoadMore() {
        if (loading || listener == null) {
            return;
        }
        loading = true;
        invalidate();
        listener.onLoadMore(this);
    }

    private void moveTarget(float y) {
        target.animate().translationY(y).setDuration(200)
                .setUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        invalidate();
                    }
                }).start();
    }

    /** Starts a drag when the move passes the slop toward an edge the list cannot scroll past. */
    private boolean checkDrag(float y) {
        float dy = y - downY;
        if (dy > touchSlop && !refreshing && listener != null && !target.canScrollVertically(-1)) {
            draggingDown = true;
        } else if (dy < -touchSlop && !loading && listener != null && !target.canScrollVertically(1)) {
            draggingUp = true;
        }
        return draggingDown || draggingUp;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (target == null || !isEnabled()) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                draggingDown = false;
                draggingUp = false;
                return false;
            case MotionEvent.ACTION_MOVE:
                return checkDrag(ev.getY());
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (target == null || !isEnabled()) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                draggingDown = false;
                draggingUp = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!draggingDown && !draggingUp) {
                    checkDrag(ev.getY());
                }
                if (draggingDown) {
                    offset = Math.max(0, (ev.getY() - downY - touchSlop) * DRAG_RATE);
                    target.setTranslationY(offset);
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (draggingDown) {
                    if (offset >= triggerDistance) {
                        startRefresh();
                    } else {
                        moveTarget(0);
                    }
                } else if (draggingUp) {
                    startLoadMore();
                }
                draggingDown = false;
                draggingUp = false;
                offset = 0;
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (draggingDown && !refreshing) {
                    moveTarget(0);
                }
                draggingDown = false;
                draggingUp = false;
                offset = 0;
                return true;
            default:
                return true;
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        float textY = -(textPaint.descent() + textPaint.ascent()) / 2;
        if (target != null && target.getTranslationY() > 0) {
            float top = target.getTranslationY();
            // The header is only this centred text drawn over the gap above the list, while the
            // library shows header views in that space.
            String text = refreshing ? "正在刷新..." : (offset >= triggerDistance ? "释放立即刷新" : "下拉刷新");
            canvas.drawText(text, getWidth() / 2f, top / 2 + textY, textPaint);
        }
        if (loading) {
            // The footer is only this flat strip with text, drawn over the bottom of the list,
            // while the library lays out footer views below the content.
            canvas.drawRect(0, getHeight() - triggerDistance, getWidth(), getHeight(), stripPaint);
            canvas.drawText("正在加载...", getWidth() / 2f, getHeight() - triggerDistance / 2 + textY, textPaint);
        }
    }
}
