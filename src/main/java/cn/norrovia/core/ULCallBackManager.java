/*
 * Tracks ad callback events by request serial number and turns them into result messages, sent
 * through NorroViaManager.JsonRpcCall on "/c/openAdvResult" and "/c/clickAdvResult". callBackInit
 * registers a request and opens it for events. callBackEntry drops events for closed requests,
 * appends each accepted event to that request's history and hands it to manageCallBack.
 * manageCallBack picks the outcome from the ad type, the event type and that history. Video
 * requests close after a click, close, timeout or failure; other ad types send each outcome at
 * most once and are never closed.
 */
package cn.norrovia.core;

import cn.norrovia.utils.ULTool;

import com.eclipsesource.json.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * 回调管理器
 */
public class ULCallBackManager {

    private static ULCallBackManager instance;
    private static final String TAG = "ULCallBackManager";
    /**
     * Events received so far for each serial number, in arrival order; used to detect repeats and
     * to check whether a show came before a close.
     */
    private HashMap<Integer, ArrayList<CallBack>> advCallBackMap;
    /**
     * true means the request accepts no more events; false or an absent entry means it still does.
     */
    private HashMap<Integer, Boolean> advRefuseCallBackMap;
    /**
     * Request data stored by callBackInit, keyed by the same serial number.
     */
    private HashMap<Integer, JsonObject> advRequestSerialNumDataMap;

    public static ULCallBackManager getInstance() {
        if (instance == null)
            instance = new ULCallBackManager();
        return instance;
    }

    public ULCallBackManager() {
        if (advRefuseCallBackMap == null)
            advRefuseCallBackMap = new HashMap<Integer, Boolean>();
        if (advCallBackMap == null)
            advCallBackMap = new HashMap<Integer, ArrayList<CallBack>>();
        if (advRequestSerialNumDataMap == null)
            advRequestSerialNumDataMap = new HashMap<Integer, JsonObject>();
    }

    /**
     * 记录一次广告请求的数据并允许其后续回调
     */
    public void callBackInit(JsonObject data) {
        // A missing serial number maps to -1, so every such request shares one set of map entries.
        int reqSerialNum = ULTool.GetJsonValInt(data, "requestSerialNum", -1);
        advRequestSerialNumDataMap.put(reqSerialNum, data);
        // Reopens callbacks for this serial number, even if an earlier request with the same
        // number had closed them, and drops that request's events.
        advRefuseCallBackMap.put(reqSerialNum, false);
        advCallBackMap.remove(reqSerialNum);
    }

    /**
     * 广告点击回调
     */
    public void clickCallBack(int code , String msg,  JsonObject data){
        String advId = ULTool.GetJsonVal(data, "advId", "");
        String userData = ULTool.GetJsonVal(data, "userData", "");

        // Unlike the message built by callBackExit, the click message carries no serial number; an
        // absent advId or userData becomes an empty string.
        JsonObject json = new JsonObject();
        json.add("code", code);
        json.add("msg", msg);
        json.add("advId", advId);
        json.add("userData", userData);
        ULLog.d(TAG, "openAdv:----end:" + json.toString());
        NorroViaManager.JsonRpcCall("/c/clickAdvResult", json);
    }
    /**
     * 广告结果回调
     */
    public void callBackExit(int code , String msg, JsonObject data) {

        String advId = ULTool.GetJsonVal(data, "advId", "");
        String userData = ULTool.GetJsonVal(data, "userData", "");
        // -1 when absent, and sent as is.
        int requestSerialNum = ULTool.GetJsonValInt(data,
                "requestSerialNum",-1);

        JsonObject json = new JsonObject();
        json.add("code", code);
        json.add("msg", msg);
        json.add("advId", advId);
        json.add("userData", userData);
        json.add("requestSerialNum", requestSerialNum);
        ULLog.d(TAG, "openAdv:----end:" + json.toString());
        NorroViaManager.JsonRpcCall("/c/openAdvResult", json);
    }

    /**
     * 回调入口
     */
    public void callBackEntry(String advId , String type , CallBackType callBackType , JsonObject data){
        ULLog.i(TAG, "advType:" + type + "; type:" + callBackType.name());

        // callBackType must not be null even here, since its name is read in the log line above.
        if(data == null){
            ULLog.e(TAG, "无效回调直接返回!");
            return;
        }

        int requestSerialNum = ULTool.GetJsonValInt(data, "requestSerialNum", -1);

        /* 处理callBack拒绝 */
        Boolean isCallBack = advRefuseCallBackMap.get(requestSerialNum);
        if(isCallBack != null && isCallBack){
            ULLog.e(TAG, "不再接受后续回调!");
            return;
        }
        // An event for a serial number never passed to callBackInit is still accepted, and the
        // request is opened here.
        if(isCallBack == null)
            advRefuseCallBackMap.put(requestSerialNum, false);
        /* 处理callBack拒绝 */

        //放入队列
        ArrayList<CallBack> callBackList = advCallBackMap.get(requestSerialNum);

        if(callBackList == null){//主队列不存在
            callBackList = new ArrayList<CallBack>();
            callBackList.add(new CallBack(callBackType, data));
            advCallBackMap.put(requestSerialNum, callBackList);
        }else{
            callBackList.add(new CallBack(callBackType, data));
        }

        //交给回调管理器管理
        manageCallBack(callBackType, data);
    }

