/*
 * WebView client that hides the page behind a progress image while it loads. Links containing the
 * deeplinkPrefix string resource become share actions through AppUtils.shareVia instead of
 * navigating. All other links fall through to the default WebView handling.
 */
package com.garrivia.lune.Libraries;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.garrivia.lune.R;

import java.util.Arrays;

public class DeepLinkWebViewClient extends WebViewClient {
    private ImageView progressView;
    private AppSettings settings;
    private AppUtils utils;

    public DeepLinkWebViewClient(Context context, String url, ImageView progressView) {
        settings = new AppSettings(context);
        utils = new AppUtils();

        settings.log("Page Url", url);
        this.progressView = progressView;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        progressView.setVisibility(View.INVISIBLE);
        view.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        view.setVisibility(View.INVISIBLE);
        progressView.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        settings.log("Share Url", url);
        boolean result = false;
        String urlPrefix = view.getContext().getString(R.string.deeplinkPrefix);
        if (url.contains(urlPrefix)) {
            url = url.substring(urlPrefix.length());
            String[] values = url.split("/");
            String app = values[0];
            String href = TextUtils.join("/", Arrays.copyOfRange(values, 1, values.length));
            result = true;
            utils.shareVia(view.getContext(), app, href);

        }
        return result ? result : super.shouldOverrideUrlLoading(view, url);
    }

}
