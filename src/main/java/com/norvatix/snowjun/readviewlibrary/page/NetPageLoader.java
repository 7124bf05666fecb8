/*
 * Provides PageLoader with chapter text stored in per-chapter cache files. toTxtChapters numbers
 * the book's chapters by their list position. That position and the book id locate each file
 * through FileUtils.getChapterFile. hasChapterData only checks whether the file exists, so
 * PageLoader keeps asking the app to load a chapter until its file appears. getChapterText then
 * reads the whole file as UTF-8.
 */
package com.norvatix.snowjun.readviewlibrary.page;

import android.content.Context;

import com.norvatix.snowjun.readviewlibrary.db.entity.BookChapterBean;
import com.norvatix.snowjun.readviewlibrary.utils.FileUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 网络书籍：章节内容由 VMBookContentInfo 下载到缓存文件（FileUtils.getChapterFile），这里从缓存读。
 */
public class NetPageLoader extends PageLoader {

    NetPageLoader(PageView pageView, Context context) {
        super(pageView, context);
    }

    @Override
    protected List<TxtChapter> toTxtChapters(String bookId, List<BookChapterBean> chapters) {
        List<TxtChapter> list = new ArrayList<>();
        // A null chapter list becomes an empty one, and PageLoader.openChapterAt returns early on
        // an empty list.
        if (chapters == null) {
            return list;
        }
        for (int i = 0; i < chapters.size(); i++) {
            BookChapterBean bean = chapters.get(i);
            TxtChapter chapter = new TxtChapter();
            chapter.setBookId(bookId);
            chapter.setLink(bean.getLink());
            chapter.setTitle(bean.getTitle());
            // The index is the position in the given list and serves as the cache-file key. If the
            // list order changes, existing files map to different chapters.
            chapter.setChapterIndex(i);
            list.add(chapter);
        }
        return list;
    }

    @Override
    protected boolean hasChapterData(TxtChapter chapter) {
        // Only existence is checked. An empty file counts as loaded and paginates to a title-only
        // page.
        return getFile(chapter).exists();
    }

    @Override
    protected String getChapterText(TxtChapter chapter) throws IOException {
        // Opening the file throws FileNotFoundException, an IOException, if the file is gone.
        // PageLoader turns that into STATUS_ERROR and onPageError.
        InputStream in = new FileInputStream(getFile(chapter));
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            // Decoding the complete byte array at once means a multi-byte UTF-8 character split
            // across two 8192-byte reads is still decoded correctly.
            return new String(out.toByteArray(), "UTF-8");
        } finally {
            // The stream is closed in finally even when a read throws.
            in.close();
        }
    }

    private File getFile(TxtChapter chapter) {
        // The cache location is derived from the book id and the chapter index alone, so it does
        // not depend on the chapter's title or link.
        return FileUtils.getChapterFile(mContext, chapter.getBookId(), chapter.getChapterIndex());
    }
}
