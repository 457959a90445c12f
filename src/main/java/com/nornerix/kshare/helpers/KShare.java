/*
 * Application class that also hands out the Retrofit service used for network calls. getClient
 * builds one Retrofit instance on its first call and caches it in a static field, with Gson
 * conversion, 100-second connect and read timeouts, and callbacks posted to the main thread.
 */
package com.nornerix.kshare.helpers;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class KShare extends Application {
    private static Retrofit retrofit = null;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Only the first caller's baseUrl takes effect; later calls reuse the cached instance, ignore
     * baseUrl and drop the newly built OkHttpClient, yet still get a fresh service proxy from
     * create.
     */
    public static JsonPlaceHolderApi getClient(String baseUrl) {
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(100, TimeUnit.SECONDS)
                .readTimeout(100, TimeUnit.SECONDS).build();

        if (retrofit == null) {
            retrofit = new Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .client(client)
                    .addConverterFactory(GsonConverterFactory.create())
                    .callbackExecutor(new Executor() {
                        // Callbacks run on the main thread, as Retrofit does on a device.
                        final Handler mainHandler = new Handler(Looper.getMainLooper());

                        @Override
                        public void execute(Runnable command) {
                            mainHandler.post(command);
                        }
                    })
                    .build();
        }
        return retrofit.create(JsonPlaceHolderApi.class);
    }
}
