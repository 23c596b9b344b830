/*
 * Caches native ad responses under randomly chosen parameter keys and delivers them to waiting
 * callbacks. getAdvItem picks a key from the advId's "|"-separated params, queues the caller's
 * callback under that key, and calls tryGetItem. tryGetItem serves the key's in-use response while
 * its deadline holds; otherwise it takes the next cached response, and if there is none it starts
 * a single load through a provider item. The provider answers through advCallback: a success
 * caches the response and retries delivery, while a failure fails every queued callback.
 * pollUsingItem hands out the in-use response for an advId's latest key and clears it.
 */
package cn.norrovia.core;

import android.app.Activity;
import android.util.Log;

import cn.norrovia.core.myinterface.ULINativeAdvItem;
import cn.norrovia.core.myinterface.ULINativeAdvItemCallback;
import cn.norrovia.core.myinterface.ULINativeAdvItemProvider;
import cn.norrovia.utils.ULTool;

import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

/**
 * 原生广告缓存器
 */

public class ULNativeAdvItemCacher {

    /**
     * The default (15 s) and upper bound (30 s) for how long an in-use response is reused.
     */
    public final static int DEFAULT_NATIVE_RESPONSE_CACHE_TIMEOUT = 15 * 1000;
    public final static int MAX_NATIVE_RESPONSE_CACHE_TIMEOUT = 30 * 1000;
    public static final String TAG = "ULNativeAdvItemCacher";

    /**
     * Gates printDebug for all instances; it is on by default.
     */
    public static boolean debug = true;

    private HashMap<String, ULINativeAdvItem> nativeAdvItemMap;//缓存NativeAdvItem

    private HashMap<String, Queue<Object>> nativeResponseCacheQueueMap;//缓存Response队列
    private HashMap<String,Object> nativeResponseUsingMap;//正在使用的Response
    private HashMap<String,Integer> nativeResponseUsingTimeOutMap;// 正在使用的Response超时时间

    /**
     * A true entry marks a key with a load in flight, so further callers only queue until the
     * provider answers.
     */
    private HashMap<String, Boolean> requestingMap;//正在请求的原生广告random值列表

    private HashMap<String, Queue<CacheCallback>> nativeAdvCallbackQueueMap;// 缓存回调队列
    /**
     * Keyed by callback object, so if the same callback is queued twice before delivery, only the
     * later config is kept and the second delivery receives null.
     */
    private HashMap<CacheCallback, JsonObject> nativeCallBackJsonMap;// 记录callback和jsonobject对应关系
    /**
     * Holds the latest random key chosen for each advId; pollUsingItem reads it.
     */
    private HashMap<String,String> randomParamAdvIdMap;// random值列表

    private JsonObject advInfoObj;// 广告列表
    private JsonObject paramListObj;// 广告对应的广告参数列表

    private ULINativeAdvItemProvider nativeAdvItemProvider;

    private Activity showActivity;

    private ULINativeAdvItemCallback advCallback;

    //使用中的Response的缓存有效时长，超时后重新从缓存队列或请求中获取
    private int responseCacheTimeout;

