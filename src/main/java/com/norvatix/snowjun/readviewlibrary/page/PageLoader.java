/*
 * Abstract paging engine behind PageView. openBook gets the chapter list from the subclass,
 * restores the saved chapter and page from BookRecordHelper, and opens that chapter through
 * openChapterAt. openChapterAt does the core work. If the subclass has no content, it sets LOADING
 * and asks the listener to load; if the view has no size yet, it defers until prepareDisplay.
 * Otherwise it reads the text, splits it into TxtPage line lists using the paint metrics, sets
 * FINISH and notifies. prev and next step through pages or across chapters, drawPage renders the
 * current page or a centered status tip, and setting changes are written to ReadSettingManager.
 */
package com.norvatix.snowjun.readviewlibrary.page;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;

import com.norvatix.snowjun.readviewlibrary.db.entity.BookChapterBean;
import com.norvatix.snowjun.readviewlibrary.db.entity.BookRecordBean;
import com.norvatix.snowjun.readviewlibrary.db.entity.CollBookBean;
import com.norvatix.snowjun.readviewlibrary.db.helper.BookRecordHelper;
import com.norvatix.snowjun.readviewlibrary.utils.ReadSettingManager;
import com.norvatix.snowjun.readviewlibrary.utils.ScreenUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * 翻页引擎：章节列表、分页、当前页、状态和阅读设置。
 * 章节内容从哪里来由子类决定（{@link NetPageLoader}）。
 * 回调顺序：onCategoryFinish（打开书）、onChapterChange、onPageCountChange，然后 onPageChange。
 */
public abstract class PageLoader {

    // 状态。7 留给应用自己（需要购买），本类只把它画出来
    public static final int STATUS_LOADING = 1;
    /**
     * Only FINISH causes drawPage to render page lines. ERROR and PURCHASE get their own tips, and
     * any other status shows the loading tip.
     */
    public static final int STATUS_FINISH = 2;
    public static final int STATUS_ERROR = 3;
    public static final int STATUS_PURCHASE = 7;

    // 翻页方式
    public static final int PAGE_MODE_SIMULATION = 0;
    /**
     * The page mode is only stored, persisted and handed to PageView through getPageMode. Nothing
     * in this class reads it.
     */
    public static final int PAGE_MODE_NONE = 3;

    // 行高是字号的 1.5 倍，分页和绘制都按它算
    private static final float LINE_SPACING = 1.5f;

    // 背景 0..4
    private static final int[] BG_COLORS = {0xFFFFFFFF, 0xFFEEDABE, 0xFFFEE0E0, 0xFFD5E6C8, 0xFF000000};
    /**
     * Night mode overrides the background color but leaves mBgIndex as it was, so turning night
     * mode off restores the chosen background.
     */
    private static final int NIGHT_BG_COLOR = 0xFF000000;

    public interface OnPageChangeListener {
        void onCategoryFinish(List<TxtChapter> chapters);

        void onChapterChange(int pos);

        /** 需要这些章节的内容（第一个是要显示的章节）。 */
        void onLoadChapter(List<TxtChapter> chapters, int pos);

        void onPageChange(int pos, String content);

        void onPageCountChange(int count);

        /** 点击了错误页。 */
        void onPageErrorClik();

        /** 读取已缓存的内容出错。 */
        void onPageError();
    }

    public interface OnLastTimeReadChapterListener {
        void onLastTimeChapter(int chapterPos);
    }

    /** 一页：若干行，前 titleLines 行是章节标题。 */
    private static class TxtPage {
        final List<String> lines;
        /**
         * This is non-zero only on a chapter's first page, because paginate resets it to 0 after
         * the first page break.
         */
        final int titleLines;

        TxtPage(List<String> lines, int titleLines) {
            this.lines = lines;
            this.titleLines = titleLines;
        }
    }

