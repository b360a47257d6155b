/*
 * Shows the Diagnostics report in a dialog with a copy button. When a callback and a state are
 * given, it also offers a line-switch button built from LineSwitch options. Choosing a line in the
 * second dialog hands its origin to the callback, unless LineSwitch.shouldSwitch rejects it
 * against the current origin; in that case only a toast appears.
 */
package live.chunshui.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.widget.Toast;

import java.util.List;

/**
 * 一键诊断的面板:把 {@link Diagnostics} 的可读报告摆成对话框,用户可复制贴给客服。
 * 除一次剪贴板写之外零副作用,不落盘、零遥测。
 * 带 onPick 时多一个「切换线路」,把选中的线路交给回调。
 */
final class DiagnosticsSheet {

  private DiagnosticsSheet() {}

  static void show(Activity host, Diagnostics.State state) {
    show(host, state, null);
  }

  static void show(Activity host, Diagnostics.State state, OnPickLine onPick) {
    // No dialog is built for a missing or finishing activity.
    if (host == null || host.isFinishing()) {
      return;
    }
    // Built once and captured by the copy action, so the copied text is exactly what is shown.
    final String report = Diagnostics.buildReport(state);
    AlertDialog.Builder b = new AlertDialog.Builder(host, R.style.ShellDialog)
        .setTitle("诊断信息")
        .setMessage(report)
        .setPositiveButton("复制", (d, w) -> copy(host, report))
        .setNegativeButton("关闭", null);
    // 带 onPick 且有候选时,诊断里也给切线路
    if (onPick != null && state != null) {
      List<LineSwitch.Option> opts =
          LineSwitch.optionsFrom(state.pool, state.outcomes, state.electedOrigin);
      // With no options, the neutral button is left off entirely.
      if (!opts.isEmpty()) {
        b.setNeutralButton("切换线路", (d, w) -> pickLine(host, opts, state, onPick));
      }
    }
    ShellDialogs.show(b);
  }

  /** 选条线路交给回调;当前线就是它则只提示。 */
  private static void pickLine(Activity host, final List<LineSwitch.Option> opts,
                               final Diagnostics.State state, final OnPickLine onPick) {
    String[] titles = new String[opts.size()];
    for (int i = 0; i < opts.size(); i++) {
      titles[i] = opts.get(i).label();
    }
    ShellDialogs.show(new AlertDialog.Builder(host, R.style.ShellDialog)
        .setTitle("切换线路")
        .setItems(titles, (d, idx) -> {
          // The index matches opts because titles were filled in the same order.
          String target = opts.get(idx).origin;
          if (!LineSwitch.shouldSwitch(target, state.electedOrigin)) {
            Toast.makeText(host, "已经在这条线路上了", Toast.LENGTH_SHORT).show();
            return;
          }
          onPick.pick(target);
        })
        .setNegativeButton("取消", null));
  }

  /** 选中线路的回调。 */
  interface OnPickLine {
    void pick(String origin);
  }

  private static void copy(Context ctx, String report) {
    try {
      // The service lookup can return null, in which case nothing is copied and no toast appears;
      // any exception is only logged.
      ClipboardManager cm = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
      if (cm != null) {
        cm.setPrimaryClip(ClipData.newPlainText("春水 App 诊断", report));
        Toast.makeText(ctx, "已复制,可以粘贴给客服", Toast.LENGTH_SHORT).show();
      }
    } catch (Exception e) {
      ShellLog.warn("diagnostics: 复制失败: " + e);
    }
  }
}
