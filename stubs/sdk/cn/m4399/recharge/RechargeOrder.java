// Stand-in for the 4399 operate center SDK (not served by any registry): a recharge order.
package cn.m4399.recharge;

public class RechargeOrder {
    public final String money;
    public final String productName;

    public RechargeOrder(String money, String productName) {
        this.money = money;
        this.productName = productName;
    }
}