    protected final Context mContext;
    private final PageView mPageView;
    /**
     * Main-looper handler. The open posted by skipToChapter runs on the main thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    protected CollBookBean mCollBook;
    private List<TxtChapter> mChapterList = new ArrayList<>();
    /**
     * Rebuilt by every openChapterAt. It stays empty while a chapter is loading, is deferred, or
     * failed to read.
     */
    private List<TxtPage> mPages = new ArrayList<>();
    private int mCurChapterPos;
    /**
     * Index into mPages. It is only meaningful while mStatus is FINISH; openChapterAt resets it to
     * 0 before checking for content.
     */
    private int mCurPagePos;
    private int mStatus = STATUS_LOADING;
    private OnPageChangeListener mPageChangeListener;
    private OnLastTimeReadChapterListener mLastTimeListener;

    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTitlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTipPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int mTextSize;
    private boolean mNightMode;
    private int mBgIndex;
    private int mPageMode;

    private int mViewWidth;
    private int mViewHeight;
    private final int mMarginH;
    private final int mMarginV;
    // 视图还没有尺寸时要打开的页（-1 为最后一页）
    private boolean mPendingOpen;
    /**
     * The pagePos passed to a deferred openChapterAt. It is replayed by prepareDisplay.
     */
    private int mPendingPagePos;
    // skipToChapter 排到主线程队列里的打开
    private Runnable mPendingSkip;

    PageLoader(PageView pageView, Context context) {
        mPageView = pageView;
        mContext = context;
        ReadSettingManager setting = ReadSettingManager.getInstance(context);
        mNightMode = setting.isNightMode();
        mBgIndex = setting.getReadBgTheme();
        mPageMode = setting.getPageMode();
        // A stored size of zero or less falls back to 22sp converted to pixels. The stored value
        // is used as-is in pixels.
        mTextSize = setting.getTextSize() > 0 ? setting.getTextSize() : ScreenUtils.spToPx(context, 22);
        mMarginH = ScreenUtils.dpToPx(context, 16);
        mMarginV = ScreenUtils.dpToPx(context, 28);
        mTitlePaint.setTypeface(Typeface.DEFAULT_BOLD);
        mTipPaint.setTextSize(ScreenUtils.spToPx(context, 12));
        // Sets both paints from mTextSize before any pagination, so the measured line breaks match
        // the drawn text.
        applyTextSize();
    }

    /** 把书的章节转成阅读器的章节。 */
    protected abstract List<TxtChapter> toTxtChapters(String bookId, List<BookChapterBean> chapters);

    /** 该章节的内容是否已经可读。 */
    protected abstract boolean hasChapterData(TxtChapter chapter);

    /** 读出该章节的内容（段落以 \n 分隔）。 */
    protected abstract String getChapterText(TxtChapter chapter) throws IOException;

    /* ---------------- 应用调用的方法 ---------------- */

    public void setOnPageChangeListener(OnPageChangeListener listener) {
        mPageChangeListener = listener;
    }

    public void setOnLastTimeReadChapterListener(OnLastTimeReadChapterListener listener) {
        mLastTimeListener = listener;
    }

    /** 打开一本书（章节取自 book.getBookChapters()），从阅读记录的位置开始。 */
    public void openBook(CollBookBean book) {
        if (book == null) {
            return;
        }
        mCollBook = book;
        // The chapter list is replaced before the record lookup, so the saved chapter can be
        // range-checked against the new list.
        mChapterList = toTxtChapters(book.get_id(), book.getBookChapters());
        // Cancels a skip posted for an earlier book, so it cannot open a chapter of this one.
        removePendingSkip();
        int chapter = 0;
        int page = 0;
        BookRecordBean record = BookRecordHelper.getsInstance(mContext).findBookRecordById(book.get_id());
        // A saved chapter beyond the current list is ignored, and reading starts at chapter 0,
        // page 0. A saved page beyond the chapter's page count is clamped later by openChapterAt.
        if (record != null && record.getChapter() < mChapterList.size()) {
            chapter = record.getChapter();
            page = record.getPagePos();
        }
        mCurChapterPos = chapter;
        if (mLastTimeListener != null) {
            mLastTimeListener.onLastTimeChapter(chapter);
        }
        if (mPageChangeListener != null) {
            mPageChangeListener.onCategoryFinish(mChapterList);
        }
        // 目录回调里已经跳到了别的章节
        if (mPendingSkip != null) {
            // onCategoryFinish may have called skipToChapter. The posted open then runs instead of
            // this one, so the chapter is not opened twice.
            return;
        }
        openChapterAt(page);
    }

