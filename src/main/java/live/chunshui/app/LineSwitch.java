/*
 * Builds the "switch line" choices from the pool origins and the last probe lines, and decides
 * whether a selection means a real switch. Pool order comes first, then origins seen only in probe
 * lines; duplicates appear once. Each option carries its probe state (or null when unknown) and
 * whether it is the current line, which label() turns into display text.
 */
package live.chunshui.app;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/*
 * "切线路"选项的数据与判定, 不含 UI.
 */
final class LineSwitch {
    private LineSwitch() {
    }

    /** 对话框里的一条线路. */
    static final class Option {
        final String origin;
        /** null = 没有这条线路的探测记录. */
        final Boolean alive;
        final boolean current;

        Option(String origin, Boolean alive, boolean current) {
            this.origin = origin;
            this.alive = alive;
            this.current = current;
        }

        /** 对话框显示字样 (例: example.com(当前)). */
        String label() {
            String host = origin.replaceFirst("^https?://", "");
            if (current) return host + "(当前)";
            // An unknown state (null) shows the bare host, just like a live one.
            if (alive == null || alive) return host;
            return host + "(探测时不可用)";
        }
    }

    /**
     * 拼选项清单: 先按给定线路的顺序, 再补上探测记录里多出的线路.
     * 探测记录每行为 "origin alive" 或 "origin dead".
     */
    static List<Option> optionsFrom(List<String> poolOrigins,
                                    List<String> lastProbeLines,
                                    String currentOrigin) {
        Map<String, Boolean> aliveByOrigin = new LinkedHashMap<>();
        if (lastProbeLines != null) {
            for (String line : lastProbeLines) {
                if (line == null) continue;
                line = line.trim();
                int sp = line.lastIndexOf(' ');
                if (sp <= 0) continue;   /* 没有状态标记的行跳过 */
                String origin = line.substring(0, sp).trim();
                if (origin.isEmpty()) continue;
                // Any status other than "alive" counts as dead; a repeated origin keeps its first
                // position but takes the last status.
                aliveByOrigin.put(origin, "alive".equals(line.substring(sp + 1).trim()));
            }
        }
        List<Option> options = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        if (poolOrigins != null) {
            for (String origin : poolOrigins) {
                if (origin == null || origin.trim().isEmpty()) continue;
                // Duplicate pool origins keep only their first occurrence.
                if (!seen.add(origin)) continue;
                options.add(new Option(origin, aliveByOrigin.get(origin), origin.equals(currentOrigin)));
            }
        }
        // Probe-only origins are appended in the order they first appeared in the probe lines.
        for (Map.Entry<String, Boolean> e : aliveByOrigin.entrySet()) {
            if (seen.add(e.getKey())) {
                options.add(new Option(e.getKey(), e.getValue(),
                        e.getKey().equals(currentOrigin)));
            }
        }
        return options;
    }

    /** 选中的线路非空且不是当前线路时才切换. */
    static boolean shouldSwitch(String selectedOrigin, String currentOrigin) {
        // A null or empty selection, or the current line, is never a switch.
        return selectedOrigin != null && !selectedOrigin.isEmpty() && !selectedOrigin.equals(currentOrigin);
    }
}
