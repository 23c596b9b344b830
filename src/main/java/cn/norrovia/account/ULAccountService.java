package cn.norrovia.account;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.support.annotation.Nullable;

import cn.norrovia.core.ULConfig;
import cn.norrovia.core.ULCop;
import cn.norrovia.core.ULLog;
import cn.norrovia.core.NorroViaManager;
import cn.norrovia.core.myinterface.ULIOkgo;
import cn.norrovia.events.ULEvent;
import cn.norrovia.events.ULEventDispatcher;
import cn.norrovia.module.sdk.ULAccountTask;
import cn.norrovia.utils.ULGetDeviceId;
import cn.norrovia.utils.ULGetSign;
import cn.norrovia.utils.ULOkgoUtils;
import cn.norrovia.utils.ULTool;

import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;
import okhttp3.Response;

public class ULAccountService extends Service {
    private static boolean isOpenLog = false;
    private static final int TIMER_DELAY_TIME = 0;
    private static final String TAG = "ULAccountService";
    private ULAccountDBManager ulAccountDBManager = null;
    private ArrayList<ULAccountBean> upDataBeanList = null;
    private int timerLoopTime = 20000;
    public static final int ACCOUNT_DATA_THRESHOLD = 100;
    private Timer mTimer = null;
    private TimerTask mTimerTask = null;
    private JsonArray postJsonArray = null;
    private String accountAddr = "http://192.168.1.246:6011/batchuploaddata";
    public static Handler readHandler;
    public static Handler writeHandler;
    public HandlerThread readHandlerThread;
    public HandlerThread writeHandlerThread;
    public static boolean isAccountInit = false;
    public static long onResumeTime;
    public static long onPauseTime;
    public static String gameStartTime;