    /** 换掉章节列表，不重新打开。 */
    public void setChapterList(List<BookChapterBean> chapters) {
        // Without an open book the chapters get a null book id. Pages and status are left
        // untouched, so the page on screen stays as it was until the next open.
        mChapterList = toTxtChapters(mCollBook != null ? mCollBook.get_id() : null, chapters);
        if (mCurChapterPos >= mChapterList.size()) {
            // Clamps the current chapter into the new list. For example, chapter 10 with 8 new
            // chapters becomes 7, and an empty list gives 0.
            mCurChapterPos = Math.max(0, mChapterList.size() - 1);
        }
    }

    /** 跳到某一章的第一页（在主线程队列里执行，调用方可以先把自己的状态设好）。 */
    public void skipToChapter(int pos) {
        // An out-of-range position, including any position when the list is empty, is ignored
        // without cancelling an earlier posted skip.
        if (pos < 0 || pos >= mChapterList.size()) {
            return;
        }
        removePendingSkip();
        // The chapter index changes at once, so saveRecord and onCategoryFinish callers already
        // see the new chapter before the posted open runs.
        mCurChapterPos = pos;
        mPendingSkip = new Runnable() {
            @Override
            public void run() {
                // Cleared before openChapterAt. Otherwise openBook's mPendingSkip check would
                // still see it as pending.
                mPendingSkip = null;
                openChapterAt(0);
            }
        };
        mHandler.post(mPendingSkip);
    }

    /** 重新打开当前章节，停在第 pagePos 页。 */
    public void openChapter(int pagePos) {
        // Negative values are clamped to 0, so callers cannot reach the "last page" meaning of -1
        // through this method.
        openChapterAt(Math.max(0, pagePos));
    }

    /** 跳到当前章节的某一页。 */
    public void skipToPage(int pos) {
        // Ignored unless pages are ready. pos must index an existing page.
        if (mStatus != STATUS_FINISH || pos < 0 || pos >= mPages.size()) {
            return;
        }
        mCurPagePos = pos;
        notifyPageChange();
    }

    public int getPagePos() {
        return mCurPagePos;
    }

    public int getStatus() {
        return mStatus;
    }

    public int getPageStatus() {
        // Returns the same value as getStatus.
        return mStatus;
    }

    public void setStatus(int status) {
        // This does not redraw. chapterError, for example, sets the status and then calls
        // drawCurPage itself.
        mStatus = status;
    }

    /** 当前章节加载失败：显示错误页，点击后重试。 */
    public void chapterError() {
        mStatus = STATUS_ERROR;
        mPageView.drawCurPage(false);
    }

    /** 保存阅读记录（书、章节、页）。 */
    public void saveRecord() {
        // There is nothing to save until a book with at least one chapter has been opened.
        if (mCollBook == null || mChapterList.isEmpty()) {
            return;
        }
        BookRecordBean record = new BookRecordBean();
        record.setBookId(mCollBook.get_id());
        record.setChapter(mCurChapterPos);
        // While a chapter is loading, openChapterAt has already reset mCurPagePos to 0, so the
        // record then points at the chapter's first page.
        record.setPagePos(mCurPagePos);
        BookRecordHelper.getsInstance(mContext).saveRecordBook(record);
    }

    public void setTextSize(int textSize) {
        mTextSize = textSize;
        ReadSettingManager.getInstance(mContext).setTextSize(textSize);
        applyTextSize();
        // Repagination keeps the page index, not the text position. After a size change the same
        // index shows different text, and it is clamped to the new last page.
        if (mStatus == STATUS_FINISH) {
            openChapterAt(mCurPagePos);
        }
    }

    public void setNightMode(boolean nightMode) {
        mNightMode = nightMode;
        ReadSettingManager.getInstance(mContext).setNightMode(nightMode);
        // Night mode and background only change colors, so a redraw is enough and no repagination
        // is needed.
        mPageView.drawCurPage(false);
    }

