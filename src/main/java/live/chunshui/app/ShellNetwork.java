package live.chunshui.app;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.webkit.ProxyConfig;
import androidx.webkit.ProxyController;
import androidx.webkit.WebViewFeature;

import java.io.IOException;

/**
 * 进程级网络层: DoH 解析器、本地代理 (WebView 经它出网) 和换网后的线路复核.
 * 只在第一次 {@link #start} 时搭起来, 之后每次 start 只回答 WebView 是否走代理.
 */
public final class ShellNetwork {

    /** 前台窗口提供的重选入口. */
    public interface Reelector {
        /** 重新选路; 可能在非 UI 线程调用. */
        void reelect();
        /** 当前在役线路, 没有则 null. */
        String currentOrigin();
    }

    /** start 的回调, 在主线程上; webViewProxied = WebView 是否走本地代理. */
    public interface Started {
        void onStarted(boolean webViewProxied);
    }

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private static volatile Reelector reelector;
    private static volatile DohResolver resolver;
    private static volatile boolean started;
    private static volatile boolean proxied;

    private ShellNetwork() {}

    public static synchronized void setReelector(Reelector r) { reelector = r; }

    /** 只清掉传入的那个; 已被别的窗口替换就不动. */
    public static synchronized void clearReelector(Reelector r) {
        if (reelector == r) reelector = null;
    }

    public static boolean hasStarted() { return started; }

    /** 启动前为 null. */
    public static DohResolver resolver() { return resolver; }

    /** 缓存的配置 (还能解析时), 否则内置配置. */
    public static RemoteConfig cachedOrBuiltin(Context context) {
        return RemoteConfigStore.cachedOrBuiltin(new ShellPrefs(context));
    }

    public static void start(Context context, Started callback) {
        synchronized (ShellNetwork.class) {
            if (!started) startOnce(context.getApplicationContext());
        }
        boolean p = proxied;
        MAIN.post(() -> callback.onStarted(p));
    }

    private static void startOnce(Context app) {
        DohResolver dns = new DohResolver(cachedOrBuiltin(app).dohResolvers,
                ProbeTelemetry::recordDohDegrade);
        resolver = dns;
        try {
            int port = new LocalProxy().withDoh(dns).start();
            if (WebViewFeature.isFeatureSupported(WebViewFeature.PROXY_OVERRIDE)) {
                ProxyController.getInstance().setProxyOverride(
                        new ProxyConfig.Builder().addProxyRule("127.0.0.1:" + port).build(),
                        Runnable::run,
                        () -> ShellLog.debug("net: WebView proxy override applied"));
                proxied = true;
                ShellLog.info("net: WebView 经本地代理 127.0.0.1:" + port + " 出网");
            } else {
                ShellLog.warn("net: WebView 不支持 PROXY_OVERRIDE — 主框架走系统 DNS");
            }
        } catch (IOException | RuntimeException e) {
            ShellLog.error("net: 本地代理没起来 — WebView 直连", e);
        }
        // 换网: 清 DNS 缓存并复核当前线路; 没有 reelector 时只清缓存.
        NetworkChangeWatcher.register(app, () -> {
            Reelector r = reelector;
            ReachabilityProbe probe = new ReachabilityProbe(
                    ReachabilityProbe.clientFor(dns, ReachBudget.WIDE, ShellUserAgent.marker()),
                    cachedOrBuiltin(app).probeMagic);
            LineRecheck.run(dns::clearCache, probe::isAlive,
                    r == null ? null : r.currentOrigin(),
                    r == null ? null : r::reelect);
        });
        started = true;
    }
}
