package app.automation;

import android.accessibilityservice.AccessibilityService;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.accessibility.AccessibilityNodeInfo;

import com.almefen.suite.AtTemplates;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

public abstract class AutoAdder {

    public static volatile boolean running = false;
    public static volatile boolean paused = false;
    public static volatile String status = "待机";
    public static volatile int sentCount = 0, skipCount = 0, errorCount = 0;
    public static volatile String lastText = "", currentName = "";
    public static volatile boolean busy;
    public static volatile Context appContext;
    public static Thread workerThread;
    public static final Random random = new Random();

    public static boolean isRunning() {
        if (workerThread != null && workerThread.isAlive()) return running;
        if (running) {
            running = false;
        }
        return false;
    }

    public static void start(final AccessibilityService svc, final Context ctx) {
        if (running) return;
        if (workerThread != null && workerThread.isAlive()) {
            TaskLog.log("上一轮还在收尾，稍后再开始");
            return;
        }
        if (svc == null) {
            TaskLog.log("无障碍服务还没连上，等两秒再试");
            return;
        }
        if (!LicenseUtil.isActiveNow(ctx)) {
            TaskLog.log("未激活或已到期，请到「个人」页输入卡密");
            return;
        }
        SuiteUtils.checkCalibration(ctx);
        List<String[]> rows = new ArrayList<>();
        long onlyDate = 0;
        try { onlyDate = ctx.getSharedPreferences("cfg_at", 0).getLong("onlyDate", 0); } catch (Throwable ignored) {}
        try {
            ArrayList<String[]> bl = SuiteUtils.loadBlacklist(ctx);
            for (UserRecord r : CollectorDb.getInstance(ctx).queryUsers(null)) {
                if (r == null || r.id == null || r.id.isEmpty()) continue;
                // 设了起始日期时，只要该日期及以后采集到的
                if (onlyDate > 0 && r.createdAt < onlyDate) continue;
                boolean black = false;
                for (String[] b : bl) {
                    if (b[0] != null && !b[0].isEmpty() && b[0].equalsIgnoreCase(r.id)) { black = true; break; }
                    if (b[1] != null && !b[1].isEmpty() && b[1].equals(r.name)) { black = true; break; }
                }
                if (black) continue;
                rows.add(new String[]{r.id, r.name != null ? r.name : ""});
            }
        } catch (Throwable ignored) {}
        // 可选 ID 清单：只加这些 ID。
        // 开跑时才清：一次性限定。
        try {
            SharedPreferences at = ctx.getSharedPreferences("cfg_at", 0);
            String onlyIds = at.getString("onlyIds", "");
            if (onlyIds != null && !onlyIds.isEmpty()) {
                List<String[]> sub = new ArrayList<>();
                for (String id : onlyIds.split(",")) {
                    id = id.trim();
                    if (id.isEmpty()) continue;
                    for (String[] r : rows) {
                        if (r.length > 0 && id.equals(r[0])) {
                            sub.add(r);
                            break;
                        }
                    }
                }
                if (!sub.isEmpty()) {
                    rows = sub;
                }
            }
        } catch (Throwable ignored) {}
        if (rows.isEmpty()) {
            try {
                SharedPreferences cfg = ctx.getSharedPreferences("cfg", 0);
                rows.addAll(TableRows.extractRows(
                    Math.max(0, cfg.getInt("idCol", 1) - 1),
                    Math.max(0, cfg.getInt("nameCol", 2) - 1),
                    cfg.getBoolean("skipHeader", true)
                ));
            } catch (Throwable ignored) {}
        }
        if (rows.isEmpty()) {
            TaskLog.log("名单是空的：先去采集，或导入表格");
            return;
        }
        if (running) return;
        // 开工前再卡一次激活状态
        if (!LicenseUtil.isActiveNow(ctx)) { TaskLog.log("未激活或已到期，请到「个人」页输入卡密"); return; }
        SuiteUtils.checkCalibration(ctx);
        SharedPreferences p = ctx.getSharedPreferences("cfg_at", 0);
        int interval = p.getInt("interval", 3000);
        int threshold = p.getInt("threshold", 30);
        int fallback = p.getInt("fallback", 0);
        boolean dryRun = p.getBoolean("dry", false);
        List<String> msgs = new ArrayList<>();
        for (int i = 1; i <= 5; i++) {
            String m = p.getString("msg" + i, "");
            if (m != null && !m.trim().isEmpty()) msgs.add(m.trim());
        }
        for (String m : AtTemplates.load(ctx)) {
            if (!m.trim().isEmpty()) msgs.add(m.trim());
        }
        if (msgs.isEmpty()) {
            TaskLog.log("话术是空的：先在「艾特」页填一条");
            return;
        }
        // 断点续跑：从指定 ID 起接着来，前面的排到后面。名单里找不到就整表从头
        try {
            String startId = p.getString("startId", "");
            if (startId != null && !startId.isEmpty() && rows.size() >= 2) {
                int at = -1;
                for (int i = 0; i < rows.size(); i++) {
                    if (startId.equals(rows.get(i)[0])) { at = i; break; }
                }
                if (at > 0) {
                    List<String[]> from = new ArrayList<>();
                    for (int i = at; i < rows.size(); i++) from.add(rows.get(i));
                    for (int i = 0; i < at; i++) from.add(rows.get(i));
                    rows = from;
                }
            }
        } catch (Throwable ignored) {}
        p.edit().remove("startId").remove("onlyIds").apply();   // 即用即清
        synchronized (AutoAdder.class) {
            if (running || workerThread != null && workerThread.isAlive()) return;
            running = true;
            paused = false;
            sentCount = 0; skipCount = 0; errorCount = 0;
            status = "准备中…";
            TaskLog.log("开始：本次 " + rows.size() + " 条，间隔 " + interval
                    + "ms，匹配阈值 " + threshold + "%" + (dryRun ? "（演练：只填不发）" : ""));
            if (rows.size() > 0) TaskLog.log("第一条：ID=" + rows.get(0)[0] + "　用户名=" + rows.get(0)[1]
                    + "　话术 " + (msgs.isEmpty() ? "（空）" : msgs.size() + " 条随机取一条"));

            workerThread = new Thread(new AtSendLoop(svc, ctx, rows, interval, dryRun, msgs, threshold, fallback), "at-worker");
            workerThread.setDaemon(true);
            workerThread.start();
        }
    }

    public static void stop() {
        SuiteUtils.stopRequested = true;
        if (!running) return;
        running = false;
        paused = false;
        status = "已停止";
        TaskLog.log("已手动停止");
    }

    // 把当前窗口的界面结构导出成 txt 文件，出错静默忽略。
    public static void exportTree(AccessibilityService svc, Context ctx, String tag) {
        try {
            AccessibilityNodeInfo r = svc.getRootInActiveWindow();
            if (r == null) return;
            String suffix = tag != null ? "_" + tag.replaceAll("[^0-9A-Za-z_.-]", "") : "";
            String ts = new SimpleDateFormat("MMdd_HHmmss", Locale.CHINA).format(new Date());
            String fn = "auto_" + ts + suffix + ".txt";
            SuiteUtils.saveDownloadFile(ctx, fn, "text/plain", SuiteUtils.dumpTree(r));
            TaskLog.log("已自动导出界面结构（位置见日志）：" + fn);
        } catch (Throwable ignored) {}
    }
}