    public void setBgColor(int index) {
        mBgIndex = index;
        ReadSettingManager.getInstance(mContext).setReadBackground(index);
        mPageView.drawCurPage(false);
    }

    public void setPageMode(int pageMode) {
        mPageMode = pageMode;
        // There is no redraw here. PageView picks up the mode through getPageMode.
        ReadSettingManager.getInstance(mContext).setPageMode(pageMode);
    }

    /* ---------------- PageView 调用的方法 ---------------- */

    int getPageMode() {
        return mPageMode;
    }

    void prepareDisplay(int width, int height) {
        mViewWidth = width;
        mViewHeight = height;
        // A deferred open takes priority. Otherwise a chapter that is already paginated is split
        // again for the new size.
        if (mPendingOpen) {
            openChapterAt(mPendingPagePos);
        } else if (mStatus == STATUS_FINISH) {
            openChapterAt(mCurPagePos);
        }
    }

    /** 上一页；本章第一页时到上一章最后一页。 */
    boolean prev() {
        // When the status is not FINISH (loading, error, purchase), prev moves straight to the
        // previous chapter.
        if (mStatus == STATUS_FINISH && mCurPagePos > 0) {
            mCurPagePos--;
            notifyPageChange();
            return true;
        }
        if (mCurChapterPos > 0) {
            mCurChapterPos--;
            // -1 asks openChapterAt for the last page of the previous chapter.
            openChapterAt(-1);
            return true;
        }
        return false;
    }

    /** 下一页；本章最后一页时到下一章第一页。 */
    boolean next() {
        // The page is only advanced inside a finished chapter. Otherwise next moves to the next
        // chapter's first page, or returns false on the last chapter.
        if (mStatus == STATUS_FINISH && mCurPagePos < mPages.size() - 1) {
            mCurPagePos++;
            notifyPageChange();
            return true;
        }
        if (mCurChapterPos + 1 < mChapterList.size()) {
            mCurChapterPos++;
            openChapterAt(0);
            return true;
        }
        return false;
    }

    /** 点击了错误页：回到加载状态，请应用重新加载。 */
    void onErrorPageTap() {
        // The status goes back to LOADING and the page is redrawn before the listener is told, so
        // the loading tip appears while the app retries.
        mStatus = STATUS_LOADING;
        mPageView.drawCurPage(false);
        if (mPageChangeListener != null) {
            mPageChangeListener.onPageErrorClik();
        }
    }

    /** 画当前页（或加载中、错误、需要购买的提示页）。 */
    void drawPage(Canvas canvas) {
        // Text is drawn light on dark backgrounds: in night mode or with the last background,
        // which is black.
        boolean dark = mNightMode || mBgIndex == BG_COLORS.length - 1;
        // A background index outside 0..4 falls back to index 0.
        canvas.drawColor(mNightMode ? NIGHT_BG_COLOR : BG_COLORS[mBgIndex >= 0 && mBgIndex < BG_COLORS.length ? mBgIndex : 0]);
        int textColor = dark ? 0xFF8A8A8A : 0xFF3C3B41;
        mTextPaint.setColor(textColor);
        mTitlePaint.setColor(textColor);
        mTipPaint.setColor(dark ? 0xFF666666 : 0xFF999999);
        if (mCurChapterPos < mChapterList.size()) {
            String title = mChapterList.get(mCurChapterPos).getTitle();
            // The chapter title is drawn as a small header at 0.6 of the top margin, above where
            // the body starts at mMarginV.
            canvas.drawText(title == null ? "" : title, mMarginH, mMarginV * 0.6f, mTipPaint);
        }
        if (mStatus == STATUS_FINISH && mCurPagePos < mPages.size()) {
            TxtPage page = mPages.get(mCurPagePos);
            float y = mMarginV;
            for (int i = 0; i < page.lines.size(); i++) {
                Paint paint = i < page.titleLines ? mTitlePaint : mTextPaint;
                // drawText takes a baseline, so adding the paint's text size places the baseline
                // one text size below the top of the line slot.
                canvas.drawText(page.lines.get(i), mMarginH, y + paint.getTextSize(), paint);
                y += paint.getTextSize() * LINE_SPACING;
                // After the last title line, an extra body line height is added. This matches the
                // blank line paginate reserves after the title, and the two must stay in step.
                if (i == page.titleLines - 1) {
                    y += mTextSize * LINE_SPACING;
                }
            }
            // Footer shows the 1-based page number and the total, e.g. "3/12", near the bottom
            // margin.
            canvas.drawText((mCurPagePos + 1) + "/" + mPages.size(), mMarginH, mViewHeight - mMarginV * 0.4f, mTipPaint);
            return;
        }
        String tip;
        if (mStatus == STATUS_ERROR) {
            tip = "加载失败，点击屏幕重试";
        } else if (mStatus == STATUS_PURCHASE) {
            tip = "本章需要购买，购买后点击屏幕中间重新加载";
        } else {
            tip = "正在拼命加载中...";
        }
        // The tip is wrapped to the same text width the body uses.
        List<String> lines = breakLines(tip, mTextPaint, mViewWidth - 2 * mMarginH);
        // Centers the block vertically. For example, a 1000 px view with two 60 px lines starts at
        // y = 440, giving baselines at 500 and 560.
        float y = (mViewHeight - lines.size() * mTextSize * LINE_SPACING) / 2;
        for (String line : lines) {
            y += mTextSize * LINE_SPACING;
            // Each line is centered horizontally by its measured width.
            canvas.drawText(line, (mViewWidth - mTextPaint.measureText(line)) / 2, y, mTextPaint);
        }
    }

