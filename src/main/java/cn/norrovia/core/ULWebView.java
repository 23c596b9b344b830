package cn.norrovia.core;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;

import cn.norrovia.events.ULEventDispatcher;
import cn.norrovia.utils.CPResourceUtil;
import cn.norrovia.utils.ULTool;

import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

public class ULWebView extends WebViewClient {

    private static final String TAG = "ULWebView";
    /**
     * The game activity that shows the page, read again for each page.
     */
    private static Activity sActivity = NorroViaManager.getGameActivity();
    /**
     * Non-null exactly while an overlay is attached; set in ulWebView and cleared in
     * removeWebView.
     */
    private static FrameLayout parent;
    /**
     * Cop value: "1", the fallback, rotates the page into portrait when the screen is landscape.
     */
    private static String isportrait="";

    private static void removeWebView(){
        // View removal has to run on the UI thread, and parent is checked again inside the
        // runnable, so a second close does nothing.
        sActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(parent != null){
                    parent.removeAllViews();
                    parent.removeAllViewsInLayout();
                    // The container was attached by addContentView, so it is removed from that
                    // parent view; clearing the field then lets ulWebView show a new page.
                    ViewGroup vg = (ViewGroup) parent.getParent();
                    vg.removeView(parent);
                    parent = null;
                }
            }
        });
    }

    private static void setWebViewSetting(final WebView webView){
        // JavaScript and DOM storage are on for the page; the wide viewport, overview mode and
        // SINGLE_COLUMN settings below fit the page to the view's width.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setSavePassword(false);
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);

        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webView.getSettings().setLoadWithOverviewMode(true);
    }

    public static void ulWebView(final JsonValue data){
        // All views are built on the main looper because WebView and layout changes must run on
        // the UI thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {

                // 防止重复初始化
                if(parent != null){
                    ULLog.e(TAG, "ulWebView----Warning:已有webView展示中");
                    return;
                }
                // The activity is read again here, so a page always opens on the current game
                // activity.
                sActivity = NorroViaManager.getGameActivity();

                int rwidth = 0;
                int rheight = 0;
                isportrait = ULCop.getCopString(ULCop.WEB_VIEW_PORTRAIT,"1");

                Display dis = sActivity.getWindowManager().getDefaultDisplay();
                Point point = new Point();
                // getRealSize (API 19+) gives the full screen including system bars; older devices
                // use getSize, which leaves decorations out.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    dis.getRealSize(point);
                } else {
                    dis.getSize(point);
                }
                rheight = point.y;
                rwidth = point.x;
                parent = new FrameLayout(sActivity);
                parent.setBackgroundColor(Color.TRANSPARENT);
                final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

                FrameLayout fl = new FrameLayout(sActivity);
                fl.setLayoutParams(new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

                final WebView webView = new WebView(sActivity);
                webView.setLayoutParams(new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

                /**接管web view参数**/
                if(!ULEventDispatcher.getInstance().dispatchEventWith("eventShowWebView", null)){
                    // The default settings apply only when the eventShowWebView dispatch returns
                    // false; when it returns true they are skipped.
                    setWebViewSetting(webView);
                }

                webView.setOnKeyListener(new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        ULLog.i(TAG, keyCode + "");
                        // A press sends key down and key up; only the down goes back one page.
                        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_DOWN && webView.canGoBack()) {
                            webView.goBack();
                            return true;
                        }
                        return true;
                    }
                });
                webView.setDownloadListener(new DownloadListener() {
                    @Override
                    public void onDownloadStart(String url,
                                                String userAgent, String contentDisposition, String mimetype,
                                                long contentLength) {
                        // Each download starts a new ULDownloaderTask, which receives only the
                        // URL.
                        ULDownloaderTask task = new ULDownloaderTask(sActivity);
                        task.execute(url);
                    }
                });

                // A fresh ULWebView instance is the client, so the store-link routing below
                // applies to this page.
                webView.setWebViewClient(new ULWebView());
                JsonObject openJson = data.asObject();
                String url = ULTool.GetJsonVal(openJson, "url", "");
                webView.loadUrl(url);

                ImageView closeButton = new ImageView(sActivity);
                final FrameLayout.LayoutParams imageParams;
                int webViewWidth;
                if(ULTool.isLandscape(sActivity)){
                    // The close button is sized from screen height with integer division: a
                    // landscape height of 1080 gives 675 and a 67×67 px button, and a portrait
                    // height of 1920 gives 960 and 96×96 px.
                    webViewWidth = rheight * 5/8;
                }else{
                    webViewWidth = rheight / 2;
                }
                imageParams = new FrameLayout.LayoutParams(webViewWidth/10, webViewWidth/10);
                // Gravity END puts the button in the top corner at the end side, over the page.
                imageParams.gravity = Gravity.END;
                closeButton.setLayoutParams(imageParams);
                closeButton.setBackgroundResource(CPResourceUtil.getDrawableId(sActivity,"webview_back"));
                closeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The click already runs on the UI thread, so runOnUiThread removes the
                        // overlay at once, before destroy is called on the detached web view.
                        removeWebView();
                        webView.destroy();
                    }
                });
                fl.addView(webView);
                fl.addView(closeButton);
                parent.addView(fl);

                // 横屏时旋转容器以竖屏展示
                if(ULTool.isLandscape(sActivity) && isportrait.equals("1")){
                    // Example on a 1920×1080 landscape screen: the box becomes 1080×1920 and
                    // rotates about its center; setX(420) and setY(-420) move that center to
                    // (960,540), the middle of the screen. ROTATION_90 turns it 270° and
                    // ROTATION_270 turns it 90°; any other rotation leaves it unturned.
                    fl.setLayoutParams(new FrameLayout.LayoutParams(rheight,rwidth));
                    int rotation = sActivity.getWindowManager().getDefaultDisplay().getRotation();
                    if (rotation == Surface.ROTATION_90) {
                        fl.setRotation(270);
                    }
                    if(rotation == Surface.ROTATION_270){
                        fl.setRotation(90);
                    }
                    fl.setY((rheight-rwidth)/2);
                    fl.setX((rwidth-rheight)/2);
                }
                // The container is layered over the activity's current content and fills the
                // window.
                sActivity.addContentView(parent, params);
            }
        });
    }
    @Override
    public void onPageFinished(WebView view, String url) {
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler,
                                   SslError error) {
        ULLog.e(TAG, "onReceivedSslError:" + error.toString());
        // The default handler cancels the load, so a page with a certificate error is logged and
        // not shown.
        super.onReceivedSslError(view, handler, error);
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        ULLog.e(TAG, "onReceivedError:");
        super.onReceivedError(view, request, error);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        String url = "";
        if(Build.VERSION.SDK_INT >= 21) {
            url = request.getUrl().toString();
        } else {
            url = request.toString();
        }
        //跳转到应用商店
        boolean isEntry = false;

        // Returning true stops the WebView from loading the URL because the store app takes it;
        // false lets the page load normally. The check matches the marker anywhere in the URL.
        if(url.contains("market://details")) {
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            NorroViaManager.getGameActivity().startActivity(intent);
            isEntry = true;
        }
        //华为跳商店的链接
        else if(url.contains("hiapplink://")) {
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            NorroViaManager.getGameActivity().startActivity(intent);
            isEntry = true;
        }

        return isEntry;
    }

    /**
     * Same store-link routing for WebViews that call the older String overload.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {

        boolean isEntry = false;

        if(url.contains("market://details")) {
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            NorroViaManager.getGameActivity().startActivity(intent);
            isEntry = true;
        }
        //华为跳商店的链接
        else if(url.contains("hiapplink://")) {
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            NorroViaManager.getGameActivity().startActivity(intent);
            isEntry = true;
        }
        return isEntry;
    }
}
