package live.chunshui.app;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Saves what the page hands over from anchors with the HTML {@code download}
 * attribute. An injected script reads the file in the page and posts it as base64
 * JSON to a native message listener; the bytes are saved off the main thread and
 * announced with a toast and a notification.
 *
 * <p>Everything that arrives from the page is untrusted: names get sanitized and
 * sizes get capped.
 *
 * <p>The executor is shut down with the activity; the permission launcher is
 * registered in the constructor.
 */
final class ShellDownloads {

    /**
     * The page script calls postMessage on this name, so it must match the identifier used inside
     * JS. Messages are {name, mime, data} or {name, error}.
     */
    static final String JS_OBJECT = "tabernaDownload";

    /** Largest file the page may hand over. */
    static final long MAX_BYTES = 16L * 1024 * 1024;

    /**
     * Total size of the Blobs the page script keeps for later reading; the oldest are
     * dropped first once it is exceeded.
     */
    static final long BLOB_TABLE_BUDGET_BYTES = 32L * 1024 * 1024;
    /** Notification channel for saved-download notifications. */
    static final String CHANNEL_ID = "taberna-downloads";
    /** Distinct ids so consecutive downloads do not replace each other's notice. */
    private static final AtomicInteger NOTIFICATION_ID = new AtomicInteger(4300);
    /** The storage permission is asked once per process. */
    private static volatile boolean permissionAsked;

    /**
     * The page side, injected at document start into the top frame of allowed origins.
     *
     * <p>It remembers Blobs as they are turned into object URLs, intercepts clicks on
     * {@code a[download]} anchors, reads the target (remembered Blob, {@code data:} URL
     * or same-origin fetch) and posts {@code {name, mime, data}} with base64 data, or
     * {@code {name, error}} on failure.
     */
    static final String JS =
        "(function(){" +
        "if(window.__tabernaDownloadInstalled)return;" +
        "if(window.top!==window)return;" +
        "window.__tabernaDownloadInstalled=true;" +

        "var MAX=" + MAX_BYTES + ";" +
        "var BUDGET=" + BLOB_TABLE_BUDGET_BYTES + ";" +
        "var blobs=new Map();" +
        "var held=0;" +
        "function post(o){try{tabernaDownload.postMessage(JSON.stringify(o));}catch(e){}}" +
        // Forget one Blob URL and release its share of the budget.
        "function forget(u){var b=blobs.get(u);if(b){held-=b.size;blobs.delete(u);}}" +
        // Admit a Blob URL, then evict oldest-first until under BUDGET, always keeping one.
        "function remember(u,o){blobs.set(u,o);held+=o.size;" +
          "while(held>BUDGET&&blobs.size>1){forget(blobs.keys().next().value);}}" +

        // Capture at the creation site, so a URL revoked before the click can still be read.
        "var realCreate=URL.createObjectURL.bind(URL);" +
        "var realRevoke=URL.revokeObjectURL.bind(URL);" +
        "URL.createObjectURL=function(o){var u=realCreate(o);" +
          "try{if(o instanceof Blob)remember(u,o);}catch(e){}return u;};" +
        // A revoked Blob stays readable here for another minute.
        "URL.revokeObjectURL=function(u){setTimeout(function(){forget(u);},60000);" +
          "try{realRevoke(u);}catch(e){}};" +

        "function read(b,name){" +
          "if(b.size>MAX){post({name:name,error:'too-large'});return;}" +
          "var type=b.type||'';var fr=new FileReader();" +
          "fr.onload=function(){var d=String(fr.result);" +
            "post({name:name,mime:type,data:d.slice(d.indexOf(',')+1)});};" +
          "fr.onerror=function(){post({name:name,error:'read-failed'});};" +
          "fr.readAsDataURL(b);}" +

        "window.addEventListener('click',function(ev){" +
          "var t=ev.target;var a=(t&&t.closest)?t.closest('a[download]'):null;" +
          "if(!a)return;" +
          "var href=a.getAttribute('href');" +
          "if(!href)return;" +
          "var name=a.getAttribute('download')||'';" +
          // Cross-origin http(s) links are left to the browser.
          "if(/^https?:/i.test(href)){" +
            "try{if(new URL(href,location.href).origin!==location.origin)return;}catch(e){return;}" +
          "}" +
          "ev.preventDefault();" +
          "var known=blobs.get(href);" +
          "if(known){read(known,name);return;}" +
          "if(href.slice(0,5)==='data:'){" +
            "try{var c=href.indexOf(',');" +
              "if(c<0){post({name:name,error:'data-url-failed'});return;}" +
              "var head=href.slice(5,c);var body=href.slice(c+1);" +
              "var mime=head.split(';')[0];" +
              "if(head.indexOf(';base64')>=0){" +
                "if(body.length/4*3>MAX){post({name:name,error:'too-large'});return;}" +
                "post({name:name,mime:mime,data:body});" +
              "}else{read(new Blob([decodeURIComponent(body)],{type:mime}),name);}" +
            "}catch(e){post({name:name,error:'data-url-failed'});}" +
            "return;}" +
          "fetch(href,{credentials:'include'}).then(function(r){" +
            "if(!r.ok)throw new Error('HTTP '+r.status);return r.blob();})" +
            ".then(function(b){read(b,name);})" +
            ".catch(function(e){post({name:name,error:(e&&e.message)?e.message:String(e)});});" +
        "},true);" +
        "})();";

