package app.automation;

import android.content.Context;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

// 把未捕获异常写成 crash_*.txt，再交回原处理器。
public final class CrashLogger implements Thread.UncaughtExceptionHandler {
    public final Context ctx; public final Thread.UncaughtExceptionHandler prev;

    public CrashLogger(Context ctx, Thread.UncaughtExceptionHandler prev) {
        this.ctx = ctx;
        this.prev = prev;
    }

    @Override public void uncaughtException(Thread t, Throwable e) {
        try {
            String ts = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.CHINA).format(new Date());
            StringBuilder sb = new StringBuilder();
            sb.append("# 崩溃 ").append(ts).append("\n线程：").append(t.getName()).append("\n异常：")
              .append(e.getClass().getName()).append(": ").append(e.getMessage()).append("\n\n")
              .append(Log.getStackTraceString(e));
            SuiteUtils.saveDownloadFile(ctx, "crash_" + ts + ".txt", "text/plain", sb.toString());
        } catch (Throwable ignored) {}
        if (prev != null) prev.uncaughtException(t, e);
    }
}
