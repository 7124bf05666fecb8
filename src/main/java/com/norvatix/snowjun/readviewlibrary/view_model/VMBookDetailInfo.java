/*
 * Gives the book detail screen a bookshelf lookup by id, which runs on the caller's thread, and a
 * save that runs on an io thread and reports back on the main thread through addBookCallback.
 */
package com.norvatix.snowjun.readviewlibrary.view_model;

import android.content.Context;

import com.norvatix.snowjun.readviewlibrary.db.entity.CollBookBean;
import com.norvatix.snowjun.readviewlibrary.db.helper.CollBookHelper;
import com.norvatix.snowjun.readviewlibrary.imp.IBookDetail;

import java.util.concurrent.Callable;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

/**
 * 书籍详情：查询和加入书架。
 */
public class VMBookDetailInfo {

    private final IBookDetail mView;

    /** context 不用：每个方法自己带 context。 */
    public VMBookDetailInfo(Context context, IBookDetail view) {
        mView = view;
    }

    /** 书架上的这本书；不在书架上为 null。 */
    public CollBookBean findBookShelf(Context context, String bookId) {
        // Runs on the calling thread.
        return CollBookHelper.getsInstance(context).findBookById(bookId);
    }

    /**
     * 把书存进书架，存好后在主线程调用一次 addBookCallback()（此时已能按 id 查到这本书）。
     * userId 目前不参与保存（书架只在本机）。
     */
    public void addBookShelf(final Context context, final CollBookBean bean, int userId) {
        // fromCallable runs saveBook only once subscribed; subscribeOn moves that work off the
        // calling thread, and observeOn brings the result back to the main thread.
        Observable.fromCallable(new Callable<CollBookBean>() {
            @Override
            public CollBookBean call() {
                CollBookHelper.getsInstance(context).saveBook(bean);
                return bean;
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<CollBookBean>() {
                    @Override
                    public void accept(CollBookBean saved) {
                        // The saved bean is not passed on to the view.
                        mView.addBookCallback();
                    }
                });
    }
}
