package app.automation;

import android.accessibilityservice.AccessibilityService;
import android.content.Context;
import android.os.Bundle;
import android.view.accessibility.AccessibilityNodeInfo;

import com.almefen.suite.Diag;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

// 艾特任务：逐条在聊天输入框里 @ 名单上的人，再补一条随机话术发出去。
public final class AtSendLoop implements Runnable {

    // 悬浮面板的「跳过」置位；开跑时和用掉时清掉，所以两条之间等待时点的，跳过下一条。
    public static volatile boolean skipRequested;

    private final AccessibilityService svc;
    private final Context ctx;
    private final List<String[]> rows;
    private final int interval, threshold, fallback;
    private final boolean dry;
    private final List<String> msgs;

    public AtSendLoop(AccessibilityService svc, Context ctx, List<String[]> rows, int interval, boolean dry,
                      List<String> msgs, int threshold, int fallback) {
        this.svc = svc;
        this.ctx = ctx;
        this.rows = rows;
        this.interval = interval;
        this.dry = dry;
        this.msgs = msgs;
        this.threshold = threshold;
        this.fallback = fallback;
    }

    @Override
    public void run() {
        SuiteUtils.stopRequested = false;
        skipRequested = false;
        int n = rows.size();
        try {
            for (int i = 0; i < n; i++) {
                while (AutoAdder.paused && alive()) {
                    AutoAdder.status = "已暂停";
                    Thread.sleep(200);
                }
                if (!alive()) break;
                String[] row = rows.get(i);
                String id = row.length > 0 ? row[0] : "";
                String name = row.length > 1 && row[1] != null ? row[1] : "";
                AutoAdder.status = "第 " + (i + 1) + "/" + n + " 个：" + name;
                AutoAdder.currentName = name;
                AutoAdder.busy = true;
                Diag.at(id, name);
                try {
                    row(i + 1, name);
                } catch (InterruptedException e) {
                    throw e;
                } catch (Throwable e) {
                    error("第 " + (i + 1) + " 个出错：" + e, "error");
                }
                AutoAdder.busy = false;
                if (i < n - 1) {
                    int gap = Math.max(0, interval);
                    rest(gap + AutoAdder.random.nextInt(gap / 5 + 1));
                }
            }
        } catch (InterruptedException ignored) {
        } finally {
            boolean stopped = !AutoAdder.running || SuiteUtils.stopRequested;
            AutoAdder.running = false;
            AutoAdder.busy = false;
            String end = (stopped ? "已停止" : "已完成") + (dry ? "（演练）：填好 " : "：发送 ") + AutoAdder.sentCount
                    + "，跳过 " + AutoAdder.skipCount + "，出错 " + AutoAdder.errorCount;
            AutoAdder.status = end;
            TaskLog.log(end);
        }
    }

    private void row(int no, String name) throws InterruptedException {
        String target = SuiteUtils.normalizeSpaces(name);
        ScreenNode composer = composer(screen());
        if (composer == null) {
            error("找不到输入框：" + name, "noinput");
            return;
        }
        String typed = "@" + target;
        // SET_TEXT 换掉输入框里的全部内容，演练留下的上一条也就清掉了
        setText(composer.node, typed);
        List<ScreenNode> cands = new ArrayList<>();
        for (int t = 0; t < 5 && cands.isEmpty(); t++) {
            if (t > 0) Thread.sleep(60);
            cands = candidates(screen());
        }
        ScreenNode best = null;
        int bestScore = -1;
        for (ScreenNode c : cands) {
            String norm = SuiteUtils.normalizeSpaces(c.text);
            Diag.cand(c.text, norm, target);
            int s = score(target, norm);
            if (s > bestScore) {
                bestScore = s;
                best = c;
            }
        }
        if (!alive()) return;
        if (skipRequested) {
            skipRequested = false;
            skip(composer, "已跳过：" + name);
            return;
        }
        String head = typed;
        if (best != null && bestScore >= threshold) {
            best.node.performAction(AccessibilityNodeInfo.ACTION_CLICK);
            // 选中成员后输入框里的 "@名字" 会被换掉，等它变
            for (int t = 0; t < 5 && head.equals(typed); t++) {
                if (t > 0) Thread.sleep(60);
                head = composerText();
            }
        } else if (fallback != 1) {
            skip(composer, "没有匹配的成员，跳过：" + name);
            return;
        }
        if (!head.endsWith(" ")) head += " ";
        String text = head + msgs.get(AutoAdder.random.nextInt(msgs.size()));
        setText(composer.node, text);
        AutoAdder.lastText = text;
        List<ScreenNode> now = screen();
        ScreenNode box = composer(now);
        ScreenNode send = sendButton(now);
        Diag.preSend(text, box != null ? box.text : "", send != null, !cands.isEmpty());
        if (!alive()) return;
        if (skipRequested) {
            skipRequested = false;
            skip(composer, "已跳过：" + name);
            return;
        }
        if (dry) {
            TaskLog.log("演练：已填好，未发送：" + text);
            AutoAdder.sentCount++;
            return;
        }
        // sendFail 的后两个数：第几条，是否找到并点了发送（1/0）
        if (send == null) {
            Diag.sendFail(box != null ? box.text : "", no, 0);
            error("找不到发送按钮：" + name, "nosend");
            return;
        }
        send.node.performAction(AccessibilityNodeInfo.ACTION_CLICK);
        String left = text;
        for (int t = 0; t < 5 && left.equals(text); t++) {
            if (t > 0) Thread.sleep(100);
            left = composerText();
        }
        if (!left.equals(text)) {
            AutoAdder.sentCount++;
            TaskLog.log("已发送：" + text);
        } else {
            Diag.sendFail(left, no, 1);
            error("点了发送，输入框没清空：" + name, "sendfail");
        }
    }

