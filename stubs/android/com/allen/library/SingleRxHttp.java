// Stand-in for RxHttpUtils' single-request builder (com.allen.library.SingleRxHttp), the object
// RxHttpUtils.getSInstance() hands out. It builds services on the shared, currently configured client.
package com.allen.library;

public class SingleRxHttp {

    SingleRxHttp() {
    }

    public <K> K createSApi(Class<K> cls) {
        return RxHttpUtils.getInstance().config().retrofit().create(cls);
    }
}
