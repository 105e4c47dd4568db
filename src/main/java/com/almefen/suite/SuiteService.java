/*
 * The accessibility service that the @ task drives the other app through. Once connected it
 * records itself in instance, hands AutoAdder the application context, puts CrashLogger in front
 * of the previous default handler and shows a floating ball over other apps. The ball opens a
 * panel: a status line refreshed every 800 ms while it is shown, and the task's buttons, whose
 * listener classes call the static handlers below. Every view is built in code.
 */
package com.almefen.suite;

import android.accessibilityservice.AccessibilityService;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.automation.AtSendLoop;
import app.automation.AutoAdder;
import app.automation.CrashLogger;
import app.automation.ServiceDialogClickListener;
import app.automation.ServiceHolder;
import app.automation.SuiteUtils;
import app.automation.TaskLog;
import app.automation.ViewActionListener;

import java.util.ArrayList;
import java.util.List;

public class SuiteService extends AccessibilityService {
    public static volatile SuiteService instance;

    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * The panel's buttons that 迷你 hides and shows again (all but 迷你 itself).
     */
    private final List<View> others = new ArrayList<>();
    private final Runnable refresher = new Runnable() {
        @Override
        public void run() {
            refresh();
            ui.postDelayed(this, 800);
        }
    };
    private WindowManager wm;
    private TextView ball;
    private LinearLayout panel;
    private TextView statusLine;
    private Button runButton, pauseButton, miniButton;
    private boolean mini;

    public static boolean isRunning() {
        return AutoAdder.isRunning();
    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        instance = this;
        AutoAdder.appContext = getApplicationContext();
        Thread.UncaughtExceptionHandler prev = Thread.getDefaultUncaughtExceptionHandler();
        if (!(prev instanceof CrashLogger)) {
            Thread.setDefaultUncaughtExceptionHandler(new CrashLogger(getApplicationContext(), prev));
        }
        wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        ball = new TextView(this);
        ball.setText("艾特");
        ball.setTextColor(0xFFFFFFFF);
        ball.setTextSize(13f);
        ball.setGravity(Gravity.CENTER);
        ball.setMinWidth(dp(48));
        ball.setMinHeight(dp(48));
        GradientDrawable round = new GradientDrawable();
        round.setShape(GradientDrawable.OVAL);
        round.setColor(0xCC2F80ED);
        ball.setBackground(round);
        ball.setOnClickListener(new ViewActionListener(this, 0));
        wm.addView(ball, params());
    }

    @Override
    public boolean onUnbind(Intent intent) {
        removeWindows();
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        removeWindows();
        super.onDestroy();
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
    }

    @Override
    public void onInterrupt() {
    }

    public static void onFloatBallClick(SuiteService s, View v) {
        if (s.panel == null) s.buildPanel();
        s.detach(s.ball);
        if (s.panel.getParent() == null) s.wm.addView(s.panel, s.params());
        s.ui.removeCallbacks(s.refresher);
        s.refresher.run();
    }

    public static void onCollapseClick(SuiteService s, View v) {
        s.ui.removeCallbacks(s.refresher);
        s.detach(s.panel);
        if (s.ball.getParent() == null) s.wm.addView(s.ball, s.params());
    }

    public static void onRunClick(SuiteService s, View v) {
        if (AutoAdder.isRunning()) {
            AutoAdder.stop();
        } else {
            AutoAdder.start(s, s);
        }
        s.refresh();
    }

    public static void onPauseClick(SuiteService s, View v) {
        AutoAdder.paused = !AutoAdder.paused;
        s.refresh();
    }

    public static void onSkipClick(SuiteService s, View v) {
        AtSendLoop.skipRequested = true;
    }

    public static void onDumpClick(SuiteService s, View v) {
        AccessibilityNodeInfo root = s.getRootInActiveWindow();
        if (root == null) {
            Toast.makeText(s, "拿不到当前窗口的界面", Toast.LENGTH_SHORT).show();
            return;
        }
        String text = SuiteUtils.dumpTree(root);
        AlertDialog d = new AlertDialog.Builder(s, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setTitle("界面结构")
                .setMessage(text)
                .setPositiveButton("发送", new ServiceDialogClickListener(0, s, text))
                .setNeutralButton("复制", new ServiceDialogClickListener(1, s, text))
                .setNegativeButton("关闭", null)
                .create();
        d.getWindow().setType(WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY);
        d.show();
    }

    public static void onMiniClick(SuiteService s, View v) {
        s.mini = !s.mini;
        for (View b : s.others) b.setVisibility(s.mini ? View.GONE : View.VISIBLE);
        s.miniButton.setText(s.mini ? "展开" : "迷你");
    }

    public static void onSendDumpClick(SuiteService s, String text, DialogInterface d, int which) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_TEXT, text);
        Intent chooser = Intent.createChooser(send, "发送界面结构");
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        s.startActivity(chooser);
    }

    public static void onCopyDumpClick(SuiteService s, String text, DialogInterface d, int which) {
        ClipboardManager cm = (ClipboardManager) s.getSystemService(CLIPBOARD_SERVICE);
        cm.setPrimaryClip(ClipData.newPlainText("界面结构", text));
        Toast.makeText(s, "界面结构已复制", Toast.LENGTH_SHORT).show();
    }

    private void buildPanel() {
        panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(dp(10), dp(8), dp(10), dp(8));
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xE6161F2A);
        bg.setCornerRadius(dp(12));
        panel.setBackground(bg);
        statusLine = new TextView(this);
        statusLine.setTextColor(0xFFEBF2F8);
        statusLine.setTextSize(13f);
        panel.addView(statusLine);
        LinearLayout row1 = row(), row2 = row();
        runButton = button(row1, "开始", new ViewActionListener(this, 2));
        pauseButton = button(row1, "暂停", new ViewActionListener(this, 3));
        button(row1, "跳过", new ViewActionListener(this, 4));
        button(row2, "界面", new ViewActionListener(this, 5));
        miniButton = button(row2, "迷你", new ViewActionListener(this, 6));
        others.remove(miniButton);
        button(row2, "收起", new ViewActionListener(this, 1));
        button(panel, "无障碍设置", new ViewActionListener(new ServiceHolder(this), 7));
    }

    private LinearLayout row() {
        LinearLayout r = new LinearLayout(this);
        r.setOrientation(LinearLayout.HORIZONTAL);
        panel.addView(r);
        return r;
    }

    private Button button(LinearLayout parent, String label, View.OnClickListener l) {
        Button b = new Button(this);
        b.setText(label);
        b.setTextSize(13f);
        b.setAllCaps(false);
        b.setOnClickListener(l);
        parent.addView(b);
        others.add(b);
        return b;
    }

    private void refresh() {
        statusLine.setText(AutoAdder.status + "\n发送 " + AutoAdder.sentCount + "  跳过 " + AutoAdder.skipCount
                + "  出错 " + AutoAdder.errorCount + (TaskLog.last.isEmpty() ? "" : "\n" + TaskLog.last));
        runButton.setText(AutoAdder.isRunning() ? "停止" : "开始");
        pauseButton.setText(AutoAdder.paused ? "继续" : "暂停");
    }

    private WindowManager.LayoutParams params() {
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        lp.gravity = Gravity.TOP | Gravity.END;
        lp.y = dp(160);
        return lp;
    }

    private void detach(View v) {
        if (v != null && v.getParent() != null) wm.removeViewImmediate(v);
    }

    private void removeWindows() {
        ui.removeCallbacks(refresher);
        detach(ball);
        detach(panel);
        if (instance == this) instance = null;
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