    // 名字相似度（百分比）= 两者最长公共子序列的字数 × 100 ÷ 较长一方的字数，不分大小写：
    // 完全相同 100，没有一个字相同 0，"小明" 对 "小明同学" 50。
    static int score(String a, String b) {
        a = a.toLowerCase(Locale.ROOT);
        b = b.toLowerCase(Locale.ROOT);
        int n = a.length(), m = b.length();
        if (n == 0 || m == 0) return 0;
        int[][] l = new int[n + 1][m + 1];
        for (int i = 1; i <= n; i++) {
            for (int j = 1; j <= m; j++) {
                l[i][j] = a.charAt(i - 1) == b.charAt(j - 1) ? l[i - 1][j - 1] + 1 : Math.max(l[i - 1][j], l[i][j - 1]);
            }
        }
        return l[n][m] * 100 / Math.max(n, m);
    }

    private boolean alive() {
        return AutoAdder.running && !SuiteUtils.stopRequested;
    }

    private void rest(int ms) throws InterruptedException {
        for (int left = ms; left > 0 && alive(); left -= 50) Thread.sleep(Math.min(50, left));
    }

    private List<ScreenNode> screen() {
        return SuiteUtils.flatten(svc.getRootInActiveWindow());
    }

    private String composerText() {
        ScreenNode c = composer(screen());
        return c != null ? c.text : "";
    }

    private static ScreenNode composer(List<ScreenNode> screen) {
        for (ScreenNode s : screen) {
            if (s.node != null && s.node.isEditable()) return s;
        }
        return null;
    }

    private static boolean isSend(ScreenNode s) {
        CharSequence d = s.node != null ? s.node.getContentDescription() : null;
        return "发送".equals(SuiteUtils.normalizeSpaces(s.text))
                || "发送".equals(SuiteUtils.normalizeSpaces(d != null ? d.toString() : null));
    }

    private static ScreenNode sendButton(List<ScreenNode> screen) {
        for (ScreenNode s : screen) {
            if (isSend(s)) return s;
        }
        return null;
    }

    // 成员候选：能点、有字，且不是输入框和发送按钮
    private static List<ScreenNode> candidates(List<ScreenNode> screen) {
        List<ScreenNode> out = new ArrayList<>();
        for (ScreenNode s : screen) {
            if (s.clickable && s.text != null && !s.text.isEmpty() && s.node != null && !s.node.isEditable()
                    && !isSend(s)) {
                out.add(s);
            }
        }
        return out;
    }

    private static void setText(AccessibilityNodeInfo node, String text) {
        Bundle b = new Bundle();
        b.putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, text);
        node.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, b);
    }

    private void skip(ScreenNode composer, String why) {
        setText(composer.node, "");
        AutoAdder.skipCount++;
        TaskLog.log(why);
    }

    private void error(String why, String tag) {
        AutoAdder.errorCount++;
        TaskLog.log(why);
        AutoAdder.exportTree(svc, ctx, tag);
    }
}