    public ULNativeAdvItemCacher(JsonObject _advInfoObj, JsonObject _paramListObj,ULINativeAdvItemProvider _itemProvider) {

        nativeAdvItemMap = new HashMap<String, ULINativeAdvItem>();
        nativeResponseCacheQueueMap = new HashMap<String, Queue<Object>>();
        nativeResponseUsingMap = new HashMap<String, Object>();
        nativeAdvCallbackQueueMap = new HashMap<String, Queue<CacheCallback>>();
        nativeResponseUsingTimeOutMap = new HashMap<>();
        advInfoObj = null; paramListObj = null;
        advCallback = null;
        nativeAdvItemProvider = null;
        responseCacheTimeout = MAX_NATIVE_RESPONSE_CACHE_TIMEOUT;
        requestingMap = new HashMap<String,Boolean>();
        randomParamAdvIdMap = new HashMap<>();

        showActivity = null;

        // Reads the Cop value with default 15000 and bounds 0 and 30000, replacing the 30000 set
        // above.
        responseCacheTimeout = ULCop.getCopIntRange(ULCop.ADV_NATIVE_RESPONSE_CACHE_TIMEOUT,DEFAULT_NATIVE_RESPONSE_CACHE_TIMEOUT,0,MAX_NATIVE_RESPONSE_CACHE_TIMEOUT);
        Log.e(TAG,"ULNativeAdvItemCacher set responseCacheTimeout :" + responseCacheTimeout);

        nativeCallBackJsonMap = new HashMap<>();
        init(_advInfoObj, _paramListObj,_itemProvider);
    }
    /**
     * 初始化参数
     * @param _advInfo 广告信息
     * @param _paramList 参数列表
     */
    private void init(JsonObject _advInfo,JsonObject _paramList,ULINativeAdvItemProvider _itemProvider)
    {
        // With no param list the cacher stays empty: paramListObj stays null, and getAdvItem fails
        // every request.
        if(_paramList == null)
        {
            Log.e(TAG,"init : _paramListObj Is Null Return !");
            return;
        }
        // readFrom(toString()) builds independent copies, so later changes to the caller's objects
        // do not reach the cacher.
        advInfoObj = JsonObject.readFrom(_advInfo.toString());
        paramListObj = JsonObject.readFrom(_paramList.toString());
        nativeAdvItemProvider = _itemProvider;
        List<String> nameArr = advInfoObj.names();
        String advIdArray[] = new String[nameArr.size()];
        nameArr.toArray(advIdArray);


        // Iterates over an array of names taken beforehand while removing advIds that have no
        // params from the copied advInfoObj.
        for(int i = 0 ; i < advIdArray.length ; i ++)
        {
            String advid = advIdArray[i];
            if(paramListObj.get(advid) == null)
            {
                Log.e(TAG,String.format("init : Advid %s Has None NativeAdvParams, Ignore This Advid !",advid));
                advInfoObj.remove(advid);
            }
        }

        advCallback = new ULINativeAdvItemCallback() {
            @Override
            public void onGetItemFailed(JsonObject _config, Object _item,String _key, Object _error) {
                // A failure for a key not marked in flight is dropped without notifying any
                // callback.
                Boolean isRequesting = requestingMap.get(_key);
                if(isRequesting != null && isRequesting) {
                    requestingMap.remove(_key);
                    callFailed(_key,_error);
                }
            }

            @Override
            public void onGetItemSuccessed(JsonObject _config, Object _item,String _key) {
                // The response is cached even when no load is marked in flight, so a late answer
                // can still serve a later request.
                getNativeResponseCacheQueue(_key).offer(_item);
                Boolean isRequesting = requestingMap.get(_key);
                // Only a pending load clears the flag and retries; the retry moves the new
                // response into use and delivers it to every queued callback.
                if(isRequesting != null && isRequesting) {
                    requestingMap.remove(_key);
                    tryGetItem(_key, _config);
                }
            }
        };
    }
    /**
     * 回调失败
     * @param _key 关键字
     */
    private void callFailed(String _key,Object _error)
    {
        printDebug("tryGetItem callFailed " + _key);
        Queue<CacheCallback> callbackQueue = getCallbackQueue(_key);
        CacheCallback cb = null;
        // Drains the whole queue: every waiter for the key gets the same error with its own config
        // and a null item.
        while ((cb = callbackQueue.poll()) != null)
        {
            JsonObject obj = nativeCallBackJsonMap.get(cb);
            nativeCallBackJsonMap.remove(cb);
            cb.onGetAdItemFailed(obj,null,_error);
        }
    }
    /**
     * 回调成功
     * @param _key 关键字
     * @param _item 对象
     */
    private void callSuccess(String _key,Object _item)
    {
        printDebug("tryGetItem callSuccess " + _key);
        Queue<CacheCallback> callbackQueue = getCallbackQueue(_key);
        CacheCallback cb = null;
        // Every waiter for the key receives the same response object.
        while ((cb = callbackQueue.poll()) != null)
        {
            JsonObject obj = nativeCallBackJsonMap.get(cb);
            nativeCallBackJsonMap.remove(cb);
            cb.onGetAdItem(obj,_item);
        }
    }

