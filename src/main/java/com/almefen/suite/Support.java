/*
 * Reads stored settings from the private "cfg" preferences and passes a one-line summary to the
 * static method log of TaskLog through reflection. It also wires a button that copies a run log
 * into a timestamped text file under app-specific external storage. The export runs on a
 * background thread, reads static fields lines, writer and last of TaskLog reflectively, and
 * reports back on the UI thread.
 * Neither method lets a reflection or I/O failure escape: each catches Exception and logs it under
 * YQS_TASK.
 */
package com.almefen.suite;

import android.content.Context;

public final class Support {
    public static void logCollectionRules(Context context) {
        try {
            android.content.SharedPreferences p = context.getSharedPreferences("cfg", android.content.Context.MODE_PRIVATE);
            // The default of 1 sends a missing key to the last branch below. Only 0 and 2 have
            // their own labels, so any other stored value, such as 5, also gets the third label.
            int g = p.getInt("genderFilter", 1);
            String skip = p.getString("skipWords", "");
            String mode = g == 0 ? "不限" : g == 2 ? "女厅" : "男厅";
            // A null or whitespace-only list, such as "  ", is shown as the placeholder instead of
            // an empty field.
            String skipText = skip == null || skip.trim().isEmpty() ? "无" : skip;
            String msg = "采集规则：目标=" + mode
                    + "，贡献值≥" + p.getInt("threshold", 1000)
                    + "，显式跳过词=" + skipText
                    + "，自动关注=" + p.getBoolean("followOnCollect", false);
            // The class and method are looked up by name on every call. If either is absent, the
            // catch below drops the summary with a warning instead of failing the caller.
            Class<?> taskLog = Class.forName("app.automation.TaskLog");
            taskLog.getDeclaredMethod("log", String.class).invoke(null, msg);
        } catch (Exception e) {
            android.util.Log.w("YQS_TASK", "Unable to read collection rule summary", e);
        }
    }

    /**
     * The button is always made visible and gets the export handler on every API level; the export
     * writes to app-specific storage, which needs no permission.
     */
    public static void bindLogExport(final android.app.Activity activity, final android.view.View button) {
        button.setVisibility(android.view.View.VISIBLE);
        button.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                // Disabling the button and swapping its label stops repeat taps until the
                // UI-thread callback restores both. The original text is captured first so it can
                // be put back.
                button.setEnabled(false);
                final CharSequence label = button instanceof android.widget.Button
                        ? ((android.widget.Button) button).getText() : "";
                if (button instanceof android.widget.Button) {
                    ((android.widget.Button) button).setText("正在导出…");
                }
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        String result;
                        try {
                            Class<?> taskLog = Class.forName("app.automation.TaskLog");
                            java.lang.reflect.Field linesField = taskLog.getDeclaredField("lines");
                            linesField.setAccessible(true);
                            Object lines = linesField.get(null);
                            // The writer is flushed while holding the monitor of the object in lines,
                            // the same lock the fallback path takes while iterating. This gets
                            // buffered output to disk before run.log is copied.
                            synchronized (lines) {
                                java.lang.reflect.Field writerField = taskLog.getDeclaredField("writer");
                                writerField.setAccessible(true);
                                Object writer = writerField.get(null);
                                if (writer instanceof java.io.Writer) ((java.io.Writer) writer).flush();
                            }
                            // getExternalFilesDir returns null when shared storage is unavailable,
                            // and the throw turns that into the failure toast.
                            java.io.File externalDir = activity.getExternalFilesDir(null);
                            if (externalDir == null) {
                                throw new java.io.IOException("外部存储不可用");
                            }
                            java.io.File dir = new java.io.File(externalDir, "diagnostics");
                            if (!dir.isDirectory() && !dir.mkdirs()) {
                                throw new java.io.IOException("无法创建日志目录");
                            }
                            // The timestamp has second resolution and uses Locale.ROOT to keep
                            // ASCII digits. Two exports within the same second write to the same
                            // file name.
                            java.io.File out = new java.io.File(dir,
                                    "suite_log_" + new java.text.SimpleDateFormat("yyyyMMdd_HHmmss",
                                    java.util.Locale.ROOT).format(new java.util.Date()) + ".txt");
                            java.io.File debugLog = new java.io.File(activity.getFilesDir(), "run.log");
                            try (java.io.OutputStream os = new java.io.FileOutputStream(out)) {
                                // run.log in internal storage takes priority. Only when it is
                                // missing are the entries of lines written instead, one per line in
                                // UTF-8.
                                if (debugLog.isFile()) {
                                    try (java.io.InputStream is = new java.io.FileInputStream(debugLog)) {
                                        byte[] buf = new byte[8192];
                                        int n;
                                        while ((n = is.read(buf)) != -1) os.write(buf, 0, n);
                                    }
                                } else {
                                    synchronized (lines) {
                                        for (Object line : (java.util.List<?>) lines) {
                                            os.write((line.toString() + "\n").getBytes("UTF-8"));
                                        }
                                    }
                                }
                                java.lang.reflect.Field lastField = taskLog.getDeclaredField("last");
                                lastField.setAccessible(true);
                                Object last = lastField.get(null);
                                // The value of last is appended after a line break, and only when it
                                // is a non-empty String.
                                if (last instanceof String && !((String) last).isEmpty()) {
                                    os.write(("\n" + last).getBytes("UTF-8"));
                                }
                            }
                            result = "日志已保存：" + out.getAbsolutePath();
                            android.util.Log.i("YQS_TASK", "diagnostics-export=" + out.getAbsolutePath());
                        } catch (Exception e) {
                            // getMessage can return null, in which case the toast shows the prefix
                            // followed by "null".
                            result = "日志导出失败：" + e.getMessage();
                            android.util.Log.e("YQS_TASK", "diagnostics export failed", e);
                        }
                        final String message = result;
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The worker can outlive the activity, so UI updates are skipped
                                // once it is finishing or destroyed. In that case the button is
                                // left disabled.
                                if (activity.isFinishing() || activity.isDestroyed()) return;
                                button.setEnabled(true);
                                if (button instanceof android.widget.Button) {
                                    ((android.widget.Button) button).setText(label);
                                }
                                android.widget.Toast.makeText(activity, message,
                                        android.widget.Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }, "yqs-local-log-export").start();
            }
        });
    }
}
