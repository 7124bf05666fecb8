// Stand-in for RxHttpUtils' com.allen.library.observer.StringObserver: hands the raw reply body to
// onSuccess, and the failure's message to onError.
package com.allen.library.observer;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

public abstract class StringObserver implements Observer<String> {

    protected abstract void onError(String errorMsg);

    protected abstract void onSuccess(String data);

    @Override
    public void onSubscribe(Disposable d) {
    }

    @Override
    public void onNext(String s) {
        onSuccess(s);
    }

    @Override
    public void onError(Throwable e) {
        onError(e.getMessage());
    }

    @Override
    public void onComplete() {
    }
}
