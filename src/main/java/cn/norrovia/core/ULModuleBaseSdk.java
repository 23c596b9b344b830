/*
 * Base class for SDK modules that take part in payment and exit through the shared
 * ULEventDispatcher. The constructor builds two callbacks and registers listeners for the prepare
 * events. Each prepare event registers, through once, a handler for eventOpenPay or eventExitGame
 * that stops further propagation and passes the data to the subclass. Subclasses report outcomes
 * through payResult and exitGameResult, which either offer the event to the next listener by
 * dispatching it again or send the result to the game over JSON-RPC.
 */
package cn.norrovia.core;

import android.os.Handler;
import android.os.Looper;

import cn.norrovia.core.myinterface.ULISdk;
import cn.norrovia.events.ULEvent;
import cn.norrovia.events.ULEventDispatcher;
import cn.norrovia.utils.ULOkgoUtils;
import cn.norrovia.utils.ULTool;

import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

/**
 * sdk类模块扩展基类
 */
public abstract class ULModuleBaseSdk extends ULModuleBase implements ULISdk {
    //CopId
    public static int PAY_PRIORITY_OPERATOR = 1000;//运营商支付事件优先级
    public static int PAY_PRIORITY_CHANNEL  = 100; //渠道支付事件优先级
    /**
     * For exit, the defaults rank channel (1000) above operator (100), the reverse of the pay
     * defaults; getCopPriority can replace all four values.
     */
    public static int EXIT_PRIORITY_OPERATOR = 100; //运营商退出事件优先级
    public static int EXIT_PRIORITY_CHANNEL = 1000;  //渠道退出事件优先级

