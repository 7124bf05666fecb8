/*
 * Loads the table of contents and the chapter texts for the reader and reports back through
 * IBookChapters. Every request posts the same kind of JSON body from requestBody, and each reply
 * is parsed as an Envelope. loadChapters turns a non-200 code into an error. loadContent fetches
 * chapters one after another, writes each text to its cache file and reduces the batch to the
 * outcome of the first chapter. Subscriptions are collected in mDisposables.
 */
package com.norvatix.snowjun.readviewlibrary.view_model;

import android.content.Context;

import com.allen.library.RxHttpUtils;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.norvatix.snowjun.readviewlibrary.imp.IBookChapters;
import com.norvatix.snowjun.readviewlibrary.model.BookChaptersBean;
import com.norvatix.snowjun.readviewlibrary.page.TxtChapter;
import com.norvatix.snowjun.readviewlibrary.utils.Constant;
import com.norvatix.snowjun.readviewlibrary.utils.FileUtils;
import com.norvatix.snowjun.readviewlibrary.utils.GsonManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

/**
 * 阅读页的数据：目录和章节内容。所有请求都走 RxHttpUtils（与应用同一个客户端），回调都在主线程。
 */
public class VMBookContentInfo {

    /**
     * Per-chapter outcomes returned by saveContent; loadContent acts only on the first chapter's
     * outcome.
     */
    private static final int RESULT_OK = 0;
    private static final int RESULT_REFUSED = 1;
    private static final int RESULT_FAIL = 2;

    /** 服务器回复：{"code":..,"msg":..,"data":..}；200 成功，403 章节未购买。 */
    private static class Envelope {
        int code;
        String msg;
        /**
         * Kept as raw JSON so each call can parse it into its own type.
         */
        JsonElement data;
    }

    private final Context mContext;
    private final IBookChapters mView;
    /**
     * Holds every subscription started here, including ones handed in through addDisposadle.
     */
    private final CompositeDisposable mDisposables = new CompositeDisposable();

    public VMBookContentInfo(Context context, IBookChapters view) {
        // Only the application context is kept, and it is used to locate cache files.
        mContext = context.getApplicationContext();
        mView = view;
    }

    public void addDisposadle(Disposable disposable) {
        mDisposables.add(disposable);
    }

    /** 从网络加载目录，交给 bookChapters()；失败时 errorChapters()。 */
    public void loadChapters(int userId, String bookId) {
        mDisposables.add(api().post(ReadApi.URL_BOOK_CATALOG, requestBody(userId, bookId))
                .map(reply -> {
                    Envelope envelope = GsonManager.getInstance().getGson().fromJson(reply, Envelope.class);
                    // A non-200 code is thrown so that it takes the same path as a network failure
                    // and ends in errorChapters.
                    if (envelope.code != 200) {
                        throw new IOException(envelope.msg);
                    }
                    return GsonManager.getInstance().getGson().fromJson(envelope.data, BookChaptersBean.class);
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(mView::bookChapters, e -> mView.errorChapters()));
    }

    /**
     * 下载章节内容并缓存到阅读器读取的位置（第一个章节是屏幕上的章节）。
     * 成功 finishChapters()；屏幕上的章节未购买 emptyChapters()；失败 errorChapters()。
     * chapters 为 null（目录还没加载成功时错误页的重试）时重新加载目录。
     */
    public void loadContent(String bookId, List<TxtChapter> chapters, int userId) {
        if (chapters == null) {
            loadChapters(userId, bookId);
            return;
        }
        // An empty list sends no request and triggers no callback.
        if (chapters.isEmpty()) {
            return;
        }
        // Built once; every chapter request sends this same body and differs only in URL.
        final String body = requestBody(userId, bookId);
        // The list is copied, so later changes by the caller do not reach the stream. concatMap
        // posts one chapter at a time in list order, so results keeps that order.
        // onErrorReturnItem turns a failed request or save into RESULT_FAIL for that chapter
        // alone, and the rest still load. Example: replies 200, 403 and a network error give [0,
        // 1, 2]; the first is OK, so finishChapters is called.
        mDisposables.add(Observable.fromIterable(new ArrayList<>(chapters))
                .concatMap(chapter -> api().post(chapter.getLink(), body)
                        .map(reply -> saveContent(chapter, reply))
                        .onErrorReturnItem(RESULT_FAIL))
                .toList()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(results -> {
                    // Only the first chapter decides the callback; outcomes of later chapters are
                    // not reported.
                    int current = results.get(0);
                    if (current == RESULT_REFUSED) {
                        mView.emptyChapters();
                    } else if (current == RESULT_FAIL) {
                        mView.errorChapters();
                    } else {
                        mView.finishChapters();
                    }
                }));
    }

    private static ReadApi api() {
        // Each call gets a Retrofit service from the app's shared RxHttpUtils instance.
        return RxHttpUtils.getSInstance().createSApi(ReadApi.class);
    }

    /**
     * For user 7 and book b this yields {"id":7,"bookid":"b","channel":"sj01"}.
     */
    private static String requestBody(int userId, String bookId) {
        JsonObject body = new JsonObject();
        body.addProperty("id", userId);
        body.addProperty("bookid", bookId);
        body.addProperty("channel", Constant.DEBUG_CHANNEL);
        return body.toString();
    }

    /** 解析一章的回复；成功时把正文写进缓存文件（先写临时文件再改名，阅读器不会读到半个文件）。 */
    private int saveContent(TxtChapter chapter, String reply) throws IOException {
        Envelope envelope = GsonManager.getInstance().getGson().fromJson(reply, Envelope.class);
        // 403 is checked first, so a refused chapter is told apart from other failures; nothing is
        // written for it.
        if (envelope.code == 403) {
            return RESULT_REFUSED;
        }
        // Any other code, or data that is missing or not an object, fails without touching the
        // cache.
        if (envelope.code != 200 || envelope.data == null || !envelope.data.isJsonObject()) {
            return RESULT_FAIL;
        }
        JsonElement content = envelope.data.getAsJsonObject().get("content");
        if (content == null || content.isJsonNull()) {
            return RESULT_FAIL;
        }
        // From here on, an exception such as a failed write or rename reaches onErrorReturnItem in
        // loadContent and counts as RESULT_FAIL.
        File file = FileUtils.getChapterFile(mContext, chapter.getBookId(), chapter.getChapterIndex());
        File temp = new File(file.getPath() + ".tmp");
        OutputStream out = new FileOutputStream(temp);
        try {
            // The text is saved as UTF-8.
            out.write(content.getAsString().getBytes("UTF-8"));
        } finally {
            // Closed in finally so that a failed write still releases the file.
            out.close();
        }
        // renameTo reports failure only by returning false, so the false is turned into an
        // exception here.
        if (!temp.renameTo(file)) {
            throw new IOException("rename failed: " + file);
        }
        return RESULT_OK;
    }
}