    private static void log(String msg) {
        if (isOpenLog)
            ULLog.i(TAG, msg);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        log("onCreate");
        addListener();
        // The handlers are created here and are null before this call, so it has to run before
        // writeHandler is used.
        createTaskThread();
        isAccountInit = true;
        Message msg = Message.obtain();
        // Message 2 creates the DB manager on the write thread. It is queued before any record, so
        // the looper's FIFO order means it runs before cases 0 and 1 read the manager.
        msg.what = 2;
        writeHandler.sendMessage(msg);
        String tempAccountAddr = ULTool.GetJsonVal(ULConfig.getConfigJsonObject(), "s_sdk_common_account_addr", "0");
        if (!"0".equals(tempAccountAddr)) {
            // The built-in address is used only when the config key is absent or "0".
            accountAddr = tempAccountAddr;
        }
        postJsonArray = new JsonArray();
        //首次打开要上报的数据gameStart
        String[] array = new String[]{"1", "gameStart"};
        ULAccountTask.postData(array);
//        读取存储上次游戏在线时长的SharePreference
        SharedPreferences onLineTimeSp = NorroViaManager.getGameActivity().getSharedPreferences("saveOnLineTime", MODE_PRIVATE);
        // A start time is stored only when the last run ended with no pause recorded after its
        // resume (see appDestroy). That leftover duration is reported now, then cleared so it is
        // sent once.
        if (onLineTimeSp != null) {
            String sGameStartTime = onLineTimeSp.getString("gameStartTime", "");
            String onLineTime = onLineTimeSp.getString("onLineTime", "");

            if (!"".equals(sGameStartTime)) {
                String[] array2 = new String[]{"6", sGameStartTime, onLineTime};
                ULAccountTask.postData(array2);

                ULEventDispatcher.getInstance().dispatchEventWith("eventJinkeAliyunTask", new String[]{"gameOnlineTime", sGameStartTime, onLineTime});

                SharedPreferences.Editor editor = onLineTimeSp.edit();
                //清除sp内的所有元素
                editor.clear();
                editor.apply();
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        log("onStartCommand");
        // The service is not recreated by the system after being killed.
        return START_NOT_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        log("onBind");
        // The service is started, not bound.
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        log("onDestroy");
    }

    /**
     * 监听应用的退出
     */
    private void addListener() {
        ULEventDispatcher.getInstance().addEventListener("eventULAccountServiceDestroy", -1, new ULEvent.EventCallBack() {
            @Override
            public void callEvent(ULEvent evt) {
                appDestroy();
            }
        });
    }

    /**
     * 记录应用回复时间
     */
    public static void appOnline() {
        log("appOnline");
        onResumeTime = System.currentTimeMillis();
    }

    /**
     * 记录应用的退出时间
     */
    public static void appOffline() {
        log("appOffline");
        onPauseTime = System.currentTimeMillis();
        long onlineTime = onPauseTime - onResumeTime;
        SimpleDateFormat idFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        // This goes through ULLog.e directly, so it prints even when isOpenLog is false.
        ULLog.e(TAG, "onResumeTime: " + idFormat.format(new Date(onResumeTime)) + " \n" + "onPauseTime: " + idFormat.format(new Date(onPauseTime)) + "\n" + "onlineTime: " + onlineTime);
        // 只上报大于0且小于一天的时长
        if (onlineTime < 24 * 3600 * 1000 && onlineTime > 0) {
            String[] array = new String[]{"6", gameStartTime, onlineTime / 1000 + ""};
            ULAccountTask.postData(array);

            ULEventDispatcher.getInstance().dispatchEventWith("eventJinkeAliyunTask", new String[]{"gameOnlineTime", gameStartTime, onlineTime / 1000 + ""});
        }
    }

    /**
     * 应用退出时，将本次应用挂机的时间保存到SharePreference中
     *
     * @param onLineTime 本次应用的挂机时长
     */
    private void saveOnLineTimeBySP(String onLineTime) {
        SharedPreferences sp = NorroViaManager.getGameActivity().getSharedPreferences("saveOnLineTime", MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString("gameStartTime", gameStartTime);
        editor.putString("onLineTime", onLineTime);
        editor.apply();
    }

    public void appDestroy() {
        log("appDestroy");
        // A pause later than the resume means appOffline has already reported this session.
        if (onPauseTime - onResumeTime > 0) {
            long onlineTime = (onPauseTime - onResumeTime) / 1000;
            // appOffline reported this time when the game paused, so none is kept for the next start.
            log("应用正常退出在线时长:" + onlineTime + "s");
        } else {
            //        若取到的pauseTime<=resumeTime，说明游戏结束时，游戏还没将游戏中断，应该以当前应用的挂机时长来计算
            long thisTime = System.currentTimeMillis();
            long onlineTime = (thisTime - onResumeTime) / 1000;
            log("应用正常退出在线时长:" + onlineTime + "s");
            // The bound here is in seconds, unlike the millisecond bound in appOffline. A positive
            // duration under one day is kept so the next onCreate can report it.
            if (onlineTime < 24 * 3600 && onlineTime > 0) {
                saveOnLineTimeBySP(String.valueOf(onlineTime));
            }
        }
        recycleRes();
    }


    /**
     * 创建读写两个线程，读取是由内部定时器每隔一段时间read一次，当数据量达到100会立即上传
     **/
    public void createTaskThread() {
        readHandlerThread = new HandlerThread("read-handler-thread");
        readHandlerThread.start();
        readHandler = new Handler(readHandlerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                log("消息： " + msg.what + "  线程： " + Thread.currentThread().getName());
                switch (msg.what) {
                    case 0:
                        try {
                            if (ulAccountDBManager == null) {
                                ulAccountDBManager = ULAccountDBManager.getInstance(NorroViaManager.getGameActivity());
                            }

                            upDataBeanList = ulAccountDBManager.getCountUpData();
                            if (upDataBeanList != null && upDataBeanList.size() > 0) {
                                if (postJsonArray != null) {
                                    postJsonArray = new JsonArray();
                                }
                                for (ULAccountBean ulAccountBean : upDataBeanList) {
                                    postJsonArray.add(JsonObject.readFrom(ulAccountBean.getUpData()));
                                }

                                //按最后一条数据的id删除
                                ulAccountDBManager.deleteData(upDataBeanList.get(upDataBeanList.size() - 1).getId());
                                requestPost(postJsonArray.toString());
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        break;
                }
            }
        };

        writeHandlerThread = new HandlerThread("write-handler-thread");
        writeHandlerThread.start();
        writeHandler = new Handler(writeHandlerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                log("消息： " + msg.what + "  线程： " + Thread.currentThread().getName());
                Bundle data = msg.getData();
                switch (msg.what) {
                    case 0:
                        try {
                            String upDataStr = data.getString("upDataStr");
                            // A batch that failed to upload is split back into one row per
                            // element, so the next read sends it again.
                            JsonArray upDataArray = JsonArray.readFrom(upDataStr);
                            for (JsonValue jsonVal : upDataArray) {
                                ulAccountDBManager.addData(jsonVal.toString());
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case 1:
                        try {
                            String[] postDataArray = data.getStringArray("postDataArray");
                            // An empty or missing array writes nothing and does not start the
                            // timer.
                            if (null == postDataArray || postDataArray.length < 1) {
                                return;
                            }

                            JsonObject upDataJson = assembleJsonData(postDataArray);

                            if (ulAccountDBManager == null) {
                                ulAccountDBManager = ULAccountDBManager.getInstance(NorroViaManager.getGameActivity());
                            }

                            long dataCounts = ulAccountDBManager.addData(upDataJson.toString());
//                            数据写入后启动定时上报
                            log("数据库总条数:" + dataCounts);
                            // This is called on every write, but startTimerTask schedules only
                            // once while mTimer is non-null.
                            startTimerTask();
                            // Once the table holds 100 or more rows, a read is triggered at once
                            // instead of waiting for the next tick.
                            if (dataCounts >= ACCOUNT_DATA_THRESHOLD) {
                                Message msgRead = Message.obtain();
                                msgRead.what = 0;
                                readHandler.sendMessage(msgRead);
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case 2:
                        ulAccountDBManager = ULAccountDBManager.getInstance(NorroViaManager.getGameActivity());
                        break;
                }
            }
        };
    }

    /**
     * 组装要上报的数据
     */
    private JsonObject assembleJsonData(String[] postDataArray) {
        JsonObject upDataJson = new JsonObject();
        String gameId = ULTool.GetJsonVal(ULConfig.getConfigJsonObject(), "cop_game_id", "-1");
        String s_sdk_common_account_id = ULTool.GetJsonVal(ULConfig.getConfigJsonObject(), "s_sdk_common_account_id", "0");
        String copChannelId = ULTool.GetJsonVal(ULConfig.getConfigJsonObject(), "cop_channel_id", "-1");
        JsonArray jsonArray = new JsonArray();
        // Example: with the account id left at its default "0", a type 6 record gets typeid "0-6".
        upDataJson.set("typeid", s_sdk_common_account_id + "-" + postDataArray[0]);
        Date curDate = new Date(System.currentTimeMillis());
        SimpleDateFormat idFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        jsonArray.add(idFormat.format(curDate));
        jsonArray.add(ULGetDeviceId.getUserId(NorroViaManager.getGameActivity()) + "_" + copChannelId);
        // This uses the first MD5 signature, or an empty string when there is none.
        jsonArray.add(ULGetSign.getSignInfo(NorroViaManager.getGameActivity(), "MD5").size() > 0 ? ULGetSign.getSignInfo(NorroViaManager.getGameActivity(), "MD5").get(0) : "");

        boolean isContains = Arrays.asList(postDataArray).contains("gameStart");
//        初次进入游戏
        if (isContains) {
            // Only the gameStart record sets gameStartTime, and every later type 6 online-time
            // report carries it. The first postData in onCreate therefore has to stay the
            // gameStart one.
            gameStartTime = idFormat.format(curDate);
            ULEventDispatcher.getInstance().dispatchEventWith("eventJinkeAliyunTask", new String[]{"gameStart", gameStartTime});
            jsonArray.add(ULTool.getIMSI(NorroViaManager.getGameActivity()));
            jsonArray.add(ULTool.getSimSerialNumber(NorroViaManager.getGameActivity()));
            jsonArray.add(ULTool.getAppName(NorroViaManager.getGameActivity()));
            jsonArray.add(gameId);
            jsonArray.add(ULTool.getProvidersName(NorroViaManager.getGameActivity()));
            jsonArray.add(copChannelId);
            jsonArray.add(ULTool.GetJsonVal(ULConfig.getConfigJsonObject(), "cop_version", ""));
            jsonArray.add(Build.VERSION.RELEASE);
        }
        if (postDataArray.length > 1) {
            // Integer.valueOf throws on a non-numeric first element. The write handler's catch
            // then drops that record.
            if (Integer.valueOf(postDataArray[0]) == 4) {
                // Types 4 and 3 hold back their trailing elements here so that they land after the
                // version fields. For the gameStart array {"1","gameStart"}, the last loop adds
                // the string "gameStart" itself.
                for (int i = 1; i < postDataArray.length - 2; i++) {
                    jsonArray.add(postDataArray[i]);
                }
            } else if (Integer.valueOf(postDataArray[0]) == 3) {
                for (int i = 1; i < postDataArray.length - 4; i++) {
                    jsonArray.add(postDataArray[i]);
                }
            } else {
                for (int i = 1; i < postDataArray.length; i++) {
                    jsonArray.add(postDataArray[i]);
                }
            }
        }
        if (isContains) {
            jsonArray.add(ULTool.getIMEI(NorroViaManager.getGameActivity()));
            jsonArray.add(ULConfig.getSdkVersion());
            jsonArray.add(Build.MODEL);
        } else {
            jsonArray.add(ULTool.GetJsonVal(ULConfig.getConfigJsonObject(), "cop_version", ""));
            jsonArray.add(ULConfig.getSdkVersion());
            if (Integer.valueOf(postDataArray[0]) == 5) {
                jsonArray.add(ULTool.GetJsonVal(ULConfig.getConfigJsonObject(), "channel_name", ""));
            }
            if (Integer.valueOf(postDataArray[0]) == 4) {
                int productLength = postDataArray.length - 2;
                for (int i = productLength; i < postDataArray.length; i++) {
                    jsonArray.add(postDataArray[i]);
                }
            }
            if (Integer.valueOf(postDataArray[0]) == 3) {
                int productLength = postDataArray.length - 4;
                for (int i = productLength; i < postDataArray.length; i++) {
                    jsonArray.add(postDataArray[i]);
                }
            }
        }
        upDataJson.set("updata", jsonArray);
        log("postData:" + upDataJson.toString());
        return upDataJson;
    }

    /**
     * 将网络通信封装到此方法中，网络异常时，将其添加为一条数据进入到本地数据库
     **/
    private void requestPost(final String upDataStr) {
        log("requestPost--:" + upDataStr);
        // With no network, the batch goes back into the database without any request being made.
        if (!ULTool.isNetworkAvailable(NorroViaManager.getGameActivity())) {
            log("requestPost--当前网络不可用，无法上报数据");
            Message msg = Message.obtain();
            Bundle data = new Bundle();
            data.putString("upDataStr", upDataStr);
            msg.setData(data);
            msg.what = 0;
            // writeHandler is nulled in recycleRes, so a batch that fails after exit is not
            // stored.
            if (null != writeHandler) {
                writeHandler.sendMessage(msg);
            }
            return;
        }
        ULOkgoUtils.doPost(accountAddr, NorroViaManager.getGameActivity(), "updata", upDataStr, ULOkgoUtils.getStringCallback(new ULIOkgo() {
            @Override
            public void onSuccess(Object body, Call call, Response response) {
                log("requestPost--请求成功");
                if (body == null) {
                    Message msg = Message.obtain();
                    Bundle data = new Bundle();
                    data.putString("upDataStr", upDataStr);
                    msg.setData(data);
                    msg.what = 0;
                    if (null != writeHandler) {
                        writeHandler.sendMessage(msg);
                    }
                    return;
                }
                String strBody = (String) body;
                // The batch counts as delivered only when the body is exactly "Successful". Any
                // other reply stores it again.
                if (!"Successful".equals(strBody)) {
                    Message msg = Message.obtain();
                    Bundle data = new Bundle();
                    data.putString("upDataStr", upDataStr);
                    msg.setData(data);
                    msg.what = 0;
                    if (null != writeHandler) {
                        writeHandler.sendMessage(msg);
                    }
                    return;
                }
            }

            @Override
            public void onError(Call call, Response response, Exception e) {
                log("requestPost--数据统计请求异常:" + e);
                Message msg = Message.obtain();
                Bundle data = new Bundle();
                data.putString("upDataStr", upDataStr);
                msg.setData(data);
                msg.what = 0;
                if (null != writeHandler) {
                    writeHandler.sendMessage(msg);
                }
            }
        }));
    }


    private void startTimerTask() {
        log("startTimerTask");
        if (mTimer == null) {
            mTimer = new Timer();
            if (mTimerTask == null) {
                mTimerTask = new TimerTask() {
                    @Override
                    public void run() {
                        Message msg = Message.obtain();
                        msg.what = 0;
                        readHandler.sendMessage(msg);
                    }
                };
            }
            timerLoopTime = ULCop.getCopInt(ULCop.ACCOUNT_LOOP_TIMEOUT, 20000);
            // A non-positive configured interval falls back to 20000 ms.
            if (timerLoopTime <= 0) {
                timerLoopTime = 20000;
            }
            // Zero delay means the first read runs as soon as the first record is written, and
            // then every timerLoopTime ms.
            mTimer.schedule(mTimerTask, TIMER_DELAY_TIME, timerLoopTime);
        }
    }

    private void recycleRes() {
        // Released already by an earlier exit event.
        if (readHandlerThread == null) return;
        postJsonArray = null;

        // The timer starts with the first record written.
        if (mTimer != null) {
            mTimerTask.cancel();
            mTimer.cancel();
        }
        mTimerTask = null;
        mTimer = null;

        // Looper.quit drops messages not yet handled, so records still queued at exit are not
        // written.
        readHandlerThread.getLooper().quit();
        readHandlerThread.quit();
        readHandler = null;
        readHandlerThread = null;

        writeHandlerThread.getLooper().quit();
        writeHandlerThread.quit();
        writeHandler = null;
        writeHandlerThread = null;

        ULAccountDBManager.onClearDB();
        ulAccountDBManager = null;
    }
}