    private void manageCallBack(final CallBackType type , final JsonObject data){

        String advId = ULTool.GetJsonVal(data, "advId", "");
        // The ad type string picks the branch: "video" has its own rules, and every other value,
        // including "splash", falls to default.
        String advType = ULModuleBaseAdv.getBaseAdvInfoTypeById(advId);
        final int requestSerialNum = ULTool.GetJsonValInt(data, "requestSerialNum", -1);
        final ArrayList<CallBack> callBackList = advCallBackMap.get(requestSerialNum);
        switch (advType){
            case "video":
                //如果show先返回，请求就需要得到响应
                if(type == CallBackType.show){
                    //show 重复调用
                    if(isRepeatCallBack(callBackList, CallBackType.show))
                        break;
                    // stopTimeOutTask receives the JSON text of this object, so its field names
                    // and their order make up the string that is passed.
                    JsonObject newData = new JsonObject();
                    newData.add("advId", advId);
                    newData.add("requestSerialNum", requestSerialNum);
                    JsonObject rpc = new JsonObject();
                    rpc.add("cmd", "/c/openAdvResult");
                    rpc.add("data", newData);
                    ULTimeOut.stopTimeOutTask(rpc.toString());
                }
                // A click on a video reports both a click and a successful show, then closes the
                // request, so a later close event is dropped.
                if(type == CallBackType.clicked){
                    //clicked success
                    clickCallBack(1, "show adv clicked",  data);
                    callBackExit(1, "show adv success",  data);
                    //不再接受后续回调
                    advRefuseCallBackMap.put(requestSerialNum, true);
                }else if(type == CallBackType.close){
                    // A close counts as success only if a show was recorded earlier for this
                    // request. Example: events ready then close give a failure result, while show
                    // then close give success.
                    ArrayList<CallBackType> showList = new ArrayList<>();
                    for(CallBack it : callBackList){
                        showList.add(it.getType());
                    }
                    if(showList.contains(CallBackType.show)){
                        //show success
                        callBackExit(1, "show adv success",  data);
                        //不再接受后续回调
                        advRefuseCallBackMap.put(requestSerialNum, true);
                    }else {
                        //failed
                        callBackExit(0, "show adv failed",  data);
                        //不再接受后续回调
                        advRefuseCallBackMap.put(requestSerialNum, true);
                    }
                } else if(type == CallBackType.timeout || type == CallBackType.failed){
                    //failed
                    callBackExit(0, "show adv failed",  data);
                    //不再接受后续回调
                    advRefuseCallBackMap.put(requestSerialNum, true);
                }else{
                    // Other types, such as success, ready or cancel, send nothing and leave the
                    // request open.
                    if(callBackList != null && callBackList.size() == 0){//一个回调都没有
                        //不做回调处理
                    }
                }

                return;
            // This branch never marks the request as refused, so events keep arriving; for a
            // non-splash ad, show followed by failed sends a success result and then a failure
            // result.
            default:
                if(type == CallBackType.show){
                    //show 重复调用
                    if(isRepeatCallBack(callBackList, CallBackType.show)){
                        // Leaving the switch here means a repeated show sends nothing more.
                        break;
                    }

                    // Splash ads send nothing in this branch, because each of the three outcome
                    // calls checks for "splash".
                    if(!"splash".equals(advType))
                        // 开屏广告除外
                        callBackExit(1, "show adv success",  data);
                }

                if(type == CallBackType.clicked){
                    //clicked 重复调用
                    if(!isRepeatCallBack(callBackList, CallBackType.clicked) && !"splash".equals(advType))
                        //开屏广告除外
                        clickCallBack(1, "show adv clicked",  data);
                } else if(type == CallBackType.timeout || type == CallBackType.failed){
                    //failed 重复调用
                    if(!isRepeatCallBack(callBackList, CallBackType.timeout, CallBackType.failed) && !"splash".equals(advType))
                        //开屏广告除外
                        callBackExit(0, "show adv failed",  data);
                }else{
                    if(callBackList != null && callBackList.size() == 0){//一个回调都没有
                        //不做回调处理
                    }
                }
        }
    }

    /**
     * The current event is already in the list, so a count above 1 of the given types means it is
     * a repeat. The list must not be null.
     */
    private boolean isRepeatCallBack(ArrayList<CallBack> callBackList , CallBackType... types){
        ArrayList<CallBackType> showList = new ArrayList<CallBackType>();
        for(CallBack it : callBackList){
            if(Arrays.asList(types).contains(it.getType()))
                showList.add(it.getType());
        }
        return showList.size() > 1;

    }

    /**
     * Event kinds reported for an ad. Only show, clicked, close, timeout and failed lead to any
     * action, and close does so only for video.
     */
    public static enum CallBackType{
        success,
        failed,
        cancel,
        clicked,
        close,
        timeout,
        ready,
        show
    }

    /**
     * One recorded event: its type and the data it arrived with.
     */
    private class CallBack{
        public CallBack(CallBackType type, JsonObject data) {
            this.type = type;
            this.data = data;
        }

        private CallBackType type;
        private JsonObject data;

        public JsonObject getData() {
            return data;
        }

        public CallBackType getType() {
            return type;
        }

        public void setData(JsonObject data) {
            this.data = data;
        }

        public void setType(CallBackType type) {
            this.type = type;
        }
    }
}
