/*
 * Runs before the main screen: it obtains privacy consent, starts networking, loads the remote
 * config on a background thread and probes candidate endpoints, then either stores the chosen
 * origin and opens MainActivity or shows an error or upgrade page. Control runs onCreate →
 * showPrivacyNotice or begin → the ShellNetwork.start callback → resolveAndLaunch on the single
 * "shell-gate" thread → a runOnUiThread block that calls launchMain or showError. The three
 * volatile flags let network-change callbacks interact with the lifecycle: a change is handled at
 * once only on a foreground retry page and is otherwise deferred. lastConfig and lastElection
 * carry the latest pass into the diagnostics panel and the update offer.
 */
package live.chunshui.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.splashscreen.SplashScreen;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.OkHttpClient;

/*
 * 启动闸门 — 先闸再站.
 *
 *   1. 还没同意 → 出隐私告知页, 拒绝就退出.
 *   2. 同意之后才启动网络并调度后台轮询.
 *   3. 读取远程配置 (网络 / 缓存 / 内置).
 *   4. kill switch 或版本低于下限 → 拒绝加载, 给文案.
 *   5. 对候选端点跑 EndpointElection, 没结果时按 ElectionRetry 放宽重试.
 *   6. 全部不可达 → 错误页 + 重试.
 *   7. 选中 → 交给 MainActivity.
 */
public class GateActivity extends Activity {

    // 仅 debug 入口, 见 ShellGatePolicy.mayReadDebugExtra.
    private static final String EXTRA_POC_CONSENT = "poc_consent";

    /** Debug-only server override. */
    private static final String EXTRA_SERVER_URL  = "poc_server_url";

    /**
     * showError sets this true, while showConnecting and showBlock set it false, so automatic
     * re-election on a network change happens only on the retry page and never on the upgrade
     * block.
     */
    private volatile boolean showingError = false;
    /* onStart 起为 true, onStop 起为 false. */
    private volatile boolean foreground = false;
    /* 不在前台错误页时到达的网络变化, 留到之后补处理. */
    private volatile boolean pendingNetworkChange = false;
    /**
     * Written by resolveAndLaunch on the background thread and read on the UI thread by launchMain
     * and diagnosticsState; this stays null until a pass gets past the config or election step.
     */
    private EndpointElection.Result lastElection;
    private RemoteConfig lastConfig;
    /**
     * Holds String.valueOf of the load source, so the diagnostics panel shows the enum name.
     */
    private String lastConfigSource;

    /**
     * Bound in onCreate; showConnecting, showError and showBlock switch the spinner and hint
     * against the error views.
     */
    private ProgressBar spinner;
    private TextView hint;
    private TextView errorTitle;
    private TextView errorDetail;
    private Button retry;

    /**
     * A single-thread executor, so a retry's resolveAndLaunch queues behind one still running
     * instead of overlapping it.
     */
    private ExecutorService background;
    private ShellPrefs prefs;

