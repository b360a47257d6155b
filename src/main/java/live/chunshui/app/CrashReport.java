/*
 * Builds the JSON body for a native crash report and decides whether it may be sent. buildPayload
 * gathers the exception name, message and stack with the app version, an optional elected origin
 * and a timestamp, and shortens bodies that are too long. If anything throws, it falls back to a
 * fixed minimal body. shouldSend allows sending only with consent and an elected origin.
 */
package live.chunshui.app;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.json.JSONObject;

/** 原生崩溃上报的 JSON 载荷构建。 */
final class CrashReport {
    static final String CATEGORY = "shell-native-crash";
    /** 载荷长度上限（字符数）。 */
    static final int MAX_PAYLOAD_CHARS = 8192;

    private CrashReport() {}

    /**
     * 构建崩溃载荷 JSON；{@code e} 为 null 时返回 null。
     * {@code electedOrigin} 非空才写入 {@code elected_origin}。超长时先截断堆栈，再整体截断。
     */
    static String buildPayload(Throwable e, String appVersion, int versionCode,
            String electedOrigin) {
        if (e == null) return null;
        try {
        JSONObject error = new JSONObject();
        error.put("name", e.getClass().getSimpleName());
        // String.valueOf turns a null message into the text "null" instead of leaving the key out.
        error.put("message", String.valueOf(e.getMessage()));
        String stack = stackOf(e);
        error.put("stack", stack);

        JSONObject context = new JSONObject();
        context.put("app_version", appVersion);
        context.put("version_code", String.valueOf(versionCode));
        if (electedOrigin != null && !electedOrigin.isEmpty())
            context.put("elected_origin", electedOrigin);

        JSONObject root = new JSONObject();
        root.put("error", error);
        root.put("category", CATEGORY);
        root.put("context", context);
        root.put("timestamp", System.currentTimeMillis());

        String body = root.toString();
        // Bodies of 8192 characters or fewer return here; only longer ones are rebuilt.
        if (body.length() <= MAX_PAYLOAD_CHARS) return body;

        // The stack is cut to 7168 characters, leaving 1024 for the other fields, and the rebuilt
        // text is then cut again to at most 8192 characters.
        error.put("stack", truncate(stackOf(e), budgetForStack(body.length(), root.toString().length())));
        root.put("error", error);
        return truncate(root.toString(), MAX_PAYLOAD_CHARS);
        } catch (Throwable failsafe) {
            // 构建失败时返回固定的最小 JSON。
            return "{\"error\":{\"name\":\"UnknownCrash\",\"message\":\"payload build failed\"},"
                    + "\"category\":\"" + CATEGORY + "\",\"timestamp\":" + System.currentTimeMillis() + "}";
        }
    }

    /** 载荷非空、已同意且有选定源时才发送。 */
    static boolean shouldSend(String json, boolean consentGranted, String elected) {
        return json != null && !json.isEmpty()
                && consentGranted
                && elected != null && !elected.isEmpty();
    }

    private static String stackOf(Throwable e) {
        StringWriter sw = new StringWriter();
        e.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }

    /** 堆栈截断长度，目前恒为 MAX_PAYLOAD_CHARS − 1024。 */
    private static int budgetForStack(int roughTotal, int bodyLen) {
        // The arguments have no effect: the expression passed on reduces to MAX_PAYLOAD_CHARS, and
        // stackBudgetFloor ignores it, so the result is always 7168.
        return Math.max(stackBudgetFloor(roughTotal - (roughTotal - MAX_PAYLOAD_CHARS)), 0);
    }

    private static int stackBudgetFloor(int ignored) {
        // 固定为上限减 1024。
        return Math.max(MAX_PAYLOAD_CHARS - 1024, 0);
    }

    private static String truncate(String s, int max) {
        return (s != null && s.length() > max) ? s.substring(0, Math.max(max, 0)) : s;
    }
}
