/*
 * Decides after a default-network change whether to rerun line selection, returning true only when
 * repick actually ran. It always clears the DNS cache first; a missing repick means nothing more
 * happens. A blank origin re-elects at once, and otherwise the origin must fail two probes
 * separated by a pause. The package-private overload takes the Pause so Thread.sleep can be
 * replaced.
 */
package live.chunshui.app;

/**
 * 默认网络变化后是否重新选路的判定:
 *   1. 先清 DNS 缓存;
 *   2. 没有在役线路 → 直接重选;
 *   3. 当前线路探活成功 → 不重选;
 *   4. 等待 {@link #RECONFIRM_MS} 后再探一次, 仍失败才重选.
 */
public final class LineRecheck {

    /** 两次探活之间的间隔. */
    static final long RECONFIRM_MS = 3000L;

    private LineRecheck() {}

    /**
     * 该线路此刻是否可达.
     */
    public interface Probe {
        boolean isAlive(String origin);
    }

    /**
     * 网络变化后要清掉的 DNS 缓存.
     */
    public interface DnsCache {
        void clear();
    }

    /**
     * 两次探活之间的等待; 被中断返回 false, 本轮不再继续.
     */
    public interface Pause {
        /**
         * Re-sets the interrupt flag so callers further up still see the interruption.
         */
        Pause SLEEP = millis -> {
            try {
                Thread.sleep(millis);
                return true;
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        };

        boolean pause(long millis);
    }

    /**
     * 跑一次判定.
     *
     * @return true = 这轮重新选路了.
     */
    public static boolean run(DnsCache dns, Probe probe, String origin, Runnable repick) {
        return run(dns, probe, origin, repick, Pause.SLEEP);
    }

    /**
     * 同 {@link #run(DnsCache, Probe, String, Runnable)}, 等待方式可替换.
     */
    static boolean run(DnsCache dns, Probe probe, String origin, Runnable repick, Pause pause) {
        dns.clear();
        // DNS is cleared even when there is nothing to rerun, and the result is then false.
        if (repick == null) return false;
        if (origin == null || origin.trim().isEmpty()) {
            ShellLog.info("net: 默认网络变了,而当前没有在役线路 — 直接重新选路");
            repick.run();
            return true;
        }
        if (probe.isAlive(origin)) return false;
        // An interrupted pause ends the check with no second probe and no re-election.
        if (!pause.pause(RECONFIRM_MS)) return false;
        if (probe.isAlive(origin)) {
            ShellLog.info("net: 默认网络变了,第一发探活失败、第二发活着 — 不重选");
            return false;
        }
        ShellLog.info("net: 默认网络变了,当前线路在新网络上连续两发探活失败 — 重新选路");
        repick.run();
        return true;
    }
}
