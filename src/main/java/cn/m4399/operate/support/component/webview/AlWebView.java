/*
 * Wraps a WebView inflated from a layout resource inside a RelativeLayout, together with a
 * progress bar that the nested chrome client drives. Construction inflates the layout, installs an
 * AlWebViewClient and a WebViewChromeClient, then applies settings and appends the configured user
 * agent. Callers load pages through loadUrlWithCallback or loadUrlWithHeaders, which record the
 * entry url and an ErrorCallback. When a page title matches a configured error string, the chrome
 * client reads both fields, reports the error and swaps the page for about:blank. Detaching from
 * the window calls release, which disconnects the clients and drops the callback.
 */
package cn.m4399.operate.support.component.webview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import cn.m4399.operate.AppConfig;
import cn.m4399.operate.Logger;
import cn.m4399.operate.ResourceHelper;
import cn.m4399.operate.support.component.progress.SmoothProgressBar;
import cn.m4399.operate.DownloadListener;

import java.util.HashMap;
import java.util.Map;

public class AlWebView extends RelativeLayout {
    private AlWebViewClient webViewClient;
    private WebView webView;
    /**
     * Entry url of the last loadUrlWithCallback or loadUrlWithHeaders call; plain loadUrl leaves
     * it unchanged. canGoBackFrom and the title error report both read it.
     */
    private String url;
    public static final String BLANK_URL = "about:blank";

    public AlWebView(Context context) {
        super(context);
        initView(context);
    }

    public AlWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public void loadUrl(String url) {
        webView.loadUrl(url);
    }

    /**
     * 加载 url 并且清理历史记录
     */
    public void loadUrlClearHistory(String url) {
        loadUrl(url);
        // History is cleared 1000 ms after the load starts instead of at once, so entries added by
        // this load can be dropped too; the delay is fixed and not tied to page completion.
        webView.postDelayed(new Runnable() {
            @Override
            public void run() {
                webView.clearHistory();
            }
        }, 1000);
    }

    public void stopLoading() {
        webView.stopLoading();
    }

    public String getUserAgent() {
        return webView.getSettings().getUserAgentString();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        release();
    }

    DownloadListener downloadListener;

    public void setDownloader(DownloadListener downloadListener) {
        webView.setDownloadListener(downloadListener);
        this.downloadListener = downloadListener;
    }

    public void setWebChromeClient(WebChromeClient webChromeClient) {
        webView.setWebChromeClient(webChromeClient);
    }

    /**
     * Replaces both the field and the WebView's client; release later calls destroy on whichever
     * client was set last.
     */
    public void setWebViewClient(AlWebViewClient webViewClient) {
        this.webViewClient = webViewClient;
        webView.setWebViewClient(webViewClient);
    }

    /**
     * Set by the loadUrlWith methods and cleared by release; the chrome client reports title
     * errors only while it is non-null.
     */
    ErrorCallback callback;

    public void loadUrlWithCallback(final String url, ErrorCallback callback, WebViewOption... options) {
        this.url = url;
        this.callback = callback;
        // setExtras goes to the current client, so these load methods need the client that
        // construction or setWebViewClient installed.
        webViewClient.setExtras(options);

        webView.loadUrl(url, new HashMap<String, String>());
    }

    /**
     * Example: with an existing agent "Mozilla/5.0 (Linux)" and input "SDK/1.0", the result is
     * "Mozilla/5.0 (Linux) SDK/1.0". Empty or null input changes nothing, and an empty current
     * agent makes the input the whole agent. Each call appends again, so the same input passed
     * twice appears twice.
     */
    public void appendUserAgent(String userAgent) {
        if (!TextUtils.isEmpty(userAgent)) {
            String uaTemp = webView.getSettings().getUserAgentString();
            if (!TextUtils.isEmpty(uaTemp)) {
                userAgent = uaTemp + " " + userAgent;
            }

            webView.getSettings().setUserAgentString(userAgent);
        }
    }

