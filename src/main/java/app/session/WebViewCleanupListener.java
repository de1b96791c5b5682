/*
 * When the view is detached, this unregisters itself and removes the WebView's JavaScript
 * interface named AmplitudeNativeSessionReplay, so loaded pages can no longer call it.
 */
package app.session;

import android.view.View;
import android.webkit.WebView;

public final class WebViewCleanupListener implements View.OnAttachStateChangeListener {
    public final View view;
    public final WebView webView;

    public WebViewCleanupListener(View view, WebView webView) {
        this.view = view;
        this.webView = webView;
    }

    @Override
    public final void onViewAttachedToWindow(View view) {
    }

    @Override
    public final void onViewDetachedFromWindow(View view) {
        this.view.removeOnAttachStateChangeListener(this);
        this.webView.removeJavascriptInterface("AmplitudeNativeSessionReplay");
    }
}
