/*
 * Runs a timeout for each ad request. When an "/c/openAdv" command passes through
 * startTimeOutTask, a one-shot timer named after the request's requestSerialNum is scheduled in
 * the shared ScheduledManager. An "/c/openAdvResult" command with the same serial, passed to
 * stopTimeOutTask, cancels that timer. If the timer fires first, it reports a timeout callback and
 * a failed accounting event, then removes itself. Both entry points do nothing when the
 * CLOSE_TIMEOUT_SYSTEM cop is on, and both skip the splash ad id.
 */
package cn.norrovia.core;

import cn.norrovia.events.ULEventDispatcher;
import cn.norrovia.utils.ULTool;
import cn.norrovia.utils.timer.schedule.Job;
import cn.norrovia.utils.timer.schedule.ScheduledManager;
import cn.norrovia.utils.timer.trigger.SimpleTrigger;
import cn.norrovia.utils.timer.trigger.Trigger;

import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

import java.util.Date;

/**
 * 响应超时设置
 */

public class ULTimeOut {
    private static final String TAG = "ULTimeOut";
    /**
     * Milliseconds, added to the current time, used when the ADV_REQUEST_TIMEOUT cop is not set,
     * e.g. 30 seconds.
     */
    private static final int ADV_DEFAULT_TIMEOUT_TIME = 30000;

    /*******************************************************************************
     * 广告响应超时
     *******************************************************************************/
    private static void createAdvTask(JsonObject advData){
        String advId = advData.get("advId").asString();
        /**如果是ul闪屏,不设置定时器**/
        if(ULSplashActivity.SPLASH_ADV_ID.equals(advId)){
            // The splash ad gets no timer, and stopAdvTask returns early for the same id, so the
            // two stay symmetric.
            return;
        }

        // Group, tag and type are read now and captured as finals, because the job runs much later
        // on the timer.
        final String advGroupId = ULModuleBaseAdv.getBaseAdvInfoGroupIdById(advId);
        final String advEventDesc = ULTool.GetJsonVal(advData,"tag","");
        final String advType = ULModuleBaseAdv.getBaseAdvInfoTypeById(advId);
        /**获取超时时间**/
        int timeout = ULCop.getCopInt(ULCop.ADV_REQUEST_TIMEOUT, ADV_DEFAULT_TIMEOUT_TIME);
        /**以requestSerialNum作为定时任务名**/
        String requestSerialNum = String.valueOf(ULTool.GetJsonValInt(advData, "requestSerialNum", -1));

        // The cancel below drops any timer with the same name, so an open repeated with one serial
        // restarts the countdown instead of stacking two timers.
        ULLog.i(TAG,"创建广告超时任务:" + requestSerialNum);

        /**清除之前创建的定时任务**/
        ScheduledManager.getInstance().cancel(requestSerialNum);

        /**创建超时定时器**/
        SimpleTrigger advTimeOutTask = new SimpleTrigger(requestSerialNum,new Date(System.currentTimeMillis() + timeout), new Job(){
            @Override
            public void execute(Trigger trigger) {

                // Fires at open time plus timeout, e.g. opened at T with the default gives T+30000
                // ms, unless an openAdvResult cancelled it. It first sends the timeout callback,
                // then the failed accounting event with code "3", and then cancels its own trigger
                // so getTrigger no longer finds it.
                ULCallBackManager.getInstance().callBackEntry("", advType, ULCallBackManager.CallBackType.timeout, advData);

                /***插入信息**/
                ULEventDispatcher.getInstance().
                        dispatchEventWith("eventULAccountTask",
                                ULTool.getStrArray(String.valueOf(3), "", advType, "failed",
                                        "广告播放超时", advGroupId, advId, advEventDesc, ""));


                /**移除定时任务**/
                ScheduledManager.getInstance().cancel(trigger.getName());
            }
        });

        /**加入定时器中**/
        ScheduledManager.getInstance().schedule(advTimeOutTask);
    }

    /**
     * @param callbackJsonStr : json数据
     */
    public static void startTimeOutTask(String callbackJsonStr) {

        /**cop关闭超时系统**/
        if(ULCop.getCopBoolean(ULCop.CLOSE_TIMEOUT_SYSTEM,false)){
            // With the cop switched on, no ad timer is ever created.
            ULLog.e(TAG, "startTimeOutTask: cop关闭超时处理!");
            return;
        }

        // The JSON must carry "cmd" and "data"; commands other than "/c/openAdv" are read and
        // ignored.
        JsonObject paramsJson = JsonObject.readFrom(callbackJsonStr);
        String cmd = paramsJson.get("cmd").asString();
        JsonValue data = paramsJson.get("data");

        /**打开广告**/
        if ("/c/openAdv".equals(cmd)) {
            createAdvTask(data.asObject());
        }

    }

    /*******************************************************************************
     * 停止任务
     *******************************************************************************/
    private static void stopAdvTask(JsonObject advData) {
        // GetJsonVal falls back to an empty string, so a missing advId is not treated as the
        // splash and still reaches the cancel path.
        String advId = ULTool.GetJsonVal(advData, "advId", "");
        /**如果是ul闪屏,不设置定时器**/
        if(ULSplashActivity.SPLASH_ADV_ID.equals(advId)){
            return;
        }
        // Uses the same -1 fallback as createAdvTask, so the name built here matches the timer
        // built there.
        String requestSerialNum = String.valueOf(ULTool.GetJsonValInt(advData, "requestSerialNum", -1));

        // A timer that already fired has removed itself, so a late result finds nothing here and
        // skips both the log and the cancel.
        if(ScheduledManager.getInstance().getTrigger(requestSerialNum) != null){
            ULLog.i(TAG, "结束广告超时任务:" + requestSerialNum);
            ScheduledManager.getInstance().cancel(requestSerialNum);
        }
    }

    /**
     * 停止定时器
     *
     * @param callBackJsonStr : json数据
     */
    public static void stopTimeOutTask(String callBackJsonStr) {

        /**cop关闭超时系统**/
        if(ULCop.getCopBoolean(ULCop.CLOSE_TIMEOUT_SYSTEM,false)){
            ULLog.e(TAG, "stopTimeOutTask: cop关闭超时处理!");
            return;
        }

        JsonObject _value = JsonObject.readFrom(callBackJsonStr);
        String cmd = _value.get("cmd").asString();
        JsonValue data = _value.get("data");

        /**关闭广告**/
        if ("/c/openAdvResult".equals(cmd)) {
            // Only "/c/openAdvResult" stops a timer; any other command leaves running timers
            // alone.
            stopAdvTask(data.asObject());
        }
    }
}
