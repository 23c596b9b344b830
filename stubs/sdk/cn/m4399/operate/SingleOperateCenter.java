// Stand-in for the 4399 operate center SDK, a billing service (not served by any registry).
// A recharge is answered on the main thread as unpaid. Only a test's own call to
// deliverNextRechargeForTest makes the next recharge deliver paid goods.
package cn.m4399.operate;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import cn.m4399.recharge.RechargeOrder;

public class SingleOperateCenter {
    private static SingleOperateCenter instance;
    private SingleRechargeListener listener;
    private boolean deliverNextRecharge;

    public interface SingleRechargeListener {
        void onRechargeFinished(boolean state, String result);

        boolean notifyDeliverGoods(boolean paySuccessOnServer, RechargeOrder order);
    }

    public static synchronized SingleOperateCenter getInstance() {
        if (instance == null) {
            instance = new SingleOperateCenter();
        }
        return instance;
    }

    public void init(Activity activity, SingleRechargeListener listener) {
        this.listener = listener;
    }

    public void deliverNextRechargeForTest() {
        deliverNextRecharge = true;
    }

    public void recharge(Activity activity, final String money, final String productName) {
        final boolean paid = deliverNextRecharge;
        deliverNextRecharge = false;
        final SingleRechargeListener current = listener;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (paid) {
                    current.notifyDeliverGoods(true, new RechargeOrder(money, productName));
                } else {
                    current.onRechargeFinished(false, "unpaid");
                }
            }
        });
    }

    public void destroy() {
        listener = null;
    }
}