    public void goBack() {
        webView.goBack();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void configureSettings() {
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(false);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setUseWideViewPort(true);
        // Pages load from the network instead of the HTTP cache, and saving passwords and form
        // data is turned off.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setSavePassword(false);
        webSettings.setSaveFormData(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Mixed content mode exists only from Lollipop, so older versions keep the platform
            // default.
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        // Images load automatically only on KitKat and later; below it this passes false.
        webSettings.setLoadsImagesAutomatically(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT);

        // Runs during construction, so the configured agent is appended once per view before any
        // page loads.
        appendUserAgent(AppConfig.getInstance().userAgent);
    }

    public void release() {
        // Plain clients replace the custom ones so later WebView events no longer reach this view;
        // the custom client is then destroyed and dropped, and clearing callback stops title error
        // reports.
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new WebViewClient());
        webViewClient.destroy();
        webViewClient = null;

        this.callback = null;
    }

    public void loadUrlWithHeaders(final String url, Map<String, String> aHeaders, ErrorCallback callback, WebViewOption... options) {
        this.url = url;
        this.callback = callback;
        webViewClient.setExtras(options);

        webView.loadUrl(url, aHeaders);
    }

    /**
     * Cookie removal goes through the process-wide CookieManager, so it clears cookies for every
     * WebView in the app, not only this one; clearCache(true) also removes disk cache files.
     */
    public void clearBrowsingData() {
        webView.clearHistory();
        webView.clearFormData();
        webView.clearCache(true);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.removeSessionCookie();

        cookieManager.removeAllCookie();
    }

    public boolean canGoBackFrom(String currentUrl) {
        return !currentUrl.equals(BLANK_URL)
                && !currentUrl.equals(url)
                && webView.canGoBack();
    }

    @SuppressLint({"JavascriptInterface", "AddJavascriptInterface"})
    public void addJavascriptInterface(Object object, String name) {
        webView.addJavascriptInterface(object, name);
    }

    private void initView(Context context) {
        LayoutInflater.from(context).inflate(ResourceHelper.layoutId("m4399_ope_support_webview_layout"), this);
        initWebView();
    }

    private void initWebView() {
        webView = (WebView) findViewById(ResourceHelper.id("m4399_native_webview"));
        // Consumes only the key-down of Back and only when history exists; otherwise it returns
        // false so the host handles Back itself.
        webView.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((event.getAction() == KeyEvent.ACTION_DOWN)
                        && (keyCode == KeyEvent.KEYCODE_BACK)
                        && webView.canGoBack()) {
                    webView.goBack();
                    return true;
                }
                return false;
            }
        });
        // 设置滚动条覆盖在内容外侧，不占用附加空间
        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

        // The client is created before configureSettings and before any load, because the
        // loadUrlWith methods call setExtras on it.
        webViewClient = new AlWebViewClient(getContext(), this);
        webView.setWebViewClient(webViewClient);

        webView.setWebChromeClient(new WebViewChromeClient(this));

        configureSettings();

    }

    /**
     * Chrome client that feeds page progress into the layout's SmoothProgressBar and detects
     * failed loads from the page title.
     */
    public static class WebViewChromeClient extends WebChromeClient {
        private String[] mErrorTitle;
        private final AlWebView mAlWebView;

        private String[] getErrorTitles() {
            // Error titles are read from a string array resource on first use and cached for this
            // client's lifetime.
            if (mErrorTitle == null) {
                mErrorTitle = ResourceHelper.resources().getStringArray(ResourceHelper.arrayId("m4399_webview_error_titles"));
            }
            return mErrorTitle;
        }

        public WebViewChromeClient(AlWebView alWebView) {
            mAlWebView = alWebView;
        }

        /**
         * The progress bar is looked up by id on every progress event and animated to the new
         * value.
         */
        @Override
        public void onProgressChanged(WebView webView, int progress) {
            ((SmoothProgressBar) mAlWebView.findViewById(ResourceHelper.id("m4399_smooth_progress_bar"))).changeProgress(progress, true);
            super.onProgressChanged(webView, progress);
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
            Logger.debug("onReceivedTitle: %s, %s", title, mAlWebView.url);
            // Hack: 通过 title 判断是否请求错误
            if (mAlWebView.callback == null || title == null) {
                return;
            }

            // A title containing any configured error string triggers the report with the entry
            // url and replaces the page with about:blank; e.g. if the array holds "404" and the
            // title is "404 Not Found", the callback receives the recorded url and that title.
            for (String str : getErrorTitles()) {
                if (title.contains(str)) {
                    mAlWebView.callback.onTitleError(mAlWebView.url, title);
                    view.loadUrl(BLANK_URL);
                }
            }
        }
    }
}
