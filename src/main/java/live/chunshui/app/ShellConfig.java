/*
 * Builds a Capacitor config that points at a new server URL and otherwise matches the app's
 * default config. It loads the default from the context, copies each boolean setting across as is,
 * copies nullable settings only when the default has one, and always sets the appended user-agent
 * marker fresh. The finished config is logged once and returned.
 */
package live.chunshui.app;

import android.content.Context;

import com.getcapacitor.CapConfig;
import com.getcapacitor.Logger;

/**
 * Rebuilds Capacitor's default config with a different server URL, carrying the
 * other settings over.
 */
public final class ShellConfig {

    private ShellConfig() {}

    public static CapConfig withServerUrl(Context context, String serverUrl) {
        CapConfig base = CapConfig.loadDefault(context);

        CapConfig.Builder b = new CapConfig.Builder(context)
                .setServerUrl(serverUrl)
                .setHTML5mode(base.isHTML5Mode())
                .setAllowMixedContent(base.isMixedContentAllowed())
                .setCaptureInput(base.isInputCaptured())
                .setUseLegacyBridge(base.isUsingLegacyBridge())
                .setResolveServiceWorkerRequests(base.isResolveServiceWorkerRequests())
                .setWebContentsDebuggingEnabled(base.isWebContentsDebuggingEnabled())
                .setZoomableWebView(base.isZoomableWebView())
                .setLoggingEnabled(base.isLoggingEnabled())
                .setInitialFocus(base.isInitialFocus());

        // Each nullable setting is copied only when the default config has a value, so an unset
        // value in the default leaves the builder's own value for that setting untouched.
        if (base.getErrorPath() != null) b.setErrorPath(base.getErrorPath());
        if (base.getHostname() != null) b.setHostname(base.getHostname());
        if (base.getStartPath() != null) b.setStartPath(base.getStartPath());
        if (base.getAndroidScheme() != null) b.setAndroidScheme(base.getAndroidScheme());
        if (base.getAllowNavigation() != null) b.setAllowNavigation(base.getAllowNavigation());
        if (base.getOverriddenUserAgentString() != null) {
            b.setOverriddenUserAgentString(base.getOverriddenUserAgentString());
        }
        // 追加的 UA 標記總用當前的，不沿用舊配置
        b.setAppendedUserAgentString(ShellUserAgent.marker());
        if (base.getBackgroundColor() != null) b.setBackgroundColor(base.getBackgroundColor());

        CapConfig next = b.create();
        // Read back from the built config, so the log shows the values that actually took effect.
        Logger.debug("shell-config: serverUrl=" + next.getServerUrl() +
                " scheme=" + next.getAndroidScheme() +
                " appendUA=" + next.getAppendedUserAgentString());
        return next;
    }
}