    /* ---------------- 内部 ---------------- */

    private void removePendingSkip() {
        if (mPendingSkip != null) {
            mHandler.removeCallbacks(mPendingSkip);
            mPendingSkip = null;
        }
    }

    private void applyTextSize() {
        mTextPaint.setTextSize(mTextSize);
        mTitlePaint.setTextSize(mTextSize * 1.2f);
    }

    /** 打开当前章节的第 pagePos 页（-1 为最后一页）；内容没有就请应用加载。 */
    private void openChapterAt(int pagePos) {
        // Any open cancels a posted skip, so a later prev or next is not overridden by an older
        // skipToChapter.
        removePendingSkip();
        // With no chapters, nothing changes: no callbacks are made, and pages and status stay as
        // they were.
        if (mChapterList.isEmpty()) {
            return;
        }
        TxtChapter chapter = mChapterList.get(mCurChapterPos);
        if (mPageChangeListener != null) {
            // onChapterChange is sent before the content check, so the listener hears about the
            // change even for a chapter that still has to be loaded.
            mPageChangeListener.onChapterChange(mCurChapterPos);
        }
        mPages = new ArrayList<>();
        mCurPagePos = 0;
        // Only this chapter is requested, and pagePos is not kept. The app reopens the chapter
        // after loading, for example through openChapter, which chooses the page.
        if (!hasChapterData(chapter)) {
            mPendingOpen = false;
            mStatus = STATUS_LOADING;
            mPageView.drawCurPage(false);
            if (mPageChangeListener != null) {
                List<TxtChapter> load = new ArrayList<>();
                load.add(chapter);
                mPageChangeListener.onLoadChapter(load, mCurChapterPos);
            }
            return;
        }
        if (mViewWidth <= 0 || mViewHeight <= 0) {
            // 等视图有了尺寸再分页
            mPendingOpen = true;
            // Unlike the missing-content case, nothing is drawn or requested here. prepareDisplay
            // resumes the open once a size arrives.
            mPendingPagePos = pagePos;
            mStatus = STATUS_LOADING;
            return;
        }
        mPendingOpen = false;
        String text;
        try {
            text = getChapterText(chapter);
        } catch (IOException e) {
            // A read failure shows the error page and tells the listener through onPageError.
            // mPages stays empty.
            mStatus = STATUS_ERROR;
            mPageView.drawCurPage(false);
            if (mPageChangeListener != null) {
                mPageChangeListener.onPageError();
            }
            return;
        }
        mPages = paginate(chapter.getTitle(), text);
        mStatus = STATUS_FINISH;
        // -1 selects the last page, and larger values are clamped; for example, pagePos 9 with 5
        // pages gives 4. paginate always returns at least one page, so the index is never
        // negative.
        mCurPagePos = pagePos < 0 ? mPages.size() - 1 : Math.min(pagePos, mPages.size() - 1);
        if (mPageChangeListener != null) {
            mPageChangeListener.onPageCountChange(mPages.size());
        }
        notifyPageChange();
    }

