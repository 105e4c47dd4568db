package app.automation;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

// 运行日志：内存里留最近几百行，同时追加到 files/run.log。
public abstract class TaskLog {

    public static final List<String> lines = new ArrayList<>();
    public static volatile String last = "";
    public static Writer writer;

    public static void log(String text) {
        String line = new SimpleDateFormat("HH:mm:ss", Locale.CHINA).format(new Date()) + " " + text;
        synchronized (lines) {
            lines.add(line);
            while (lines.size() > 300) lines.remove(0);
            last = line;
            try {
                Context ctx = AutoAdder.appContext;
                if (writer == null && ctx != null) {
                    writer = new OutputStreamWriter(new FileOutputStream(new File(ctx.getFilesDir(), "run.log"), true), "UTF-8");
                }
                if (writer != null) {
                    writer.write(line + "\n");
                    writer.flush();
                }
            } catch (Throwable ignored) {}
        }
        Log.i("YQS_TASK", line);
    }
}
