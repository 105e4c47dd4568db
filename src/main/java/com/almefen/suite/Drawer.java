/*
 * Makes a panel collapsible: bind() finds the panel and its toggle by resource name, starts the
 * panel collapsed, and lets both the toggle and its parent flip it on click. Each step is logged
 * at warning level, and failures are logged rather than thrown, so a layout without these views
 * simply stays unchanged.
 */
package com.almefen.suite;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

/** 参数区抽屉：展开/收起 collectPanel。 */
public class Drawer {
    private static final String TAG = "YQSB";

    /**
     * Resolves an id by name in the app's own package; getIdentifier returns 0 when no such id
     * exists.
     */
    private static int id(Activity a, String name) {
        return a.getResources().getIdentifier(name, "id", a.getPackageName());
    }

    /**
     * Open gives the panel weight 1.45 with height 0 so weight alone sizes it; closed sets weight
     * 0 and GONE. The label changes only when the toggle is a TextView.
     */
    private static void apply(final View p, View btn, boolean open) {
        try {
            ViewGroup.LayoutParams lp = p.getLayoutParams();
            if (lp instanceof LinearLayout.LayoutParams) {
                LinearLayout.LayoutParams l = (LinearLayout.LayoutParams) lp;
                l.weight = open ? 1.45f : 0f;
                l.height = 0;
                p.setLayoutParams(l);
            }
            p.setVisibility(open ? View.VISIBLE : View.GONE);
            if (btn instanceof TextView)
                ((TextView) btn).setText(open ? "收起 ⌃" : "展开 ⌄");
        } catch (Throwable t) {
            Log.w(TAG, "apply fail " + t);
        }
    }

    public static void warn(int nextId) {
        Log.w(TAG, "null btn next=0x" + Integer.toHexString(nextId));
    }

    public static void bind(Activity a) {
        if (a == null) return;
        Log.w(TAG, "bind() called");
        try {
            int pid = id(a, "collectPanel");
            int bid = id(a, "btnToggleParams");
            Log.w(TAG, "ids panel=" + Integer.toHexString(pid)
                    + " toggle=" + Integer.toHexString(bid));
            final View p = a.findViewById(pid);
            final View btn = a.findViewById(bid);
            Log.w(TAG, "views panel=" + p + " toggle=" + btn);
            // Missing views end binding after the log above.
            if (p == null || btn == null) return;
            apply(p, btn, false); // 默认收起
            // One shared listener takes the next state from current visibility, so the view itself
            // holds the toggle state.
            final View.OnClickListener l = new View.OnClickListener() {
                @Override public void onClick(View v) {
                    Log.w(TAG, "toggle clicked");
                    apply(p, btn, p.getVisibility() != View.VISIBLE);
                }
            };
            btn.setOnClickListener(l); // 具体视图
            View parent = (View) btn.getParent(); // 父容器也可点击切换
            if (parent != null) parent.setOnClickListener(l);
        } catch (Throwable t) {
            Log.w(TAG, "bind fail " + t);
        }
    }
}