    private void notifyPageChange() {
        if (mPageChangeListener != null) {
            // mPages.get needs a FINISH page list. prev, next and skipToPage only reach this after
            // checking for FINISH, and openChapterAt only after paginate.
            mPageChangeListener.onPageChange(mCurPagePos, getPageText(mPages.get(mCurPagePos)));
        }
        mPageView.drawCurPage(false);
    }

    /**
     * Page text is the body lines joined without separators and trimmed. A page holding only title
     * lines falls back to the title, and a page with no lines gives "".
     */
    private static String getPageText(TxtPage page) {
        StringBuilder sb = new StringBuilder();
        for (int i = page.titleLines; i < page.lines.size(); i++) {
            sb.append(page.lines.get(i));
        }
        if (sb.length() == 0) {
            for (int i = 0; i < page.titleLines; i++) {
                sb.append(page.lines.get(i));
            }
        }
        return sb.toString().trim();
    }

    /**
     * 分页：按画笔字号和可用宽度断行，再按可用高度分页。第一页先放标题，标题后空一行；每段首行缩进两格。
     */
    private List<TxtPage> paginate(String title, String text) {
        // Usable area is the view minus the margins on both sides. Body lines take mTextSize × 1.5
        // each.
        int width = mViewWidth - 2 * mMarginH;
        float height = mViewHeight - 2 * mMarginV;
        float lineHeight = mTextSize * LINE_SPACING;
        List<TxtPage> pages = new ArrayList<>();
        List<String> lines = new ArrayList<>();
        int titleLines = 0;
        float used = 0;
        for (String line : breakLines(title == null ? "" : title, mTitlePaint, width)) {
            lines.add(line);
            titleLines++;
            // Title lines use the title paint's larger size, 1.2× mTextSize, for their height.
            used += mTitlePaint.getTextSize() * LINE_SPACING;
        }
        if (titleLines > 0) {
            // Reserves the blank line that drawPage leaves after the title.
            used += lineHeight;
        }
        for (String paragraph : text.split("\n")) {
            // Trims ordinary whitespace and ideographic spaces (U+3000) at both ends, so each
            // paragraph gets exactly the indent added below. Blank paragraphs are dropped.
            String p = paragraph.replaceAll("^[\\s\u3000]+|[\\s\u3000]+$", "");
            if (p.isEmpty()) {
                continue;
            }
            // Adds a two-character indent of U+3000 before breaking the paragraph into lines.
            for (String line : breakLines("\u3000\u3000" + p, mTextPaint, width)) {
                // Starts a new page when the next line would overflow. For example, with height
                // 1000, line height 60 and no title, 16 lines use 960 and the 17th would need
                // 1020. The !lines.isEmpty() check puts at least one line on each page even when a
                // single line is taller than the page.
                if (used + lineHeight > height && !lines.isEmpty()) {
                    pages.add(new TxtPage(lines, titleLines));
                    lines = new ArrayList<>();
                    titleLines = 0;
                    used = 0;
                }
                lines.add(line);
                used += lineHeight;
            }
        }
        // Ensures at least one page, even for empty text, which yields a page holding only the
        // title or no lines at all.
        if (!lines.isEmpty() || pages.isEmpty()) {
            pages.add(new TxtPage(lines, titleLines));
        }
        return pages;
    }

    private static List<String> breakLines(String text, Paint paint, int width) {
        List<String> lines = new ArrayList<>();
        int start = 0;
        while (start < text.length()) {
            // breakText returns how many characters of the remaining text fit within width,
            // measured forward.
            int count = paint.breakText(text.substring(start), true, width, null);
            if (count <= 0) {
                // Forces at least one character per line, so the loop still ends when width is
                // zero, negative, or narrower than one character.
                count = 1;
            }
            lines.add(text.substring(start, start + count));
            start += count;
        }
        return lines;
    }
}
