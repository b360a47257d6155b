package live.chunshui.app;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * 线路选举: 所有候选同时探活, 总时长受 budget 的外层截止约束; 存活者中 priority 最小的当选.
 * 全灭时, 刚送来配置的 origin (requestFloor) 若在候选之中则当选; 否则结果为空.
 */
public final class EndpointElection {

    /** 一个候选的探活结果. */
    public static final class Outcome {
        public final RemoteConfig.Endpoint endpoint;
        public final boolean alive;

        public Outcome(RemoteConfig.Endpoint endpoint, boolean alive) {
            this.endpoint = endpoint;
            this.alive = alive;
        }
    }

    /** 选举结果; origin 为 null 即为空. */
    public static final class Result {
        public final String origin;
        public final List<Outcome> outcomes;
        public final int probed;
        public final int alive;

        public Result(String origin, List<Outcome> outcomes) {
            this.origin = origin;
            this.outcomes = Collections.unmodifiableList(outcomes);
            this.probed = outcomes.size();
            int n = 0;
            for (Outcome o : outcomes) if (o.alive) n++;
            this.alive = n;
        }

        public boolean isEmpty() { return origin == null; }
    }

    private final ReachabilityProbe probe;
    private final ReachBudget budget;

    public EndpointElection(ReachabilityProbe probe, ReachBudget budget) {
        this.probe = probe;
        this.budget = budget;
    }

    /**
     * @param candidates   按 priority 升序的候选.
     * @param requestFloor 全灭时的保底 origin, 只在它属于候选时采用; 可为 null.
     */
    public Result elect(List<RemoteConfig.Endpoint> candidates, String requestFloor) {
        List<Outcome> outcomes = new ArrayList<>(candidates.size());
        if (candidates.isEmpty()) return new Result(null, outcomes);
        ExecutorService pool = Executors.newFixedThreadPool(candidates.size(), r -> {
            Thread t = new Thread(r, "election-probe");
            t.setDaemon(true);
            return t;
        });
        List<Callable<Boolean>> tasks = new ArrayList<>(candidates.size());
        for (RemoteConfig.Endpoint e : candidates) tasks.add(() -> probe.isAlive(e.url));
        List<Future<Boolean>> futures = null;
        try {
            // invokeAll 到外层截止为止, 没跑完的被取消, 按不可达计.
            futures = pool.invokeAll(tasks, budget.outerDeadlineSeconds, TimeUnit.SECONDS);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        } finally {
            pool.shutdownNow();
        }
        RemoteConfig.Endpoint best = null;
        for (int i = 0; i < candidates.size(); i++) {
            RemoteConfig.Endpoint e = candidates.get(i);
            boolean alive = futures != null && isTrue(futures.get(i));
            outcomes.add(new Outcome(e, alive));
            if (alive && (best == null || e.priority < best.priority)) best = e;
        }
        if (best != null) return new Result(best.url, outcomes);
        if (requestFloor != null) {
            for (RemoteConfig.Endpoint e : candidates) {
                if (requestFloor.equals(e.url)) {
                    ShellLog.warn("election: nothing alive — keeping " + requestFloor
                            + ", which has just served the config");
                    return new Result(e.url, outcomes);
                }
            }
        }
        return new Result(null, outcomes);
    }

    private static boolean isTrue(Future<Boolean> f) {
        if (f.isCancelled()) return false;
        try {
            return Boolean.TRUE.equals(f.get());
        } catch (Exception e) {
            return false;
        }
    }

    /** 去掉本次会话里 WebView 拒过证书的端点. */
    public static List<RemoteConfig.Endpoint> excluding(List<RemoteConfig.Endpoint> endpoints,
                                                        Collection<String> rejectedOrigins) {
        List<RemoteConfig.Endpoint> kept = new ArrayList<>(endpoints.size());
        for (RemoteConfig.Endpoint e : endpoints) {
            if (!rejectedOrigins.contains(e.url)) kept.add(e);
        }
        return kept;
    }
}
