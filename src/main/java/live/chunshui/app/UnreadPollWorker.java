package live.chunshui.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.webkit.CookieManager;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.concurrent.TimeUnit;

import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * 后台轮询未读消息数: 每 15 分钟一次 (需联网), 有新消息就发一条通知, 点开进 App.
 * 未同意或没有选中的线路时什么都不做.
 */
public final class UnreadPollWorker extends Worker {

    private static final String WORK_NAME = "unread-poll";
    private static final String PATH = "/v1/notifications/unread";
    static final String CHANNEL_ID = "messages";
    private static final int NOTIFICATION_ID = 1;

    public UnreadPollWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    /** 排一个唯一的周期任务; 已排过就保持原样. */
    public static void schedule(Context context) {
        PeriodicWorkRequest req = new PeriodicWorkRequest.Builder(
                UnreadPollWorker.class, 15, TimeUnit.MINUTES)
                .setConstraints(new Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build();
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, req);
    }

    @NonNull
    @Override
    public Result doWork() {
        Context ctx = getApplicationContext();
        ShellPrefs prefs = new ShellPrefs(ctx);
        // 后台进程里门闩可能还没开过, 先从偏好恢复.
        ConsentGate.restore(prefs);
        String origin = prefs.getElectedOrigin();
        if (!ConsentGate.isGranted() || origin == null || origin.isEmpty()) return Result.success();
        try {
            Request.Builder rb = new Request.Builder().url(origin + PATH).get();
            String cookies = CookieManager.getInstance().getCookie(origin);
            if (cookies != null) rb.header("Cookie", cookies);
            try (Response resp = ReachabilityProbe.clientFor(ShellNetwork.resolver(),
                    ReachBudget.WIDE, ShellUserAgent.marker()).newCall(rb.build()).execute()) {
                if (!resp.isSuccessful()) {
                    ShellLog.debug("unread: HTTP " + resp.code());
                    return Result.success();
                }
                int unread = new JSONObject(resp.body().string()).optInt("unread", 0);
                if (unread > 0) notifyUnread(ctx, unread);
            }
        } catch (Exception e) {
            // 轮询失败就等下一轮.
            ShellLog.debug("unread: poll failed (" + e + ")");
        }
        return Result.success();
    }

    private static void notifyUnread(Context ctx, int unread) {
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        if (nm == null) return;
        NotificationChannel ch = new NotificationChannel(CHANNEL_ID,
                ctx.getString(R.string.notif_channel_messages),
                NotificationManager.IMPORTANCE_DEFAULT);
        ch.setDescription(ctx.getString(R.string.notif_channel_messages_desc));
        nm.createNotificationChannel(ch);

        // 点通知打开 App: 任务已在就带到前台.
        Intent launch = new Intent(ctx, GateActivity.class)
                .setAction(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent open = PendingIntent.getActivity(ctx, 0, launch,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_notify)
                .setContentTitle(ctx.getString(R.string.notif_new_messages_title))
                .setContentText("你有 " + unread + " 条新消息")
                .setContentIntent(open)
                .setAutoCancel(true);
        try {
            NotificationManagerCompat.from(ctx).notify(NOTIFICATION_ID, b.build());
        } catch (SecurityException ignored) {
            // 通知权限被拒: 不打扰, 下一轮照常轮询.
        }
    }
}
