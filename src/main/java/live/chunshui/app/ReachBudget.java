/*
 * Holds five timeouts, in seconds, for one probe path, and the constructor rejects any combination
 * in which an inner wait could outlast the layer around it. The DNS worst wait and the race window
 * are both derived from the DoH query timeout, and the shared presets TIGHT and WIDE pass these
 * checks.
 */
package live.chunshui.app;

/**
 * 探测路径的网络预算（秒）：DoH 查询、TCP connect、读、整次调用、外层截止。
 *
 * <p>构造时校验各层互相包得住：整次调用预算必须覆盖 DNS 最坏等待 + connect + read，
 * 外层截止不得早于整次调用预算，免得把一次仍可能成功的调用提前取消。
 */
public final class ReachBudget {

  /**
   * DNS worst wait 2+2=4, plus connect 2 and read 2, fills the 8-second call exactly, and the
   * 9-second outer deadline covers it.
   */
  public static final ReachBudget TIGHT = new ReachBudget(2, 2, 2, 8, 9);
  /**
   * DNS worst wait 5+2=7, plus 4 and 4, is exactly 15, with 16 outside it.
   */
  public static final ReachBudget WIDE = new ReachBudget(5, 4, 4, 15, 16);

  /** 每组 DNS 查询的超时。 */
  public final int dohQuerySeconds;

  /** TCP connect 预算。 */
  public final int connectSeconds;

  /** 读超时预算。 */
  public final int readSeconds;

  /**
   * 整次调用的预算。见 {@link #ReachBudget} 构造方法——它必须覆盖各分量的最坏值之和。
   */
  public final int callSeconds;

  /** 外层截止。不得小于 {@link #callSeconds}。 */
  public final int outerDeadlineSeconds;

  public ReachBudget(
      int dohQuerySeconds,
      int connectSeconds,
      int readSeconds,
      int callSeconds,
      int outerDeadlineSeconds) {
    // callSeconds and outerDeadlineSeconds have no floor here, but the checks below force the call
    // to at least 5 seconds (3 + 1 + 1) and the outer deadline to at least the call.
    if (dohQuerySeconds < 1 || connectSeconds < 1 || readSeconds < 1) {
      throw new IllegalArgumentException("every budget component must be at least one second");
    }
    this.dohQuerySeconds = dohQuerySeconds;
    this.connectSeconds = connectSeconds;
    this.readSeconds = readSeconds;
    this.callSeconds = callSeconds;
    // The fields are assigned before the sum check because dnsWorstWaitSeconds reads
    // dohQuerySeconds.
    this.outerDeadlineSeconds = outerDeadlineSeconds;

    // 整次调用必须容得下 DNS 最坏等待 + connect + read。
    if (callSeconds < dnsWorstWaitSeconds() + connectSeconds + readSeconds) {
      throw new IllegalArgumentException(
          "call budget "
              + callSeconds
              + "s must cover DNS "
              + dnsWorstWaitSeconds()
              + "s + connect "
              + connectSeconds
              + "s + read "
              + readSeconds
              + "s = "
              + (dnsWorstWaitSeconds() + connectSeconds + readSeconds)
              + "s");
    }

    // 外层截止必须包住整次调用，否则会取消一次仍可能成功的调用。
    if (outerDeadlineSeconds < callSeconds) {
      throw new IllegalArgumentException(
          "outer deadline "
              + outerDeadlineSeconds
              + "s must not cancel a call that may still take "
              + callSeconds
              + "s");
    }
  }

  /** DNS 最坏等待 = 查询预算 + 2 秒。 */
  public int dnsWorstWaitSeconds() {
    return dohQuerySeconds + 2;
  }

  /** 竞速窗口 = {@link #dnsWorstWaitSeconds()} − 1。 */
  public int dnsRaceWindowSeconds() {
    // Computed directly as query + 1, which is one second under the worst wait; for WIDE that is 6
    // against 7.
    return dohQuerySeconds + 1;
  }

  @Override
  public String toString() {
    return "ReachBudget{"
        + "doh="
        + dohQuerySeconds
        + "s"
        + " dnsWorst="
        + dnsWorstWaitSeconds()
        + "s"
        + " connect="
        + connectSeconds
        + "s"
        + " read="
        + readSeconds
        + "s"
        + " call="
        + callSeconds
        + "s"
        + " outer="
        + outerDeadlineSeconds
        + "s}";
  }
}
