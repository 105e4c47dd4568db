package com.almefen.suite;

import android.content.Context;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;

// 「更多艾特文案」：不限条数，按顺序存在 cfg_at 的 templates 里。
public final class AtTemplates {
    private AtTemplates() {}

    public static List<String> load(Context ctx) {
        List<String> out = new ArrayList<>();
        try {
            JSONArray a = new JSONArray(ctx.getSharedPreferences("cfg_at", 0).getString("templates", "[]"));
            for (int i = 0; i < a.length(); i++) out.add(a.getString(i));
        } catch (Exception ignored) {}
        return out;
    }

    public static void save(Context ctx, List<String> values) {
        ctx.getSharedPreferences("cfg_at", 0).edit().putString("templates", new JSONArray(values).toString()).apply();
    }
}
