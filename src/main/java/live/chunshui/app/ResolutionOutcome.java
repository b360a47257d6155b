package live.chunshui.app;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One complete DNS race: raw per-source answers in, keep/block decision out.
 *
 * <p>{@link #classify} is a pure function over plain lists with no DNS, no sockets and
 * no Android inside it.
 *
 * <p>The type exists for the one fact a bare {@code List<InetAddress>} hides: <b>an
 * empty answer means two different things.</b> Either a resolver answered and every
 * address it offered was refused, or no resolver answered at all. The two are kept
 * apart here.
 */
public final class ResolutionOutcome {

    /** The usable addresses, in source order. May be empty. */
    public final List<InetAddress> clean;

    /**
     * True only if at least one resolver answered and offered something we refused.
     *
     * <p>This is deliberately not "the list is empty": a total failure stays
     * distinguishable from an answer we blocked.
     */
    public final boolean sawBogus;

    /**
     * True if any resolver returned a non-empty answer, whatever that answer turned out
     * to be once filtered.
     */
    public final boolean anyAnswered;

    /**
     * Whether the race timed out, as reported by the caller. Combined with an empty
     * {@link #clean} in {@link #degradeReason()} it gives {@code resolver_timeout}
     * instead of {@code all_resolvers_failed}.
     *
     * <p>A timeout never makes a sinkhole verdict on its own: {@link #sawBogus} comes
     * only from answers that actually arrived. This flag adds nothing to
     * {@link #degradeReason()} once {@code clean} is non-empty.
     */
    public final boolean timedOut;

    private ResolutionOutcome(List<InetAddress> clean, boolean sawBogus,
            boolean anyAnswered, boolean timedOut) {
        // The list is only ever the fresh one built in classify, and nothing else keeps a
        // reference to it, so clean cannot change after construction.
        this.clean = Collections.unmodifiableList(clean);
        this.sawBogus = sawBogus;
        this.anyAnswered = anyAnswered;
        this.timedOut = timedOut;
    }

    /** Classify a set of independent per-source answers, timeout not reported. */
    public static ResolutionOutcome classify(List<List<InetAddress>> answers) {
        return classify(answers, false);
    }

    /**
     * Classify a set of independent per-source answers.
     *
     * <p>An answer that is {@code null} or empty is ignored here, which is why
     * {@code anyAnswered} is tracked rather than assumed.
     *
     * <p>{@code timedOut} is passed through verbatim; it never turns an empty filter
     * into a sinkhole on its own (see {@link #sawBogus}).
     */
    public static ResolutionOutcome classify(List<List<InetAddress>> answers, boolean timedOut) {
        List<InetAddress> clean = new ArrayList<>();
        boolean sawBogus = false;
        boolean anyAnswered = false;
        if (answers != null) {
            for (List<InetAddress> answer : answers) {
                // A null or empty answer sets neither flag, so a resolver that returned nothing
                // can never produce a sinkhole verdict.
                if (answer == null || answer.isEmpty()) continue;
                anyAnswered = true;
                List<InetAddress> kept = AddressFilter.keepUsable(answer);
                // A partial drop still sets sawBogus. For example, 3 offered and 1 refused keeps
                // 2; isSinkhole() stays false because clean is non-empty.
                if (kept.size() < answer.size()) sawBogus = true;
                // Addresses are appended in source order, and duplicates across sources are kept.
                clean.addAll(kept);
            }
        }
        return new ResolutionOutcome(clean, sawBogus, anyAnswered, timedOut);
    }

    /**
     * True only when we positively saw an address we refused and nothing usable is
     * left.
     *
     * <p>A total failure is not this.
     */
    public boolean isSinkhole() {
        // Both parts are needed. An empty clean alone also covers a race where nothing answered.
        return sawBogus && clean.isEmpty();
    }

    /**
     * 降級原因：有可用地址時返回 {@code null}（未降級）。
     *
     * <p>{@link #clean} 非空 → 正常（即便有 bogus 被濾也是如此：clean 是仍可用的地址）。
     */
    public String degradeReason() {
        // Any usable address wins over sawBogus and timedOut.
        if (!clean.isEmpty()) return null;
        // Checked before the timeout, so a refused answer that did arrive outranks a timeout.
        if (isSinkhole()) return "sinkhole_filtered";
        // 逾時先於「全部失敗」判斷。
        if (timedOut) return "resolver_timeout";
        // Reached only when no resolver returned a non-empty answer: a non-empty answer with
        // nothing kept would have set sawBogus.
        return "all_resolvers_failed";
    }
}
