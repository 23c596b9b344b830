/*
 * Wraps one shared OkHttp client with 10-second connect and read timeouts for GET and one-field
 * form POST requests tagged with a context. It adapts OkHttp's background-thread callbacks to
 * ULIOkgo by posting each outcome to the main looper. cancelRequest cancels every queued and
 * running call on the shared client.
 */
package cn.norrovia.utils;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import cn.norrovia.core.myinterface.ULIOkgo;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 网络请求工具, 结果在主线程回调
 */
public class ULOkgoUtils {
    private static OkHttpClient client;

    public static synchronized void OkgoInit(Application application) {
        if (client == null) {
            client = new OkHttpClient.Builder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(10, TimeUnit.SECONDS)
                    .build();
        }
    }

    private static OkHttpClient getClient() {
        // Builds the client on first use when OkgoInit has not been called yet.
        OkgoInit(null);
        return client;
    }

    public static void doGet(String url, Context context, Callback callback) {
        getClient().newCall(new Request.Builder().url(url).tag(context).build()).enqueue(callback);
    }

    public static void doPost(String url, Context context, String key, String value, Callback callback) {
        Request request = new Request.Builder().url(url).tag(context)
                .post(new FormBody.Builder().add(key, value).build()).build();
        getClient().newCall(request).enqueue(callback);
    }

    /**
     * 返回内容作为文本交给onSuccess; 请求失败或非2xx交给onError
     */
    public static Callback getStringCallback(final ULIOkgo okgo) {
        // The handler is bound to the main looper when the callback is built, so ULIOkgo methods
        // run on the main thread whichever thread made the request.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        return new Callback() {
            @Override
            public void onFailure(final Call call, final IOException e) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Connection failures reach onError with a null response.
                        okgo.onError(call, null, e);
                    }
                });
            }

            @Override
            public void onResponse(final Call call, final Response response) {
                String body = null;
                Exception error = null;
                try {
                    // The body is read and the response closed on OkHttp's thread before posting,
                    // so onSuccess gets text, and the response it receives is already closed.
                    body = response.body().string();
                } catch (IOException e) {
                    error = e;
                } finally {
                    response.close();
                }
                // A non-2xx status counts as failure even when its body was read: a 404 gives
                // onError an IOException "HTTP 404" along with the response. A read failure keeps
                // its own exception.
                if (error == null && !response.isSuccessful()) {
                    error = new IOException("HTTP " + response.code());
                }
                final String result = body;
                final Exception failure = error;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (failure == null) {
                            okgo.onSuccess(result, call, response);
                        } else {
                            okgo.onError(call, response, failure);
                        }
                    }
                });
            }
        };
    }

    public static void cancelRequest() {
        // Cancels every call on the shared client, not only those tagged with one context.
        getClient().dispatcher().cancelAll();
    }
}
