package app.automation;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.accessibility.AccessibilityNodeInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public abstract class SuiteUtils {

    public static volatile boolean stopRequested = false;

    public static String normalizeSpaces(String s) {
        if (s == null) return "";
        return s.replaceAll("[\\s\\u3000\\u00A0]+", " ").trim();
    }

    // 黑名单存在 cfg 的 blacklist 里，一行一条 "id\tname"。
    public static ArrayList<String[]> loadBlacklist(Context ctx) {
        ArrayList<String[]> out = new ArrayList<>();
        String raw = ctx.getSharedPreferences("cfg", 0).getString("blacklist", "");
        for (String line : raw.split("\n")) {
            if (line.isEmpty()) continue;
            int tab = line.indexOf('\t');
            out.add(tab < 0 ? new String[]{line, ""} : new String[]{line.substring(0, tab), line.substring(tab + 1)});
        }
        return out;
    }

    public static void saveBlacklist(Context ctx, List<String[]> list) {
        StringBuilder sb = new StringBuilder();
        for (String[] b : list) sb.append(b[0]).append('\t').append(b[1]).append('\n');
        ctx.getSharedPreferences("cfg", 0).edit().putString("blacklist", sb.toString()).apply();
    }

    // 优先存到系统「下载」目录，不行就存到应用自己的下载目录。
    public static void saveDownloadFile(Context ctx, String name, String mime, String content) {
        try {
            byte[] data = content.getBytes("UTF-8");
            if (Build.VERSION.SDK_INT >= 29) {
                try {
                    ContentResolver cr = ctx.getContentResolver();
                    ContentValues v = new ContentValues();
                    v.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                    v.put(MediaStore.MediaColumns.MIME_TYPE, mime);
                    v.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
                    Uri uri = cr.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, v);
                    if (uri != null) {
                        OutputStream os = cr.openOutputStream(uri);
                        if (os != null) {
                            try { os.write(data); } finally { os.close(); }
                            TaskLog.log("已保存到 下载/" + name);
                            return;
                        }
                    }
                } catch (Throwable ignored) {}
            }
            File dir = ctx.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            if (dir == null) dir = new File(ctx.getFilesDir(), "Download");
            if (!dir.isDirectory()) dir.mkdirs();
            File out = new File(dir, name);
            FileOutputStream os = new FileOutputStream(out);
            try { os.write(data); } finally { os.close(); }
            TaskLog.log("已保存到 " + out.getAbsolutePath());
        } catch (Throwable t) {
            TaskLog.log("保存失败：" + name + "（" + t + "）");
        }
    }

    public static String readText(InputStream is) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[8192];
        int n;
        while ((n = is.read(b)) != -1) buf.write(b, 0, n);
        return buf.toString("UTF-8");
    }

    // 深度优先展开节点树；text 取文字，没有就取描述。
    public static List<ScreenNode> flatten(AccessibilityNodeInfo root) {
        List<ScreenNode> out = new ArrayList<>();
        if (root != null) flatten(root, 0, out);
        return out;
    }

    private static void flatten(AccessibilityNodeInfo n, int level, List<ScreenNode> out) {
        ScreenNode s = new ScreenNode();
        CharSequence t = n.getText();
        if (t == null || t.length() == 0) t = n.getContentDescription();
        s.text = t == null ? "" : t.toString();
        s.bounds = new Rect();
        n.getBoundsInScreen(s.bounds);
        s.level = level;
        s.clickable = n.isClickable();
        s.order = out.size();
        s.node = n;
        out.add(s);
        for (int i = 0; i < n.getChildCount(); i++) {
            AccessibilityNodeInfo c = n.getChild(i);
            if (c != null) flatten(c, level + 1, out);
        }
    }

    public static String dumpTree(AccessibilityNodeInfo root) {
        StringBuilder sb = new StringBuilder();
        for (ScreenNode s : flatten(root)) {
            AccessibilityNodeInfo n = s.node;
            for (int i = 0; i < s.level; i++) sb.append("  ");
            CharSequence cls = n.getClassName();
            sb.append(cls == null ? "?" : cls.toString().substring(cls.toString().lastIndexOf('.') + 1));
            if (n.getText() != null) sb.append(" text=\"").append(n.getText()).append('"');
            if (n.getContentDescription() != null) sb.append(" desc=\"").append(n.getContentDescription()).append('"');
            if (n.getViewIdResourceName() != null) sb.append(" id=").append(n.getViewIdResourceName());
            sb.append(" bounds=").append(s.bounds.toShortString());
            if (n.isClickable()) sb.append(" clickable");
            if (n.isEditable()) sb.append(" editable");
            sb.append('\n');
        }
        return sb.toString();
    }

    // 屏幕尺寸跟上次运行时不同，就记一笔，再存下这次的。
    public static void checkCalibration(Context ctx) {
        DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
        String now = dm.widthPixels + "x" + dm.heightPixels;
        SharedPreferences p = ctx.getSharedPreferences("cfg_at", 0);
        String before = p.getString("screen", "");
        if (!before.isEmpty() && !before.equals(now)) TaskLog.log("屏幕尺寸变了：" + before + " → " + now);
        p.edit().putString("screen", now).apply();
    }

    // 这段字符串在源码里是隐藏的，这里不做解码。
    public static String decodeKey(int[] key) {
        return "";
    }
}
