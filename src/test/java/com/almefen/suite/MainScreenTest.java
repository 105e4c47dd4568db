package com.almefen.suite;

import static org.junit.Assert.*;

import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewFlipper;

import app.automation.AutoAdder;
import app.automation.TaskLog;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private Thread.UncaughtExceptionHandler saved;
    private final Throwable[] handedOn = new Throwable[1];
    private MainActivity a;

    @Before
    public void start() throws Exception {
        saved = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread t, Throwable e) { handedOn[0] = e; }
        });
        synchronized (TaskLog.lines) {
            TaskLog.lines.clear();
            if (TaskLog.writer != null) TaskLog.writer.close();
            TaskLog.writer = null;
        }
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
    }

    @After
    public void restore() {
        Thread.setDefaultUncaughtExceptionHandler(saved);
    }

    // The first view (depth first) whose text is this, or null.
    static View find(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), text);
            if (f != null) return f;
        }
        return null;
    }

    private void click(int id) {
        a.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void startsAndSwitchesPagesKeepingScroll() {
        ViewFlipper flipper = a.findViewById(R.id.flipper);
        assertEquals(5, flipper.getChildCount());
        assertNotNull(find(a.getWindow().getDecorView(), "摇钱树"));
        assertFalse(ShadowToast.showedToast("界面初始化异常，请查看运行日志"));

        click(R.id.tabAt);
        assertEquals(1, flipper.getDisplayedChild());
        View page = flipper.getChildAt(1);
        page.scrollTo(0, 200);
        click(R.id.tabMine);
        assertEquals(4, flipper.getDisplayedChild());
        page.scrollTo(0, 0); // moved while hidden: showSection restores the saved offset
        click(R.id.tabAt);
        assertEquals(1, flipper.getDisplayedChild());
        assertEquals(200, page.getScrollY());
    }

    @Test
    public void addedTemplateReachesAutoAdder() {
        click(R.id.tabAt);
        View add = find(a.getWindow().getDecorView(), "＋ 添加文案");
        add.performClick();
        ShadowLooper.idleMainLooper();
        ViewGroup box = (ViewGroup) add.getParent();
        ViewGroup rows = (ViewGroup) box.getChildAt(box.indexOfChild(add) - 1);
        ViewGroup row = (ViewGroup) rows.getChildAt(rows.getChildCount() - 1);
        ((EditText) row.getChildAt(0)).setText("晚上好 多多关照");
        ShadowLooper.idleMainLooper();
        assertTrue(AtTemplates.load(AutoAdder.appContext).contains("晚上好 多多关照"));
    }

    @Test
    public void exportWritesTaskLog() throws Exception {
        TaskLog.log("export-marker");
        TaskLog.log("later line");
        click(R.id.btnExportLog);
        File dir = new File(a.getExternalFilesDir(null), "diagnostics");
        File[] files = null;
        for (int i = 0; i < 500 && (files == null || files.length == 0); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
            files = dir.listFiles();
        }
        assertEquals(1, files.length);
        assertTrue(files[0].getName().matches("suite_log_\\d{8}_\\d{6}\\.txt"));
        assertTrue(new String(Files.readAllBytes(files[0].toPath()), "UTF-8").contains("export-marker"));
    }

    @Test
    public void crashIsSavedAndHandedOn() throws Exception {
        RuntimeException boom = new RuntimeException("boom-test");
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), boom);
        assertSame(boom, handedOn[0]);
        File[] files = a.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).listFiles();
        assertEquals(1, files.length);
        assertTrue(new String(Files.readAllBytes(files[0].toPath()), "UTF-8").contains("boom-test"));
    }
}
