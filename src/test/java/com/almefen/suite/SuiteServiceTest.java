/*
 * Robolectric tests of SuiteService's floating overlay, found through the views it adds to its
 * WindowManager. After setUp connects the service, a ball labelled 艾特 opens a panel whose buttons
 * pause, skip, minimise, collapse, start and dump the UI. The tests read and reset static fields
 * of AutoAdder and TaskLog, so every test begins from the state setUp sets. The skip test runs an
 * AtSendLoop on a worker thread against a ChatRoomActivity, while the test thread serves the main
 * looper.
 */
package com.almefen.suite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.automation.AtSendLoop;
import app.automation.AutoAdder;
import app.automation.CrashLogger;
import app.automation.TaskLog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.Arrays;
import java.util.List;

import standin.ChatRoomActivity;
import standin.Live;

@RunWith(RobolectricTestRunner.class)
public class SuiteServiceTest {
    private SuiteService svc;

    @Before
    public void setUp() {
        // paused is static, so it is set to a known value before each test.
        AutoAdder.paused = false;
        // setupService only creates the service; onServiceConnected is then called directly, as
        // the system would once the service is enabled.
        svc = Robolectric.setupService(SuiteService.class);
        svc.onServiceConnected();
        ShadowLooper.idleMainLooper();
    }

    // The first view with this text in the service's windows, or null.
    private TextView find(String text) {
        // The shadow lists every view added through the service's WindowManager, that is, its
        // overlay windows.
        ShadowWindowManagerImpl wm = Shadow.extract(svc.getSystemService(Context.WINDOW_SERVICE));
        for (View v : wm.getViews()) {
            TextView t = find(v, text);
            if (t != null) return t;
        }
        return null;
    }

    private static TextView find(View v, String text) {
        // Matches exact text and searches depth first, so the first match in child order wins.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return (TextView) v;
        if (!(v instanceof ViewGroup)) return null;
        for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            TextView t = find(((ViewGroup) v).getChildAt(i), text);
            if (t != null) return t;
        }
        return null;
    }

    private void click(String text) {
        // A missing view gives a NullPointerException here, which fails the test.
        find(text).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void connectShowsTheBallWhoseClickOpensThePanel() {
        assertSame(svc, SuiteService.instance);
        assertSame(svc.getApplicationContext(), AutoAdder.appContext);
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashLogger);
        assertNull(find("开始"));
        // Clicking the ball removes it and adds the panel in its place.
        click("艾特");
        assertNull(find("艾特"));
        assertNotNull(find("开始"));
        // Unbinding is expected to remove the panel and clear the static instance.
        svc.onUnbind(null);
        assertNull(find("开始"));
        assertNull(SuiteService.instance);
    }

    @Test
    public void pauseSkipMiniAndCollapse() throws Exception {
        click("艾特");
        click("暂停");
        assertTrue(AutoAdder.paused);
        click("继续");
        assertFalse(AutoAdder.paused);
        // 跳过 tapped while a running loop waits after the first user skips the second
        ChatRoomActivity room = Live.open(svc, "小明", "小红", "老王");
        AutoAdder.running = true;
        AutoAdder.sentCount = 0;
        AutoAdder.skipCount = 0;
        List<String[]> rows = Arrays.asList(new String[]{"1", "小明"}, new String[]{"2", "小红"},
                new String[]{"3", "老王"});
        Thread t = Live.start(new AtSendLoop(svc, svc, rows, 1500, false, Arrays.asList("晚上好"), 60, 0));
        AutoAdder.workerThread = t;
        // Waits until the first message is out and the loop is idle between users, at most 20000
        // turns of 1 ms joins.
        for (int n = 0; n < 20000 && (AutoAdder.sentCount < 1 || AutoAdder.busy); n++) {
            ShadowLooper.idleMainLooper();
            t.join(1);
        }
        // Skipping now drops the next row, 小红, so only 小明 and 老王 receive 晚上好.
        click("跳过");
        // Serves the looper until the worker ends, so the message list is complete.
        Live.serve(t);
        assertEquals(Arrays.asList("@小明 晚上好", "@老王 晚上好"), room.messages);
        assertEquals(1, AutoAdder.skipCount);
        click("迷你");
        // Mini mode hides the buttons rather than removing them, so find still returns them.
        assertEquals(View.GONE, find("开始").getVisibility());
        assertEquals(View.GONE, find("收起").getVisibility());
        click("展开");
        assertEquals(View.VISIBLE, find("开始").getVisibility());
        click("收起");
        assertNull(find("开始"));
        assertNotNull(find("艾特"));
    }

    @Test
    public void startIsRefusedWithoutALicence() {
        click("艾特");
        click("开始");
        // The newest TaskLog line; passing it as the message shows it when the check fails.
        String last = TaskLog.lines.get(TaskLog.lines.size() - 1);
        assertTrue(last, last.endsWith("未激活或已到期，请到「个人」页输入卡密"));
        assertFalse(AutoAdder.isRunning());
        assertNotNull(find("开始"));
        // The status text is taken as the first child of the start button's grandparent, and it is
        // expected to end with that same log line.
        TextView status = (TextView) ((ViewGroup) find("开始").getParent().getParent()).getChildAt(0);
        assertTrue(status.getText().toString().endsWith(last));
    }

    @Test
    public void dumpCopiesAndSends() {
        click("艾特");
        click("界面");
        // No window root has been set yet, so the dump has nothing to read.
        assertEquals("拿不到当前窗口的界面", ShadowToast.getTextOfLatestToast());
        Live.open(svc, "小明");
        click("界面");
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        String dump = shadowOf(d).getMessage().toString();
        // The room's 发送 button should appear in the dump.
        assertTrue(dump, dump.contains("Button text=\"发送\""));
        // The neutral button copies the dump to the clipboard.
        d.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        ClipboardManager cm = (ClipboardManager) svc.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(dump, cm.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("界面结构已复制", ShadowToast.getTextOfLatestToast());
        click("界面");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // NEW_TASK is required because the chooser is started from a non-activity context.
        assertTrue((chooser.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(dump, send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
