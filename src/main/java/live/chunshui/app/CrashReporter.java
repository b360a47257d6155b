/*
 * Records a crash report into ShellPrefs from the default uncaught-exception handler, then sends
 * it on a later call to flush when CrashReport.shouldSend allows it, given consent and the base
 * URL. The stored report is the only state the two paths share. install must run before a crash
 * for anything to be captured. flush posts on a single daemon thread and clears the stored report
 * only after a successful response.
 */
package live.chunshui.app;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * 崩溃上报:崩溃时把报告录到本地,下次启动且同意门打开时补报;上报失败则留到下次。
 */
final class CrashReporter {

  private static final String PATH = "/v1/client-errors";
  private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

  private CrashReporter() {}

  /** 装上处理器:崩溃先录到本地,是否上报由下次启动时的同意门决定。 */
  static void install(ShellPrefs prefs, final String appVersion, final int versionCode) {
    // Captured before the handler is replaced, so the earlier handler still runs after the report
    // is stored.
    final Thread.UncaughtExceptionHandler chained = Thread.getDefaultUncaughtExceptionHandler();
    Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
      try {
        String report = CrashReport.buildPayload(throwable, appVersion, versionCode,
            prefs.getElectedOrigin());
        if (report != null) {
          prefs.setPendingCrashReport(report);
        }
      } catch (Throwable ignored) {
        // 录崩溃本身出错时不影响后续的默认处理
      }
      // There may be no earlier handler, in which case nothing else runs after recording.
      if (chained != null) {
        chained.uncaughtException(thread, throwable);
      }
    });
  }

  /** 有待上报的崩溃且同意门通时,在后台线程补报;成功后清掉本地留档。 */
  static void flush(ShellPrefs prefs, final String baseUrl, final OkHttpClient client) {
    String report = prefs.getPendingCrashReport();
    if (!CrashReport.shouldSend(report, ConsentGate.isGranted(), baseUrl)) {
      return;
    }
    WORKER.execute(() -> {
      try (Response response = client.newCall(new Request.Builder()
          .url(baseUrl + PATH).post(RequestBody.create(report, JSON)).build()).execute()) {
        // Only a 2xx status clears the stored report; any other code or an exception leaves it for
        // the next flush.
        if (response.isSuccessful()) {
          prefs.clearPendingCrashReport();
          ShellLog.info("crash-report: 已上报上次崩溃");
        } else {
          ShellLog.warn("crash-report: 上报被拒 " + response.code() + ",留到下次");
        }
      } catch (Exception e) {
        // 上报失败保留留档,下次再补
        ShellLog.warn("crash-report: 上报失败,留到下次: " + e);
      }
    });
  }

  // 单一后台守护线程串行上报
  private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(r -> {
    Thread t = new Thread(r, "crash-report");
    t.setDaemon(true);
    return t;
  });
}
