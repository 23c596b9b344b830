/*
 * Result callback for a network request; ULOkgoUtils calls one of the two on the main thread.
 */
package cn.norrovia.core.myinterface;

import okhttp3.Call;
import okhttp3.Response;

/**
 * 网络请求回调接口
 */
public interface ULIOkgo {
    void onSuccess(Object body, Call call, Response response);

    void onError(Call call, Response response, Exception e);
}
