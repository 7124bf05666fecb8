/*
 * A vertical pair of TextViews, the body and a right-aligned toggle, that collapses long text to
 * three lines. setText and toggle clicks only set a relayout flag and request a layout; onMeasure
 * does the actual work. It first measures the full text to count its lines. When the count exceeds
 * the limit, it caps the lines if collapsed, shows the toggle and measures again.
 */
package com.norvatix.snowjun.expandableviewlibrary;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 可展开的文字（书籍简介）：收起时只显示前几行，超出时下面有“展开/收起”可点。子视图在代码里建。
 */
public class ExpandableTextView extends LinearLayout implements View.OnClickListener {

    private static final int MAX_COLLAPSED_LINES = 3;

    private final TextView mContent;
    private final TextView mToggle;
    /**
     * Starts collapsed and is flipped by each toggle click.
     */
    private boolean mCollapsed = true;
    /**
     * Set by setText and onClick to force the full two-pass measure, and cleared when that measure
     * starts.
     */
    private boolean mRelayout;
    /**
     * Width at the last full measure; line counts depend on width, so a width change also
     * remeasures, and -1 makes the first measure take the full path.
     */
    private int mLastWidth = -1;

    public ExpandableTextView(Context context) {
        this(context, null);
    }

    public ExpandableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mContent = new TextView(context);
        mContent.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        mContent.setTextColor(0xFF666666);
        mContent.setLineSpacing(0, 1.2f);
        addView(mContent, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        mToggle = new TextView(context);
        mToggle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        mToggle.setTextColor(0xFF2CB479);
        mToggle.setGravity(Gravity.END);
        mToggle.setText("展开");
        mToggle.setVisibility(GONE);
        mToggle.setOnClickListener(this);
        addView(mToggle, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setText(CharSequence text) {
        mRelayout = true;
        mContent.setText(text);
        requestLayout();
    }

    @Override
    public void onClick(View v) {
        mCollapsed = !mCollapsed;
        mToggle.setText(mCollapsed ? "展开" : "收起");
        mRelayout = true;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // The fast path keeps the current maxLines and toggle visibility.
        if ((!mRelayout && width == mLastWidth) || getVisibility() == GONE) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        mRelayout = false;
        mLastWidth = width;
        // 先量出全文的行数，决定要不要“展开/收起”
        mToggle.setVisibility(GONE);
        mContent.setMaxLines(Integer.MAX_VALUE);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // At three lines or fewer, the toggle stays hidden and the text is shown whole.
        if (mContent.getLineCount() <= MAX_COLLAPSED_LINES) {
            return;
        }
        // Expanded text keeps unlimited lines: a 5-line intro shows 3 lines plus 展开 when
        // collapsed, and all 5 lines plus 收起 when expanded.
        if (mCollapsed) {
            mContent.setMaxLines(MAX_COLLAPSED_LINES);
        }
        mToggle.setVisibility(VISIBLE);
        // The second pass makes the height reflect the capped text and the now-visible toggle.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
