/*
 * Callbacks a chapter-loading component sends to its view: loading start and stop, catalog
 * arrival, and the purchase, failure and cached outcomes for chapter content.
 */
package com.norvatix.snowjun.readviewlibrary.imp;

import com.norvatix.snowjun.readviewlibrary.model.BookChaptersBean;

public interface IBookChapters {

    void showLoading();

    void stopLoading();

    /** 网络目录到达。 */
    void bookChapters(BookChaptersBean bookChaptersBean);

    /** 当前章节需要购买。 */
    void emptyChapters();

    /** 加载失败。 */
    void errorChapters();

    /** 章节内容已缓存好。 */
    void finishChapters();
}
