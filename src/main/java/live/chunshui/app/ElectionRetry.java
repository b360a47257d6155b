package live.chunshui.app;

/** 选路为空时的重试: 最多两次, 先等 2 s 再等 4 s. */
public final class ElectionRetry {

    static final int MAX_RETRIES = 2;
    static final long FIRST_BACKOFF_MS = 2_000L;

    private ElectionRetry() {}

    /** attempt 从 1 数起; 只有空结果才重试. */
    public static boolean shouldRetry(int attempt, boolean resultIsEmpty) {
        return resultIsEmpty && attempt <= MAX_RETRIES;
    }

    /** 第 1 次重试前等 2 s, 第 2 次等 4 s. */
    public static long backoffMillisAfter(int attempt) {
        return FIRST_BACKOFF_MS * attempt;
    }
}
