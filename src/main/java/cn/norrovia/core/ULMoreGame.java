/*
 * Opens the Cop-configured more-games URL in ULWebView, with the config's channel_name added as a
 * channelName query parameter.
 */
package cn.norrovia.core;

import cn.norrovia.utils.ULTool;

import com.eclipsesource.json.JsonObject;

/**
 * 运营商更多游戏支持
 */
public class ULMoreGame {
    private static final String TAG = "ULMoreGame";

    private static boolean inputURL(String _url)
    {
        // The -1 limit keeps a trailing empty piece, so a URL ending in "?" also counts as having
        // a query and gets "&".
        String[] inputs = _url.split("[?]", -1);
        return (inputs.length > 1);
    }

    //打开更多游戏
    public static void showMoreGame()
    {
        JsonObject obj = new JsonObject();
        String url = ULCop.getCopString(ULCop.UL_MORE_GAME_URL, "");
        String channelName = ULTool.GetJsonVal(ULConfig.getConfigJsonObject(), "channel_name", "");
        if(inputURL(url)){
            obj.set("url", url + "&channelName=" + channelName);
        }else{
            obj.set("url", url + "?channelName=" + channelName);
        }
        ULWebView.ulWebView(obj);
    }

}
