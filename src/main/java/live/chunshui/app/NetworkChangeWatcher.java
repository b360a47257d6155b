/*
 * Watches the system default network and, once a change has settled for SETTLE_MS, calls one
 * listener on a dedicated daemon thread. register builds a TransportChange filter, a pending flag
 * and a single-thread executor, and joins them in one NetworkCallback. manager, callback and
 * worker are stored only after the system accepts that callback, and every read or write of them
 * holds the class lock. Each capability change must pass the transport filter and then the pending
 * flag; a task then waits out the settle period and checks that its callback is still the
 * registered one before notifying. unregister clears all three fields, so a later register starts
 * fresh.
 */
package live.chunshui.app;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 默认网络一变，稳定片刻后通知调用方复核当前线路。
 *
 * <p>注册默认网络回调；同一条网络、传输位图也没变的重复回调由 {@link TransportChange} 丢弃。
 *
 * <h3>防抖的两层语义</h3>
 * <ul>
 *   <li><b>合并</b>：一次切网里 {@code onCapabilitiesChanged} 会触发多次。{@code pending}
 *       让同一时刻只排一个等待中的延迟任务。</li>
 *   <li><b>稳定期</b>：回调触发 ≠ 已连上。真正复核前先等 {@link #SETTLE_MS}，再通知调用方。</li>
 * </ul>
 */
public final class NetworkChangeWatcher {

  /** 切网后等系统收敛再复核的时长。见类注释"稳定期"。 */
  static final long SETTLE_MS = 2_000;

  @Nullable private static ConnectivityManager manager;
  @Nullable private static ConnectivityManager.NetworkCallback callback;
  @Nullable private static ExecutorService worker;

  private NetworkChangeWatcher() {}

  /** 变更通知。在 {@link #SETTLE_MS} 稳定期之后、单线程语义下触发。 */
  public interface OnChanged {
    void onDefaultNetworkChanged();
  }

  /**
   * 注册默认网络监听。幂等：已注册则直接返回，避免回调叠加。
   *
   * <p>{@code listener.onDefaultNetworkChanged()} 在稳定期之后、专用线程上调用。
   */
  public static synchronized void register(Context ctx, OnChanged listener) {
    // Checking the static callback under the class lock turns a second call into a no-op that
    // ignores its listener; a different listener only takes effect after unregister.
    if (callback != null) return;

    ConnectivityManager cm =
        ctx.getApplicationContext().getSystemService(ConnectivityManager.class);
    if (cm == null) {
      ShellLog.warn("net: \u62ff\u4e0d\u5230 ConnectivityManager \u2014 \u6362\u7f51\u5c06\u4e0d\u88ab\u611f\u77e5");
      return;
    }

    // The filter, the flag and the executor are local to this registration, so registering again
    // after unregister starts without any record of earlier networks.
    TransportChange change = new TransportChange();
    // 合并标志：一次切网只排一个等待中的稳定期任务。见类注释"合并"。
    AtomicBoolean pending = new AtomicBoolean(false);
    // The executor exists before the callback is registered, which is why the failure path below
    // has to shut it down itself.
    ExecutorService pool =
        Executors.newSingleThreadExecutor(
            r -> {
              Thread t = new Thread(r, "net-change");
              t.setDaemon(true); // 别拖住进程退出
              return t;
            });

    ConnectivityManager.NetworkCallback cb =
        new ConnectivityManager.NetworkCallback() {
          @Override
          public void onCapabilitiesChanged(
              @NonNull Network network, @NonNull NetworkCapabilities caps) {
            int transports = transportBits(caps);
            // observe receives the network handle together with the transport bitmap; a false
            // result ends the callback here, before the pending flag is touched.
            if (!change.observe(network.getNetworkHandle(), transports)) return;
            // 合并：compareAndSet 只放行第一个。后续回调在上一个稳定期还没跑完前直接丢弃。
            if (!pending.compareAndSet(false, true)) return;
            ShellLog.debug(
                "net: \u9ed8\u8ba4\u7f51\u7edc\u53d8\u4e86(transport=" + transports + ")\u2014 \u590d\u6838\u5f53\u524d\u7ebf\u8def");
            pool.execute(
                () -> {
                  // 稳定期复用 LineRecheck 的 Pause；等待没走完就不复核。
                  boolean settled = LineRecheck.Pause.SLEEP.pause(SETTLE_MS);
                  // The flag is cleared only after the wait, so changes that arrive during those
                  // two seconds are dropped rather than queued, and the first change after this
                  // point schedules a new wait.
                  pending.set(false);
                  // 稳定期里已退订（或已换成新回调）也别复核。
                  if (!settled || !isRegistered(this)) return;
                  try {
                    listener.onDefaultNetworkChanged();
                  } catch (RuntimeException e) {
                    // 不让一次复核失败掐掉回调线程
                    ShellLog.error("net: \u6362\u7f51\u5904\u7406\u5931\u8d25", e);
                  }
                });
          }
        };

    try {
      cm.registerDefaultNetworkCallback(cb);
    } catch (RuntimeException e) {
      // SecurityException 等（权限缺失）——不阻断启动，只是失去感知
      pool.shutdownNow();
      ShellLog.error("net: \u6ce8\u518c\u7f51\u7edc\u56de\u8c03\u5931\u8d25 \u2014 \u6362\u7f51\u5c06\u4e0d\u88ab\u611f\u77e5", e);
      return;
    }
    // The static fields are written only after registration succeeds, so callback != null means
    // the system is holding this callback.
    manager = cm;
    callback = cb;
    worker = pool;
    ShellLog.debug("net: \u5df2\u8ba2\u9605\u9ed8\u8ba4\u7f51\u7edc\u53d8\u5316");
  }

  private static synchronized boolean isRegistered(ConnectivityManager.NetworkCallback cb) {
    return callback == cb;
  }

  /** 退订。未注册则空操作。 */
  public static synchronized void unregister() {
    ConnectivityManager cm = manager;
    ConnectivityManager.NetworkCallback cb = callback;
    if (cm != null && cb != null) {
      try {
        cm.unregisterNetworkCallback(cb);
      } catch (RuntimeException e) {
        ShellLog.error("net: \u9000\u8ba2\u7f51\u7edc\u56de\u8c03\u5931\u8d25", e);
      }
    }
    ExecutorService pool = worker;
    // shutdown, unlike shutdownNow, lets an already queued settle task run; that task then finds
    // callback null in isRegistered and skips the listener.
    if (pool != null) pool.shutdown();
    manager = null;
    callback = null;
    worker = null;
  }

  /** 把传输类型压成位图，供 {@link TransportChange} 比对。 */
  static int transportBits(@Nullable NetworkCapabilities caps) {
    if (caps == null) return 0;
    int bits = 0;
    int[] transports = {
      NetworkCapabilities.TRANSPORT_WIFI,
      NetworkCapabilities.TRANSPORT_CELLULAR,
      NetworkCapabilities.TRANSPORT_ETHERNET,
      NetworkCapabilities.TRANSPORT_BLUETOOTH,
      NetworkCapabilities.TRANSPORT_VPN,
      NetworkCapabilities.TRANSPORT_WIFI_AWARE,
    };
    for (int t : transports) {
      // Each transport constant picks its own bit, so a network that is both Wi-Fi and VPN yields
      // a different value from Wi-Fi alone.
      if (caps.hasTransport(t)) bits |= 1 << t;
    }
    return bits;
  }
}