    //支付状态
    public enum payState{
        paySuccess,
        payFailed,
        payCancel,
    };
    //退出状态
    public enum exitState{
        exitConfirm,
        exitCancel
    };
    //循环等级
    public enum sortLoopLevel{
        levelOperator,
        levelThird
    };
    //支付回调
    ULEvent.EventCallBack openPayCallback = null;
    //退出回调
    ULEvent.EventCallBack exitGameCallback = null;
    //支付信息列表
    private static JsonObject basePayInfoObj = null;
    //初始化
    public ULModuleBaseSdk()
    {
        super();
        // Both steps run in every subclass constructor through super(), so each module instance
        // adds its own three listeners to the singleton dispatcher.
        initCallBack();
        setListener();
    }
    /**
     * 释放事件管理器与退出游戏
     * */
    private void gameExit(JsonValue _data)
    {
        // Reports the confirmed exit to the game with code 1, cancels pending HTTP requests, asks
        // modules to dispose through eventDisposeModule, then finishes the game activity before
        // the process is killed.
        JsonObject obj = new JsonObject();
        obj.add("code", 1);
        NorroViaManager.JsonRpcCall("/c/exitGame", obj);
        ULOkgoUtils.cancelRequest();
        ULEventDispatcher.getInstance().dispatchEventWith("eventDisposeModule", null);
        NorroViaManager.getGameActivity().finish();
        // The answer above is posted to the main thread, so the process ends in a later post.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                System.exit(0);
            }
        });
    }
    //获取所有支付信息
    public static JsonObject getBasePayInfo()
    {
        // Loaded lazily from the config key; a null lookup is not cached, so later calls retry
        // until the key yields an object.
        if(basePayInfoObj == null){
            basePayInfoObj = ULTool.GetJsonValObject(ULConfig.getConfigJsonObject(), "s_sdk_common_base_pay_info",null);
        }
        return basePayInfoObj;
    }

    //获取某一个支付信息策略
    public static int getBasePayInfoPolicy(String _payType)
    {
        // The policy is 1 both when the pay type has no entry and when its entry has no payPolicy.
        int result = 1;
        JsonObject obj = ULTool.GetJsonValObject(getBasePayInfo(),_payType,null);
        if(obj != null)
        {
           result =  ULTool.GetJsonValInt(obj, "payPolicy",1);
        }
        return result;
    }

    //初始化Cop优先级
    private static void getCopPriority()
    {
        PAY_PRIORITY_OPERATOR = ULCop.getCopInt(ULCop.PAY_PRIORITY_OPERATOR,1000);
        PAY_PRIORITY_CHANNEL = ULCop.getCopInt(ULCop.PAY_PRIORITY_CHANNEL,100);
        EXIT_PRIORITY_CHANNEL = ULCop.getCopInt(ULCop.EXIT_PRIORITY_CHANNEL,1000);
        EXIT_PRIORITY_OPERATOR = ULCop.getCopInt(ULCop.EXIT_PRIORITY_OPERATOR,100);
    }

    public static void init()
    {
        // Until this runs, the four priorities keep their built-in values; each Cop lookup falls
        // back to the same built-in number.
        getCopPriority();
    }

    //支付回调
    public abstract void onPayResult(payState _payState);
    //获取循环等级
    public abstract sortLoopLevel getSortLevel();
    //获取支付信息
    public abstract JsonObject getPayInfoObj();
    //退出回调
    public abstract void onExitGameResult(exitState _state);

    //退出结果
    protected void exitGameResult(exitState _state, JsonValue _data)
    {
        // The subclass hook runs for both states; only a confirm goes further.
        onExitGameResult(_state);
        if (_state == exitState.exitConfirm) {
           // Dispatching eventExitGame again offers the exit to any remaining listener; a false
           // result means none took it, so this module exits the game itself.
           boolean isExit = ULEventDispatcher.getInstance().dispatchEventWith("eventExitGame", _data);
            if(!isExit) gameExit(_data);
        }
    }

    //支付结果
    protected void payResult(payState _state,JsonObject _data,boolean _isSkip)
    {
        // Drops the three-letter "pay" prefix and lowercases the rest, e.g. payCancel gives
        // "cancel" and payFailed gives "failed".
        String statusStr = _state.name().substring(3,_state.name().length()).toLowerCase();

        onPayResult(_state);

        String payId = ULTool.GetJsonVal(_data, "payId", "");
        String userData = ULTool.GetJsonVal(_data, "userData", "");

        if(_state == payState.paySuccess) {
            JsonObject obj = new JsonObject();
            obj.add("code", 1);
            obj.add("msg","支付成功");
            obj.add("payId", payId);
            obj.add("userData", userData);
            NorroViaManager.JsonRpcCall("/c/payResult", obj);
        }

        // When _isSkip is set, a failure or cancel is neither passed on nor reported, and only the
        // hook has run; success above ignores _isSkip.
        if ( (_state == payState.payFailed || _state == payState.payCancel) && !_isSkip )
        {
            int code = -2;
            String msg = "";

            // A cancel maps to code 0 and a failure to -1; -2 with an empty message remains only
            // for any other state name.
            switch (statusStr){
                case "cancel":
                    code = 0;
                    msg = "支付取消";
                    break;
                case "failed":
                    code = -1;
                    msg = "支付失败";
                    break;
                default:
                    break;
            }
            // The same order data is dispatched again as eventOpenPay so that another pay listener
            // may retry the payment; the result goes to the game only when dispatch returns false.
            if(!ULEventDispatcher.getInstance().dispatchEventWith("eventOpenPay",_data)) {
                JsonObject obj = new JsonObject();
                obj.add("code", code);
                obj.add("msg", msg);
                obj.add("payId", payId);
                obj.add("userData", userData);
                NorroViaManager.JsonRpcCall("/c/payResult", obj);
            }
        }

    }



    //初始化回调
    void initCallBack()
    {
        openPayCallback = new ULEvent.EventCallBack() {
            @Override
            public void callEvent(ULEvent _event) {
                // Stopping propagation keeps lower-priority listeners from handling the same
                // request; this module answers later through payResult or exitGameResult.
                _event.stopImmediatePropagation();
                onOpenPay((JsonValue)_event.data);
            }
        };
        exitGameCallback = new ULEvent.EventCallBack() {
            @Override
            public void callEvent(ULEvent _event) {
                _event.stopImmediatePropagation();
                onExitGame((JsonValue)_event.data);
            }
        };
    }

    //添加支付事件监听
    void prepareOpenPay() {
        // Runs on every eventPrepareOpenPay, so the pay handler is registered again for each
        // request.
        ULEventDispatcher.getInstance().once("eventOpenPay",ulPriority.getPayPriority(),openPayCallback);
    }

    //添加退出事件监听
    void prepareExitGame() {
        ULEventDispatcher.getInstance().once("eventExitGame",ulPriority.getExitPriority(),exitGameCallback);
    }

    //设置监听
    void setListener()
    {
        ULEventDispatcher.getInstance().addEventListener("eventPrepareOpenPay", ulPriority.getPayPriority(), new ULEvent.EventCallBack() {
            @Override
            public void callEvent(ULEvent _event) {
                prepareOpenPay();
            }
        });

        ULEventDispatcher.getInstance().addEventListener("eventPrepareExitGame", ulPriority.getExitPriority(), new ULEvent.EventCallBack() {
            @Override
            public void callEvent(ULEvent _event) {
                prepareExitGame();
            }
        });

        // Stops propagation and exits directly, skipping eventExitGame and the subclass exit hook.
        ULEventDispatcher.getInstance().addEventListener("eventExitGameWithoutThird",-1, new ULEvent.EventCallBack() {
            @Override
            public void callEvent(ULEvent _event) {
                _event.stopImmediatePropagation();
                gameExit((JsonValue) _event.data);
            }
        });

    }
}
