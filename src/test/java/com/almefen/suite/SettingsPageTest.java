/*
 * Robolectric tests of MainActivity's settings controls. A PC address is read from the clipboard
 * or a long-press dialog into the "sync" preferences. The header's connection text is checked
 * against a PcCompanionServer and against a plain HTTP server. The update check and licence
 * activation run against a MakerServer on loopback port 18081. Work done off the main thread is
 * awaited by polling: step() advances the paused main looper and also sleeps in real time, so
 * replies from background threads get posted. Each wait gives up after N steps and leaves the
 * failure to the assertion that follows.
 */
package com.almefen.suite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.automation.LicenseUtil;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import standin.MakerServer;
import standin.PcCompanionServer;

@RunWith(RobolectricTestRunner.class)
public class SettingsPageTest {
    /**
     * Same port as the MakerServer below; version() puts this URL into the served JSON, and the
     * update test expects it back as the VIEW intent's data.
     */
    private static final String APK = "http://127.0.0.1:18081/app-1.1.apk";
    private MainActivity a;

    @Before
    public void setUp() {
        // setup() drives the activity through create, start and resume, so its views exist and
        // respond to clicks.
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    // Waits are at most N steps (>= 15 s of real time).
    private static final int N = 150;

    // Half a second of looper time plus a real pause for worker threads.
    private static void step() throws InterruptedException {
        // Runs main-looper tasks that fall due within the next 500 ms of looper clock; the sleep
        // that follows is real time, so HTTP threads can answer.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        Thread.sleep(100);
    }

    private void click(int id) {
        a.findViewById(id).performClick();
        // Runs whatever the click posted to the main looper before the test inspects the result.
        ShadowLooper.idleMainLooper();
    }

    private String pc() {
        // Mode 0 is MODE_PRIVATE; gives null while no address has been saved.
        return a.getSharedPreferences("sync", 0).getString("pc", null);
    }

    private static String version(int code, String name) {
        return "{\"versionCode\":" + code + ",\"versionName\":\"" + name + "\",\"url\":\"" + APK + "\",\"notes\":\"n\"}";
    }

    @Test
    public void pcAddressFromClipboardAndDialog() {
        ClipboardManager cm = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        // Leading and trailing blanks plus a second line: the expected value below is only the
        // first line, trimmed.
        cm.setPrimaryClip(ClipData.newPlainText("pc", "  127.0.0.1:9 \nsecond line"));
        click(R.id.btnReadPc);
        assertEquals("127.0.0.1:9", pc());

        a.findViewById(R.id.btnReadPc).performLongClick();
        ShadowLooper.idleMainLooper();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        EditText input = (EditText) shadowOf(d).getView();
        // The dialog is prefilled with the address saved by the plain click.
        assertEquals("127.0.0.1:9", input.getText().toString());
        // The surrounding spaces are expected to be trimmed before saving.
        input.setText(" 10.0.0.2:8080 ");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("10.0.0.2:8080", pc());
    }

    @Test
    public void headerReachesConnectedAndNotThisService() throws Exception {
        PcCompanionServer pc = new PcCompanionServer(0);
        // Port 0 lets the system pick a free port; it answers 200 without the marker a
        // PcCompanionServer sends.
        HttpServer plain = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        plain.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                // The length 5 must match the byte count of "hello", or the exchange is malformed.
                ex.sendResponseHeaders(200, 5);
                ex.getResponseBody().write("hello".getBytes("UTF-8"));
                ex.close();
            }
        });
        plain.start();
        try {
            // startsWith allows further text after the connected label.
            assertTrue(header(pc.address(), "电脑服务 · 已连接").startsWith("电脑服务 · 已连接"));
            String other = "127.0.0.1:" + plain.getAddress().getPort();
            assertTrue(header(other, "地址不是摇钱树服务").contains("地址不是摇钱树服务"));
        } finally {
            pc.stop();
            plain.stop(0);
        }
    }

    // Saves the address, then serves the looper until the header shows want.
    private String header(String address, String want) throws InterruptedException {
        // commit() writes synchronously, so the new address is stored before polling starts.
        a.getSharedPreferences("sync", 0).edit().putString("pc", address).commit();
        ArrayList<View> found = new ArrayList<>();
        a.getWindow().getDecorView().findViewsWithText(found, "电脑连接状态，点击进入连接设置",
                View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        // Throws IndexOutOfBoundsException if no view carries this content description.
        TextView h = (TextView) found.get(0);
        // Returns the text even when want never appeared; callers' assertions report the mismatch.
        for (int i = 0; i < N && !h.getText().toString().contains(want); i++) step();
        return h.getText().toString();
    }

    @Test
    public void updateCheckNewerOpensUrlEqualSaysLatest() throws Exception {
        // HttpServer.create binds at once and throws if 18081 is taken.
        MakerServer maker = new MakerServer(18081, version(2, "1.1"));
        try {
            click(R.id.btnCheckUpdate);
            for (int i = 0; i < N && ShadowAlertDialog.getLatestAlertDialog() == null; i++) step();
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            // The title is built from versionName, here "1.1".
            assertEquals("发现新版本 1.1", shadowOf(d).getTitle().toString());
            d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
            Intent open = shadowOf(a).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, open.getAction());
            assertEquals(APK, open.getDataString());
            // Besides opening the URL, the about line is expected to show both the current and the
            // latest version.
            assertEquals("当前版本 1.0\n最新版本 1.1",
                    ((TextView) a.findViewById(R.id.tvAbout)).getText().toString());
        } finally {
            maker.stop();
        }
        // Same port reused, which works only because the first server was stopped in the finally
        // above.
        maker = new MakerServer(18081, version(1, "1.0"));
        try {
            click(R.id.btnCheckUpdate);
            // showedToast matches any toast shown during the test, not only the latest.
            for (int i = 0; i < N && !ShadowToast.showedToast("已是最新版本"); i++) step();
            assertTrue(ShadowToast.showedToast("已是最新版本"));
        } finally {
            maker.stop();
        }
    }

    @Test
    public void licenceEmptyKeyStaysRefusedKeyShowsReason() throws Exception {
        // The body "{}" is never fetched here; only the /license path is used.
        MakerServer maker = new MakerServer(18081, "{}");
        try {
            click(R.id.btnActivate);
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
            assertEquals("请输入卡密", ShadowToast.getTextOfLatestToast());
            // An empty key must not close the dialog.
            assertTrue(d.isShowing());

            ((EditText) shadowOf(d).getView()).setText("ABC-123");
            d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // The result is written into the dialog's own message view, so the test polls that
            // view.
            TextView msg = (TextView) d.findViewById(android.R.id.message);
            for (int i = 0; i < N && !msg.getText().toString().contains("无效"); i++) step();
            // Traced: key "ABC-123" makes the server reply msg "卡密 ABC-123 无效：本机替身服务不发放授权", which
            // the app shows after the prefix "激活失败：".
            assertEquals("激活失败：卡密 ABC-123 无效：本机替身服务不发放授权", msg.getText().toString());
            assertTrue(d.isShowing());
            assertFalse(LicenseUtil.isActiveNow(a));
        } finally {
            maker.stop();
        }
    }
}