    /**
     * Registered in onCreate and cleared in onDestroy; reelect posts onNetworkChanged to the UI
     * thread so the flags and views are touched there.
     */
    private final ShellNetwork.Reelector networkReelector = new ShellNetwork.Reelector() {
        @Override public void reelect() {
            runOnUiThread(GateActivity.this::onNetworkChanged);
        }
        /* 闸门不提供当前线路. */
        @Override public String currentOrigin() { return null; }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // 必须在 super.onCreate 之前安装.
        SplashScreen.installSplashScreen(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gate);
        spinner = findViewById(R.id.gate_spinner);
        hint = findViewById(R.id.gate_hint);
        ((TextView) findViewById(R.id.gate_version)).setText(
                ShellVersion.label(BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE));
        errorTitle = findViewById(R.id.gate_error_title);
        errorDetail = findViewById(R.id.gate_error_detail);
        retry = findViewById(R.id.gate_retry);
        // At first this reruns the election; showBlock later swaps in the update link, and
        // showError puts this listener back.
        retry.setOnClickListener(v -> retryElection());

        // 网络一变就回调 onNetworkChanged, 错误页上会自动重新选路.
        ShellNetwork.setReelector(networkReelector);

        prefs = new ShellPrefs(this);
        CrashReporter.install(prefs, BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE);

        // Named daemon thread, so a stuck probe does not keep the process alive.
        background = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "shell-gate");
            t.setDaemon(true);
            return t;
        });

        // Debug-only 服务器覆盖: 直接定住线路, 视为已同意, pool 和白名单取缓存或内置配置.
        String serverOverride = debugExtra(EXTRA_SERVER_URL);
        // The override path skips the privacy notice, the config fetch and the election.
        // MainActivity opens as soon as the network has started, whatever the proxy flag says.
        if (serverOverride != null && !serverOverride.isEmpty()) {
            prefs.setElectedOrigin(serverOverride);
            ConsentGate.grantForTesting();
            ConsentGate.setPool(cachedOrBuiltinConfig().poolHosts());
            DynamicAllowlist.replace(cachedOrBuiltinConfig().navigableHosts());
            ShellNetwork.start(this, webViewProxied -> launchMain());
            return;
        }

        // 隐私同意闸: 没同意就不往下走.
        ConsentGate.restore(prefs);
        // An extra value of exactly "1" grants consent without the notice, but only when
        // debugExtra lets the extra through.
        if ("1".equals(debugExtra(EXTRA_POC_CONSENT))) ConsentGate.grantForTesting();
        // Consent restored from prefs skips the dialog, so a user who agreed once goes straight to
        // begin.
        if (ConsentGate.isGranted()) begin();
        else showPrivacyNotice();
    }

    private RemoteConfig cachedOrBuiltinConfig() {
        return ShellNetwork.cachedOrBuiltin(this);
    }

    private String debugExtra(String name) {
        // Returns null whenever the policy refuses for this BuildConfig.DEBUG value, so both debug
        // paths fall through to the normal flow.
        if (!ShellGatePolicy.mayReadDebugExtra(BuildConfig.DEBUG)) return null;
        return getIntent().getStringExtra(name);
    }

    /* 隐私告知页: 同意 → 记录并开始; 拒绝 → 退出. */
    private void showPrivacyNotice() {
        // 文字全部放在 consentBody 里, 不用 setMessage.
        ShellDialogs.show(new AlertDialog.Builder(this, R.style.ShellDialog)
                .setTitle(getString(live.chunshui.core.R.string.consent_title,
                        getString(R.string.app_name)))
                .setView(consentBody())
                .setCancelable(false)
                .setPositiveButton(live.chunshui.core.R.string.consent_accept, (d, w) -> {
                    // Consent is recorded before begin, so networking and the poll worker only
                    // start once consent is stored.
                    ConsentGate.grant(prefs);
                    begin();
                })
                .setNegativeButton(live.chunshui.core.R.string.consent_decline,
                        (d, w) -> finish()));
    }

    /** 同意框内容 view: 正文 (HTML) + 协议链接行. */
    private View consentBody() {
        // Converts 24dp to pixels, e.g. density 2.0 gives pad 48 px, with a top padding of 24 px
        // and no bottom padding.
        int pad = Math.round(24 * getResources().getDisplayMetrics().density);
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(pad, pad / 2, pad, 0);

        TextView body = new TextView(this);
        body.setText(Html.fromHtml(
                getString(live.chunshui.core.R.string.consent_message),
                Html.FROM_HTML_MODE_COMPACT));
        body.setLineSpacing(0, 1.25f);
        body.setTextColor(getColor(R.color.platform_ink));
        col.addView(body);

        // 前缀 + 协议名拼成 SpannableString, 协议名段可点.
        String prefix = getString(live.chunshui.core.R.string.consent_agree_prefix);
        String link = getString(live.chunshui.core.R.string.consent_policy_link);
        SpannableString sp = new SpannableString(prefix + link);
        // The span covers only the link text, e.g. a 5-char prefix and a 4-char link give the
        // clickable range [5, 9).
        sp.setSpan(new ClickableSpan() {
            @Override public void onClick(View widget) {
                openPrivacyPolicy();
            }
        }, prefix.length(), prefix.length() + link.length(), 0);

        TextView bodyLink = new TextView(this);
        bodyLink.setText(sp);
        // Without LinkMovementMethod the ClickableSpan never receives taps.
        bodyLink.setMovementMethod(LinkMovementMethod.getInstance());
        bodyLink.setLineSpacing(0, 1.25f);
        bodyLink.setTextColor(getColor(R.color.platform_muted_ink));
        bodyLink.setLinkTextColor(getColor(R.color.platform_coral));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = pad / 2;
        col.addView(bodyLink, lp);
        return col;
    }

    private void openPrivacyPolicy() {
        try {
            // If no activity can handle the view intent, the catch shows a toast instead of
            // crashing the consent dialog.
            startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse(getString(live.chunshui.core.R.string.consent_policy_url)))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException ignored) {
            Toast.makeText(this, live.chunshui.core.R.string.consent_policy_unavailable,
                    Toast.LENGTH_LONG).show();
        }
    }

    private void begin() {
        // Reached only after consent, and again on every retry through retryElection, so the
        // worker is scheduled each time.
        UnreadPollWorker.schedule(this);
        // 网络启动后回调, 在后台线程读配置并选路.
        ShellNetwork.start(this,
                webViewProxied -> background.execute(() -> resolveAndLaunch(webViewProxied)));
    }

    /** 跑在后台线程: 读配置 → 选路. */
    private void resolveAndLaunch(boolean webViewProxied) {
        // May be null; every applyBudget call below is guarded, and the finally block puts the
        // resolver back to WIDE on every exit path.
        DohResolver dnsResolver = ShellNetwork.resolver();
        try {
            if (!webViewProxied) {
                ShellLog.warn("continuing without the in-app proxy — main-frame DNS is the platform's");
            }

            // 配置请求用宽 budget.
            if (dnsResolver != null) dnsResolver.applyBudget(ReachBudget.WIDE);
            // The config client and the resolver both use WIDE, so the fetch gets the loosest
            // limits.
            OkHttpClient configClient = ReachabilityProbe.clientFor(
                    dnsResolver, ReachBudget.WIDE, ShellUserAgent.marker());
            RemoteConfigStore store = new RemoteConfigStore(prefs, configClient, ReachBudget.WIDE);

            showPhase(R.string.gate_phase_config);
            RemoteConfigStore.Loaded loaded = store.load(store.bootstrapCandidates());
            // Only a config just fetched over the network gets the TIGHT budget, e.g. a cached or
            // built-in config keeps WIDE for the first election.
            ReachBudget electionBudget = loaded.source == RemoteConfigStore.Source.NETWORK
                    ? ReachBudget.TIGHT   /* 配置刚从网络拉到, 选路用紧 budget */
                    : ReachBudget.WIDE;   /* 缓存/内置配置, 继续用宽 budget */
            RemoteConfig cfg = loaded.config;
            lastConfig = cfg;
            lastConfigSource = String.valueOf(loaded.source);
            // 只有网络来源的配置才记为最近一次检查更新.
            if (loaded.source == RemoteConfigStore.Source.NETWORK) {
                // Cache or built-in loads leave the last-check time untouched.
                prefs.setLastUpdateCheckMillis(System.currentTimeMillis());
            }
            // Allowlist and pool are replaced before the kill-switch and version checks, so they
            // reflect this config even when loading is refused.
            DynamicAllowlist.replace(cfg.navigableHosts());
            ConsentGate.setPool(cfg.poolHosts());

            // kill switch → 拒绝加载, 给文案.
            if (cfg.killSwitch) {
                ShellLog.warn("kill switch is set in the config — refusing to load the site");
                // The return still runs the finally block, and the UI shows the kill-switch text
                // with the normal retry button.
                runOnUiThread(() -> showError(R.string.gate_error_kill_switch));
                return;
            }

            // 版本低于配置下限 → 拒绝加载, 给升级入口.
            RemoteConfig.UpdateChannel chan = cfg.updateChannelFor(BuildConfig.APPLICATION_ID);
            // Compares this build's version code with the channel floor for this application id; a
            // build below the floor gets showBlock with the channel's download URL.
            if (UpdatePolicy.mustUpgrade(BuildConfig.VERSION_CODE, chan.minSupportedVersion)) {
                ShellLog.warn("build " + BuildConfig.VERSION_CODE + " is below the configured floor "
                        + chan.minSupportedVersion + " — refusing to load the site");
                String updateUrl = chan.downloadUrl;
                runOnUiThread(() -> showBlock(
                        getString(R.string.gate_error_must_upgrade, updateUrl), updateUrl));
                return;
            }

            if (dnsResolver != null) dnsResolver.applyBudget(electionBudget);
            OkHttpClient probeClient = ReachabilityProbe.clientFor(
                    dnsResolver, electionBudget, ShellUserAgent.marker());
            ReachabilityProbe probe = new ReachabilityProbe(probeClient, cfg.probeMagic);

            // 跳过本次会话被 WebView 拒过证书的端点.
            List<RemoteConfig.Endpoint> allCandidates = EndpointElection.excluding(
                    cfg.endpointsByPriority(), MainActivity.SESSION.tlsRejected);
            // Logs how many were dropped, e.g. 5 configured endpoints with 2 TLS-rejected ones
            // leave 3 candidates and log "skipping 2".
            if (allCandidates.size() < cfg.endpointsByPriority().size()) {
                ShellLog.warn("skipping " + (cfg.endpointsByPriority().size() - allCandidates.size())
                        + " origin(s) whose certificate the WebView refused");
            }
            EndpointElection election = new EndpointElection(probe, electionBudget);

            showPhase(R.string.gate_phase_probe);
            // The floor passed to elect comes from which origin served the config and how often
            // the gate was restarted this session.
            String requestFloor = ShellGatePolicy.provenOriginFor(
                    loaded.servedBy, MainActivity.SESSION.gateRestarts);
            EndpointElection.Result result = election.elect(allCandidates, requestFloor);
            // attempt counts retries from 1; each round sleeps backoffMillisAfter(attempt) and
            // re-elects for as long as ElectionRetry.shouldRetry allows it.
            for (int attempt = 1; ElectionRetry.shouldRetry(attempt, result.isEmpty()); attempt++) {
                long waitMs = ElectionRetry.backoffMillisAfter(attempt);
                ShellLog.warn("election found nothing on attempt " + attempt
                        + " — retrying in " + waitMs + "ms");
                try {
                    Thread.sleep(waitMs);
                } catch (InterruptedException ex) {
                    // An interrupt, e.g. from shutdownNow in onDestroy, restores the flag and ends
                    // retrying with the last result, which the isFinishing/isDestroyed guard below
                    // then discards.
                    Thread.currentThread().interrupt();
                    break;
                }
                showPhase(R.string.gate_phase_widen);
                if (dnsResolver != null) dnsResolver.applyBudget(ReachBudget.WIDE);
                // 用宽 budget 重建 client 和 probe 再选一轮.
                probeClient = ReachabilityProbe.clientFor(dnsResolver, ReachBudget.WIDE, ShellUserAgent.marker());
                election = new EndpointElection(new ReachabilityProbe(probeClient, cfg.probeMagic),
                        ReachBudget.WIDE);
                result = election.elect(allCandidates, requestFloor);
                if (!result.isEmpty()) {
                    ShellLog.info("election succeeded on retry " + attempt);
                }
            }

            // Stored even when empty, so the diagnostics panel can list every dead outcome.
            lastElection = result;
            // Telemetry and crash flush reuse the last probe client, i.e. the WIDE one if any
            // retry happened.
            ProbeTelemetry.submit(result, ProbeTelemetry.lookupFrom(ShellNetwork.resolver()),
                    probeClient);
            CrashReporter.flush(prefs, result.origin, probeClient);

            // Copied into an effectively final local because result is reassigned in the loop and
            // the lambda cannot capture it.
            EndpointElection.Result electedResult = result;
            runOnUiThread(() -> {
                // A gate the user left, or that a rotation replaced, stores and launches nothing.
                if (isFinishing() || isDestroyed()) return;
                if (electedResult.isEmpty()) {
                    ShellLog.warn("no reachable endpoint among " + electedResult.probed + " candidate(s)");
                    showError(R.string.gate_error_all_unreachable);
                } else {
                    // The origin is persisted before launchMain, and only for a non-empty result.
                    prefs.setElectedOrigin(electedResult.origin);
                    ShellLog.info("elected " + electedResult.origin + " (" + electedResult.alive + " of "
                            + electedResult.probed + " alive)");
                    launchMain();
                }
            });
        } catch (RuntimeException ex) {
            // Only RuntimeExceptions are turned into the startup error page.
            ShellLog.error("startup failed", ex);
            runOnUiThread(() -> showError(R.string.gate_error_startup));
        } finally {
            // 离开时把 resolver 恢复为宽 budget.
            if (dnsResolver != null) dnsResolver.applyBudget(ReachBudget.WIDE);
        }
    }

    private boolean openedForDiagnostics() {
        // The extra is only checked for presence; its value is ignored.
        return getIntent() != null && getIntent().hasExtra("live.chunshui.app.OPEN_DIAGNOSTICS");
    }

    /* 为诊断打开时先出诊断面板; 否则进入 MainActivity 并带上更新提示. */
    private void launchMain() {
        if (openedForDiagnostics()) {
            // Removing the extra means the next launchMain, e.g. after switchToLine picks a line,
            // opens MainActivity instead of reopening the panel.
            getIntent().removeExtra("live.chunshui.app.OPEN_DIAGNOSTICS");
            // Hides any error views behind the sheet and clears showingError.
            showConnecting();
            DiagnosticsSheet.show(this, diagnosticsState(), this::switchToLine);
            return;
        }
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        // The update offer is computed from the last config plus the stored dismissal version and
        // time, relative to the current clock.
        MainActivity.putUpdateOffer(intent,
                UpdateOffer.from(lastConfig, BuildConfig.APPLICATION_ID, BuildConfig.VERSION_CODE,
                        prefs.dismissedUpdateVersion(), prefs.dismissedUpdateAtMillis(),
                        System.currentTimeMillis()));
        startActivity(intent);
        finish();
        // Called after startActivity and finish so neither the open nor the close animates.
        overridePendingTransition(0, 0);
    }

    /*
     * 网络变化: 前台错误页上立即重新选路, 其他时候记下, 等 onStart 或 showError 时再处理.
     */
    private void onNetworkChanged() {
        // A gate that is already closing ignores the change and does not record it.
        if (isFinishing() || isDestroyed()) return;
        // Off the retry page or in the background the change is only remembered; onStart or
        // showError replays it later.
        if (!showingError || !foreground) {
            pendingNetworkChange = true;
            return;
        }
        pendingNetworkChange = false;
        ShellLog.info("gate: 网络换了,自动重试选路");
        retryElection();
    }

    @Override
    protected void onStart() {
        super.onStart();
        foreground = true;
        // Replays a change that arrived while stopped; it only acts if the retry page is showing.
        if (pendingNetworkChange) onNetworkChanged();
    }

    @Override
    protected void onStop() {
        // Cleared before super.onStop, so a change posted during stop is deferred.
        foreground = false;
        super.onStop();
    }

    /* 重试时也清掉本次会话的证书拒绝名单. */
    private void retryElection() {
        // Clearing the session's TLS rejections lets endpoints the WebView refused be probed again
        // on this retry.
        MainActivity.SESSION.tlsRejected.clear();
        showConnecting();
        begin();
    }

    /* 收起错误文本, 回到转圈 + 提示. */
    private void showConnecting() {
        showingError = false;
        spinner.setVisibility(View.VISIBLE);
        hint.setVisibility(View.VISIBLE);
        errorTitle.setVisibility(View.GONE);
        errorDetail.setVisibility(View.GONE);
        retry.setVisibility(View.GONE);
    }

    /* 诊断面板用的状态快照. */
    private Diagnostics.State diagnosticsState() {
        Diagnostics.State s = new Diagnostics.State();
        s.appVersion = BuildConfig.VERSION_NAME;
        s.versionCode = BuildConfig.VERSION_CODE;
        s.consentGranted = ConsentGate.isGranted();
        // Only checks whether a stored crash report exists, without reading its content.
        s.hasPendingCrash = prefs.getPendingCrashReport() != null;
        if (lastElection != null) {
            s.electedOrigin = lastElection.origin;
            s.probed = lastElection.probed;
            s.alive = lastElection.alive;
            List<String> outs = new ArrayList<>();
            // Each outcome becomes "url alive" or "url dead", the line format
            // LineSwitch.optionsFrom parses.
            for (EndpointElection.Outcome o : lastElection.outcomes) {
                outs.add(o.endpoint.url + (o.alive ? " alive" : " dead"));
            }
            s.outcomes = outs;
        }
        s.configSource = lastConfigSource;
        if (lastConfig != null) {
            s.dohResolvers = lastConfig.dohResolvers;
            s.configVersion = lastConfig.configVersion;
            s.configIssuedAt = lastConfig.issuedAt;
            s.configExpiresAt = lastConfig.expiresAt;
            List<String> pool = new ArrayList<>();
            for (RemoteConfig.Endpoint e : lastConfig.endpoints) {
                pool.add(e.url);
            }
            s.pool = pool;
        }
        // Copied, so the snapshot does not change when the session list is cleared later.
        s.tlsRejected = new ArrayList<>(MainActivity.sessionTlsRejected());
        return s;
    }

    /* 错误页上长按标题或详情打开诊断面板. */
    private void enableDiagnostics() {
        View.OnLongClickListener open = v -> {
            DiagnosticsSheet.show(this, diagnosticsState(), this::switchToLine);
            // Returning true consumes the long press.
            return true;
        };
        errorTitle.setOnLongClickListener(open);
        errorDetail.setOnLongClickListener(open);
    }

    /* 用户手动选的线路, 不再选路, 直接进入. */
    private void switchToLine(String origin) {
        ShellLog.info("user switched line to " + origin);
        // A manually chosen line is stored as the elected origin without any probing.
        prefs.setElectedOrigin(origin);
        launchMain();
    }

    /* 在主线程更新阶段提示 (R.string.gate_phase_*). */
    private void showPhase(int message) {
        // Called from the background thread, so the text update is posted and dropped if the
        // activity is finishing.
        runOnUiThread(() -> {
            if (isFinishing() || isDestroyed()) return;
            hint.setText(message);
        });
    }

    /* 错误页: 文案 + 重试按钮 + 诊断入口. */
    private void showError(int message) {
        if (isFinishing() || isDestroyed()) return;
        showingError = true;
        spinner.setVisibility(View.GONE);
        hint.setVisibility(View.GONE);
        errorTitle.setVisibility(View.VISIBLE);
        errorDetail.setText(message);
        errorDetail.setVisibility(View.VISIBLE);
        retry.setText(R.string.gate_retry);
        // Re-set on every call because showBlock may have replaced the listener with the update
        // link.
        retry.setOnClickListener(v -> retryElection());
        retry.setVisibility(View.VISIBLE);
        enableDiagnostics();
        // 之前攒下的网络变化在这里处理.
        if (pendingNetworkChange) retry.post(this::onNetworkChanged);
    }

    /*
     * 与 showError 共用错误布局, 但按钮改为打开更新链接 (强制升级场景).
     */
    private void showBlock(CharSequence message, String stableUrl) {
        if (isFinishing() || isDestroyed()) return;
        // Kept false so network changes on the upgrade page are only deferred, never turned into a
        // re-election.
        showingError = false;
        spinner.setVisibility(View.GONE);
        hint.setVisibility(View.GONE);
        errorTitle.setVisibility(View.VISIBLE);
        errorDetail.setText(message);
        errorDetail.setVisibility(View.VISIBLE);
        retry.setText(R.string.update_action);
        // The button opens the channel's download URL instead of retrying.
        retry.setOnClickListener(v -> UpdateLinks.open(this, stableUrl));
        retry.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onDestroy() {
        // Unregisters before shutdown so no later network change posts onNetworkChanged to a
        // destroyed gate; shutdownNow interrupts a running resolveAndLaunch.
        ShellNetwork.clearReelector(networkReelector);
        if (background != null) background.shutdownNow();
        super.onDestroy();
    }
}