    /**
     * 获取回调队列
     * @param _key 关键字
     */
    private Queue<CacheCallback> getCallbackQueue(String _key)
    {
        Queue<CacheCallback> queue = nativeAdvCallbackQueueMap.get(_key);
        if(queue == null)
        {
            queue = new LinkedList<CacheCallback>();
            nativeAdvCallbackQueueMap.put(_key,queue);
        }
        return queue;
    }
    /**
     * 获取缓存对象队列
     * @param _key 关键字
     */
    private Queue<Object> getNativeResponseCacheQueue(String _key)
    {
        Queue<Object> queue = nativeResponseCacheQueueMap.get(_key);
        if(queue == null)
        {
            queue = new LinkedList<Object>();
            nativeResponseCacheQueueMap.put(_key,queue);
        }
        return queue;
    }
    /**
     * 尝试获取对象
     * 请求 ---> 分发 ---> 缓存
     */
    private void tryGetItem(String _key,JsonObject _config)
    {
        printDebug("tryGetItem " + _key);
        Object cacheUsingItem = nativeResponseUsingMap.get(_key);
        Integer timeout = nativeResponseUsingTimeOutMap.get(_key);
        // The in-use response is reused until its deadline. For example, if it is set at 1000 ms
        // with a 15000 ms timeout, a call at 10000 reuses it and a call at 17000 takes the next
        // cached response. With no deadline entry, it never expires.
        if(cacheUsingItem == null || (timeout != null && timeout < (int)System.currentTimeMillis()))
        {
            cacheUsingItem = getNativeResponseCacheQueue(_key).poll();
            if(cacheUsingItem == null)
            {
                // 如果有正在请求的广告
                Boolean isRequesting = requestingMap.get(_key);
                // The load already in flight will call back into tryGetItem, so this caller simply
                // stays queued.
                if(isRequesting != null && isRequesting)  return;

                requestingMap.put(_key,true);

                ULINativeAdvItem advItem = nativeAdvItemMap.get(_key);
                // A provider item is created once per key and reused for every later load.
                if(advItem == null)
                {
                    if(showActivity == null)
                    {
                        Log.e(TAG,"tryGetItem showActivity Is Null,Ignore This Request! Please Use Function setActivity!");
                        // The key is no longer requesting, so a request after setActivity loads.
                        requestingMap.remove(_key);
                        callFailed(_key,"showActivity is null");
                        return;
                    }
                    advItem = nativeAdvItemProvider.getItem(showActivity,_key,advCallback);
                    nativeAdvItemMap.put(_key,advItem);
                }
                // The result arrives later through advCallback, which receives the config of the
                // call that started the load.
                advItem.load(_config);
                return;
            }
            else
            {
                nativeResponseUsingMap.put(_key,cacheUsingItem);
                nativeResponseUsingTimeOutMap.put(_key,(int) System.currentTimeMillis() + responseCacheTimeout);
            }
        }
        callSuccess(_key,cacheUsingItem);
    }
    /**
     * 获取广告
     * @param _id AdvId
     * @param _config 配置表
     * @param _callback 回调
     */
    public void getAdvItem(String _id, JsonObject _config , CacheCallback _callback)
    {
        // An unknown advId, or a cacher built without params, fails at once without queuing the
        // callback.
        JsonValue valJson = paramListObj == null ? null : paramListObj.get(_id);
        if(valJson == null)
        {
            Log.e(TAG,String.format("getAdvItem : Advid %s Has None NativeAdvParams, Ignore This Advid !",_id));
            _callback.onGetAdItemFailed(_config,null,"param is null");
            return;
        }

        // Each call may pick a different key, so two callers of the same advId can be served from
        // different caches.
        String randomKey = ULTool.getRandomParamBySplit(valJson.asString(), "\\|");
        randomParamAdvIdMap.put(_id,randomKey);

        // The config is recorded before queuing because tryGetItem can deliver synchronously.
        nativeCallBackJsonMap.put(_callback,_config);
        getCallbackQueue(randomKey).offer(_callback);
        tryGetItem(randomKey,_config);
    }
    /**
     * 获取正在使用的原生广告
     * @param _id advId
     */
    public Object pollUsingItem(String _id)
    {
        String randomKey = randomParamAdvIdMap.get(_id);
        Object retObj = null;
        if(randomKey == null)
        {
            ULLog.e(TAG,String.format("getNativeResponseUsingMap : Advid %s Has None randomParam, Ignore This Advid !",_id));
        }else {
            // After removal, the next request for this key takes a response from the queue or a
            // new load, even before the deadline; the result is null when nothing is in use.
            retObj = nativeResponseUsingMap.get(randomKey);
            nativeResponseUsingMap.remove(randomKey);
        }
        return retObj;
    }
    /**
     * 请求广告回调接口
     */
    public interface CacheCallback{
        public void onGetAdItem(JsonObject _config,Object _item);
        public void onGetAdItemFailed(JsonObject _config, Object _item,Object _errInfo);
    }

    /**
     * 设置使用Activity
     * @param _activity
     */
    public void setActivity(Activity _activity)
    {
        showActivity = _activity;
    }

    public static void printDebug(String _txt)
    {
        if (debug) ULLog.i(TAG,_txt);
    }
}
