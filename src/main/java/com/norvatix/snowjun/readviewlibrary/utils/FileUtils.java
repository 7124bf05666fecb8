/*
 * Builds cache locations: getChapterFile joins the cache root, the book id as a folder and the
 * chapter index as the file name.
 */
package com.norvatix.snowjun.readviewlibrary.utils;

import android.content.Context;

import java.io.File;

public class FileUtils {

    /** 返回该目录，不存在就创建。 */
    public static File getFolder(String path) {
        File folder = new File(path);
        if (!folder.exists()) {
            folder.mkdirs();
        }
        return folder;
    }

    /** 章节内容的缓存文件：缓存根目录/书id/章节序号.txt（目录不存在时创建）。 */
    public static File getChapterFile(Context context, String bookId, int chapterIndex) {
        File folder = getFolder(Constant.getBookCachePath(context) + bookId);
        // Book b, chapter 12 gives the cache root followed by b/12.txt.
        return new File(folder, chapterIndex + ".txt");
    }
}
