package live.chunshui.app;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebViewClient;

/**
 * The WebViewClient MainActivity installs. Every main-frame decision is made by
 * {@link MainFrameCallbacks}; this class only turns the Android callbacks into its
 * strings and keeps Capacitor's own handling where the app does not decide otherwise.
 */
public class DynamicAllowlistWebViewClient extends BridgeWebViewClient {

    /** What MainActivity implements: exactly the callbacks' listener. */
    public interface MainFrameListener extends MainFrameCallbacks.Listener {
    }

    private final MainFrameCallbacks callbacks;

    public DynamicAllowlistWebViewClient(Bridge bridge, MainFrameListener listener) {
        super(bridge);
        this.callbacks = new MainFrameCallbacks(listener);
    }

    public void setElectedOrigin(String origin) {
        callbacks.setElectedOrigin(origin);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        return override(view, request.getUrl().toString(), request.isForMainFrame());
    }

    /** Android 6 (API 23) calls only this one; taken as a main-frame navigation. */
    @Deprecated
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return override(view, url, true);
    }

    private boolean override(WebView view, String url, boolean isMainFrame) {
        // The dynamic allowlist decides instead of Capacitor's launchIntent.
        if (callbacks.keepInApp(url, url, isMainFrame)) {
            return false;
        }
        // Anything else opens outside; the WebView stays where it is.
        UpdateLinks.open(view.getContext(), url);
        return true;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        callbacks.pageStarted(url);
    }

    @Override
    public void onPageCommitVisible(WebView view, String url) {
        super.onPageCommitVisible(view, url);
        callbacks.commitVisible(url);
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        callbacks.sslError(view.getUrl());
        // Both verdicts refuse the certificate.
        handler.cancel();
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);
        callbacks.resourceError(request.getUrl().toString(), request.isForMainFrame());
    }
}
