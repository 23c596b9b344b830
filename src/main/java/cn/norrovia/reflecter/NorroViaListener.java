/*
 * Callback through which the game receives each SDK answer as a string.
 */
package cn.norrovia.reflecter;

/**
 * 游戏接收SDK返回信息的监听
 */
public interface NorroViaListener {
    void onResponse(String data);
}
