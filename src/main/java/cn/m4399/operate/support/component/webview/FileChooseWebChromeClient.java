/*
 * Lets pages in an AlWebView pick files by launching a system chooser from an HtmlFragment and
 * handing the picked Uri back to the WebView. Lollipop and later go through onShowFileChooser with
 * a Uri array callback; older versions call openFileChooser with a single Uri callback and an
 * image-only chooser. Each path stores its pending callback, which onActivityResult completes and
 * clears, so the host fragment must forward its activity results here.
 */
package cn.m4399.operate.support.component.webview;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.Keep;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import cn.m4399.operate.ResourceHelper;
import cn.m4399.operate.support.app.HtmlFragment;
import cn.m4399.operate.Toaster;

@Keep
public class FileChooseWebChromeClient extends AlWebView.WebViewChromeClient {
    /**
     * Separate request codes let onActivityResult tell which path started the chooser.
     */
    private static final int REQUEST_SELECT_FILE = 100;
    private static final int FILE_CHOOSER_RESULT_CODE = 2;
    private ValueCallback<Uri> uploadMessage;
    private ValueCallback<Uri[]> uploadMessageArray;
    private final HtmlFragment htmlFragment;

    public FileChooseWebChromeClient(HtmlFragment htmlFragment, AlWebView alWebView) {
        super(alWebView);
        this.htmlFragment = htmlFragment;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (requestCode == REQUEST_SELECT_FILE) {
                // Results with no pending callback are ignored; parseResult yields null for a
                // cancelled pick, which the WebView receives as no file.
                if (uploadMessageArray == null) return;
                uploadMessageArray.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, intent));
                uploadMessageArray = null;
            }
        } else {
            if (requestCode == FILE_CHOOSER_RESULT_CODE) {
                if (null == uploadMessage) return;
                // A cancelled pick or a missing intent yields null, so the page gets no file but
                // its pending request still completes.
                Uri result = intent == null || resultCode != Activity.RESULT_OK ? null : intent.getData();
                uploadMessage.onReceiveValue(result);
                uploadMessage = null;
            }
        }
    }

    @TargetApi(value = Build.VERSION_CODES.LOLLIPOP)
    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        // A request still pending is answered with null before being replaced, so the earlier
        // callback is not left uncompleted.
        if (uploadMessageArray != null) {
            uploadMessageArray.onReceiveValue(null);
            uploadMessageArray = null;
        }
        uploadMessageArray = filePathCallback;

        Intent intent = fileChooserParams.createIntent();
        try {
            htmlFragment.startActivityForResult(intent, REQUEST_SELECT_FILE);
        } catch (ActivityNotFoundException e) {
            uploadMessageArray = null;
            Toaster.show(ResourceHelper.stringId("m4399_webview_show_file_chooser_failed"));
            return false;
        }
        return true;
    }

    protected void openFileChooser(ValueCallback<Uri> valueCallback) {
        uploadMessage = valueCallback;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        htmlFragment.startActivityForResult(Intent.createChooser(intent, "File Chooser"), FILE_CHOOSER_RESULT_CODE);
    }

    protected void openFileChooser(ValueCallback<Uri> uploadMessage, String acceptType, String capture) {
        this.uploadMessage = uploadMessage;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        htmlFragment.startActivityForResult(Intent.createChooser(intent, "File Browser"), FILE_CHOOSER_RESULT_CODE);
    }
}
