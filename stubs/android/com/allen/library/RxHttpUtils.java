// Stand-in for the RxHttpUtils library (com.allen.library.RxHttpUtils), written from the app's calls.
// One shared OkHttp client and base URL, set through getInstance().init(app).config(); every service is
// built on whatever is configured at the moment it is created, so a later setOkClient(...) redirects
// every later request.
package com.allen.library;

import android.content.Context;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public class RxHttpUtils {

    private static final RxHttpUtils INSTANCE = new RxHttpUtils();
    private static final SingleRxHttp S_INSTANCE = new SingleRxHttp();

    private final RxHttpConfig config = new RxHttpConfig();

    private RxHttpUtils() {
    }

    public static RxHttpUtils getInstance() {
        return INSTANCE;
    }

    public RxHttpUtils init(Context app) {
        return this;
    }

    /** The shared settings: setBaseUrl(String), setOkClient(OkHttpClient), both chainable. */
    public RxHttpConfig config() {
        return config;
    }

    public static SingleRxHttp getSInstance() {
        return S_INSTANCE;
    }

    public static <K> K createApi(Class<K> cls) {
        return INSTANCE.config.retrofit().create(cls);
    }

    /** Holds the base URL and the one OkHttp client; builds the Retrofit both ways of creating a service use. */
    public static class RxHttpConfig {
        private String baseUrl;
        private OkHttpClient okClient;
        private Retrofit retrofit;

        public synchronized RxHttpConfig setBaseUrl(String baseUrl) {
            this.baseUrl = baseUrl;
            retrofit = null;
            return this;
        }

        public synchronized RxHttpConfig setOkClient(OkHttpClient okClient) {
            this.okClient = okClient;
            retrofit = null;
            return this;
        }

        synchronized Retrofit retrofit() {
            if (retrofit == null) {
                if (okClient == null) {
                    okClient = new OkHttpClient();
                }
                retrofit = new Retrofit.Builder()
                        .baseUrl(baseUrl)
                        .client(okClient)
                        .addConverterFactory(ScalarsConverterFactory.create())
                        .addConverterFactory(GsonConverterFactory.create())
                        .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                        .build();
            }
            return retrofit;
        }
    }
}
