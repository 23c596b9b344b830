/*
 * Contract for an SDK module's pay, exit-game and more-games actions, each with JSON parameters.
 */
package cn.norrovia.core.myinterface;

import com.eclipsesource.json.JsonValue;

/**
 * sdk类模块接口
 */
public interface ULISdk {
    void onOpenPay(JsonValue parms);

    void onExitGame(JsonValue parms);

    void onOpenMoreGame(JsonValue parms);
}
