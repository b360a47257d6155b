package live.chunshui.app;

/** App 的 User-Agent 标记: 每个探针都带, 也追加到 WebView 的 UA 后面. */
public final class ShellUserAgent {

    private ShellUserAgent() {}

    /** 包名/版本, 如 "live.chunshui.app/1.0.1". */
    public static String marker() {
        return BuildConfig.APPLICATION_ID + "/" + BuildConfig.VERSION_NAME;
    }
}
