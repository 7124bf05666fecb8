// Stand-in for com.allen.library.utils.RxObserver, the observer the app subscribes to every server call.
// It unwraps the server's reply {"code":<int>,"msg":"...","data":<json or null>}:
//   code 200      -> onSuccess(data as JSON text; a JSON string value as its plain string; null if absent/null)
//   any other code -> onError(msg)
//   network or parse failure -> onError(throwable.getMessage())
package com.allen.library.utils;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

public abstract class RxObserver<T> implements Observer<T> {

    private static final int CODE_SUCCESS = 200;

    public abstract void onSuccess(T data);

    public abstract void onError(String errorMsg);

    @Override
    public void onSubscribe(Disposable d) {
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onNext(T t) {
        int code;
        String msg;
        String data;
        try {
            JsonObject reply = new JsonParser().parse(String.valueOf(t)).getAsJsonObject();
            code = reply.get("code").getAsInt();
            JsonElement m = reply.get("msg");
            msg = m == null || m.isJsonNull() ? null : m.getAsString();
            JsonElement d = reply.get("data");
            if (d == null || d.isJsonNull()) {
                data = null;
            } else if (d.isJsonPrimitive() && d.getAsJsonPrimitive().isString()) {
                data = d.getAsString();
            } else {
                data = d.toString();
            }
        } catch (RuntimeException e) {
            onError(e.getMessage());
            return;
        }
        if (code == CODE_SUCCESS) {
            onSuccess((T) data);
        } else {
            onError(msg);
        }
    }

    @Override
    public void onError(Throwable e) {
        onError(e.getMessage());
    }

    @Override
    public void onComplete() {
    }
}