    private final Context appContext;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * A single thread writes saves one at a time, in arrival order. Daemon, so a pending save does
     * not keep the process alive.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor(
            r -> { Thread t = new Thread(r, "taberna-download"); t.setDaemon(true); return t; });

    /** Registered when this is constructed. */
    private final ActivityResultLauncher<String> permission;

    /** Downloads that arrived while the permission is being asked. Only the main thread. */
    private final Deque<Job> waitingForPermission = new ArrayDeque<>();

    /**
     * Must run before the activity is started, because registerForActivityResult throws if called
     * later.
     */
    ShellDownloads(ComponentActivity activity) {
        this.appContext = activity.getApplicationContext();
        this.permission = activity.registerForActivityResult(
                new ActivityResultContracts.RequestPermission(), this::onPermissionResult);
        activity.getLifecycle().addObserver(new DefaultLifecycleObserver() {
            // After shutdown, submit drops new work; tasks already queued still run.
            @Override public void onDestroy(LifecycleOwner owner) { io.shutdown(); }
        });
    }

    void install(WebView wv, Set<String> allowedOriginRules) {
        // Installed even when the injected pipeline is not, so a WebView-started download always
        // ends in a toast.
        wv.setDownloadListener((url, userAgent, contentDisposition, mimetype, length) -> {
            // Downloads the WebView itself starts are not supported; only the injected
            // pipeline saves files.
            ShellLog.warn("download: 注入管道没接住 scheme=" + schemeOf(url)
                    + " mime=" + mimetype + " len=" + length);
            toast(appContext.getString(R.string.download_unsupported));
        });

        // Without origin rules nothing is injected, and only the toast fallback above remains.
        if (allowedOriginRules == null || allowedOriginRules.isEmpty()) {
            ShellLog.warn("download: 没有 allowedOriginRules,不装注入管道");
            return;
        }
        // Both features are needed: the script posts to the listener, and either one alone saves
        // nothing.
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)
                || !WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
            ShellLog.warn("download: WebView 太旧,不支持 message listener / document start script");
            return;
        }
        try {
            WebViewCompat.addWebMessageListener(wv, JS_OBJECT, allowedOriginRules,
                    (view, message, sourceOrigin, isMainFrame, replyProxy) -> {
                        // The script only runs in the top frame, so subframe messages are refused.
                        if (!isMainFrame) {
                            ShellLog.warn("download: 忽略来自子框架的消息 origin="
                                    + sourceOrigin);
                            return;
                        }
                        // onMessage only hands off to the io thread, so decoding up to MAX_BYTES
                        // of base64 stays off the main thread.
                        onMessage(message.getData());
                    });
            WebViewCompat.addDocumentStartJavaScript(wv, JS, allowedOriginRules);
            ShellLog.info("download: 管道已装,origin 规则 " + allowedOriginRules.size() + " 条");
        } catch (RuntimeException e) {
            // Failing to install the pipeline only costs downloads.
            ShellLog.error("download: 装管道失败", e);
        }
    }

    // --- wire from the page ------------------------------------------------------

    private void onMessage(String json) {
        submit(() -> {
            DownloadPayload p;
            try {
                // The same MAX_BYTES cap applies here, since page-side checks cannot be relied on.
                p = DownloadPayload.parse(json, MAX_BYTES);
            } catch (IllegalArgumentException e) {
                ShellLog.warn("download: 消息不合法: " + e.getMessage());
                toast(appContext.getString(R.string.download_failed,
                        appContext.getString(R.string.download_reason_bad_payload)));
                return;
            }
            if (p.isFailure()) {
                ShellLog.warn("download: 页面侧失败: " + p.error);
                // The cap is shown in MiB: 16 * 1024 * 1024 / (1024 * 1024) = 16.
                String reason = "too-large".equals(p.error)
                        ? appContext.getString(R.string.download_reason_too_large,
                                MAX_BYTES / (1024 * 1024))
                        : appContext.getString(R.string.download_reason_fetch_failed);
                toast(appContext.getString(R.string.download_failed, reason));
                return;
            }

            String name = DownloadNaming.sanitize(p.name, System.currentTimeMillis());
            String mime = DownloadNaming.mimeFor(name, p.mime);
            enqueue(new Job(name, mime, p.bytes));
        });
    }

    // --- where it lands ----------------------------------------------------------

    /**
     * Below Android 10 without the storage permission, the permission is asked once,
     * on the main thread, and jobs wait for the answer. Once it has been asked, later
     * jobs without the permission land in the private directory.
     */
    private void enqueue(Job j) {
        // From Android 10 (Q), no permission is needed, so the file goes straight to the public
        // directory.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                || hasStoragePermission()) {
            write(j, true);
            return;
        }
        // The flag is volatile because it is read here on the io thread and written on the main
        // thread.
        if (permissionAsked) {
            write(j, false);
            return;
        }
        // The queue and the launcher are touched only on the main thread.
        main.post(() -> {
            waitingForPermission.addLast(j);
            if (permissionAsked) return;   // already asked; the pending answer covers this job
            permissionAsked = true;
            permission.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        });
    }

    /**
     * Every waiting job takes this one answer. A denial sends them all to the private directory.
     */
    private void onPermissionResult(boolean granted) {   // main thread
        if (!granted) ShellLog.info("download: 用户拒了存储权限,退回应用私有目录");
        Job j;
        // Drains completely, so later jobs never find stale entries.
        while ((j = waitingForPermission.pollFirst()) != null) {
            write(j, granted);
        }
    }

    private boolean hasStoragePermission() {
        return ContextCompat.checkSelfPermission(appContext,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    private void write(Job j, boolean publicDir) {
        // The save runs on the io thread.
        submit(() -> {
            DownloadStore.Result r;
            try {
                r = DownloadStore.save(appContext, j.name, j.mime, j.bytes, publicDir);
            } catch (Exception e) {
                ShellLog.error("download: 落盘失败 " + j.name, e);
                toast(appContext.getString(R.string.download_failed,
                        appContext.getString(R.string.download_reason_write_failed)));
                return;
            }
            ShellLog.info("download: 已保存 " + r.displayName + " public=" + r.publicDir);
            toast(r.publicDir
                    ? appContext.getString(R.string.download_saved, r.displayName)
                    : appContext.getString(R.string.download_saved_private, r.displayName));
            // The notification is built and posted on the main thread.
            main.post(() -> notifySaved(r, j.mime));
        });
    }

    /**
     * Notifies about a saved file.
     *
     * <p>Best-effort: a denied post is swallowed silently, the file is already saved.
     */
    private void notifySaved(DownloadStore.Result r, String mime) {
        NotificationManager nm = appContext.getSystemService(NotificationManager.class);
        if (nm == null) return;

        // Recreating an existing channel only updates its name and description, so calling this on
        // every save is harmless.
        NotificationChannel ch = new NotificationChannel(CHANNEL_ID,
                appContext.getString(R.string.notif_channel_downloads),
                NotificationManager.IMPORTANCE_LOW);
        ch.setDescription(appContext.getString(R.string.notif_channel_downloads_desc));
        nm.createNotificationChannel(ch);

        NotificationCompat.Builder b = new NotificationCompat.Builder(appContext, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_notify)
                .setContentTitle(appContext.getString(R.string.notif_download_done))
                .setContentText(r.displayName)
                .setSubText(appContext.getString(r.publicDir
                        ? R.string.notif_download_where
                        : R.string.notif_download_where_private))
                .setAutoCancel(true);

        // Tapping the notice opens the saved file, when some app can show it.
        int id = NOTIFICATION_ID.getAndIncrement();
        // The notification id doubles as the request code. Each notice therefore keeps its own
        // intent, and FLAG_UPDATE_CURRENT cannot overwrite an earlier one's file.
        PendingIntent open = openIntent(id, r.uri, mime);
        if (open != null) b.setContentIntent(open);

        try {
            NotificationManagerCompat.from(appContext).notify(id, b.build());
        } catch (SecurityException ignored) {
            // Notification permission withheld: the file is saved anyway.
        }
    }

    /** Null when there is no URI or no app that can open it. */
    private PendingIntent openIntent(int id, Uri uri, String mime) {
        if (uri == null) return null;
        Intent view = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, mime)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // With no handler, the notice gets no tap action rather than one that opens nothing.
        if (view.resolveActivity(appContext.getPackageManager()) == null) return null;
        // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later.
        return PendingIntent.getActivity(appContext, id, view,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private void submit(Runnable r) {
        try {
            io.execute(r);
        } catch (RejectedExecutionException ignored) {
            // The executor was shut down with the activity; the save is dropped.
            ShellLog.warn("download: 落盘线程已关闭,丢弃这次下载");
        }
    }

    private void toast(String msg) {
        // Toasts need a Looper thread, and the io thread has none, so every toast goes through
        // main.
        main.post(() -> Toast.makeText(appContext, msg, Toast.LENGTH_LONG).show());
    }

    /** Scheme only: the rest of a data: URL is the whole payload. */
    private static String schemeOf(String url) {
        if (url == null) return "null";
        int i = url.indexOf(':');
        // A leading colon or no colon at all gives "?".
        return i > 0 ? url.substring(0, i) : "?";
    }

    /**
     * Holds the decoded bytes, by reference, until write has finished with them.
     */
    private static final class Job {
        final String name;
        final String mime;
        final byte[] bytes;

        Job(String name, String mime, byte[] bytes) {
            this.name = name;
            this.mime = mime;
            this.bytes = bytes;
        }
    }
}
