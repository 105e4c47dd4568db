package com.almefen.suite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import app.automation.CollectorDb;
import app.automation.PickerTask;
import app.automation.SuiteUtils;
import app.automation.TableRows;
import app.automation.TaskLog;
import app.automation.UserRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CollectedListTest {
    private MainActivity a;

    private CollectorDb db() {
        return CollectorDb.getInstance(RuntimeEnvironment.getApplication());
    }

    private void seed(String... idNames) {
        for (int i = 0; i < idNames.length; i += 2) db().insertUser(idNames[i], idNames[i + 1], 1000L + i);
    }

    private void start() {
        synchronized (TaskLog.lines) { TaskLog.lines.clear(); }
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
    }

    private ListView list() { return a.findViewById(R.id.lvUsers); }

    private String text(int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

    private AlertDialog click(int id) {
        a.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void ok(AlertDialog d) {
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static String lastLog() {
        synchronized (TaskLog.lines) { return TaskLog.lines.get(TaskLog.lines.size() - 1); }
    }

    private static List<String> blacklistIds() {
        List<String> ids = new ArrayList<>();
        for (String[] b : SuiteUtils.loadBlacklist(RuntimeEnvironment.getApplication())) ids.add(b[0]);
        return ids;
    }

    private SharedPreferences prefs(String name) { return a.getSharedPreferences(name, 0); }

    @Test
    public void listShowsUsersAndSearchFiltersByKeyword() {
        seed("1001", "Alice", "2002", "Bob");
        start();
        assertEquals(2, list().getAdapter().getCount());
        ViewGroup row = (ViewGroup) list().getAdapter().getView(0, null, list());
        String info = ((TextView) row.getChildAt(0)).getText().toString();
        assertTrue(info, info.startsWith("Alice\nID 1001 · 1970-01-01"));
        assertEquals("删除", ((Button) row.getChildAt(1)).getText().toString());
        ((EditText) a.findViewById(R.id.etSearch)).setText("bob");
        assertEquals(1, list().getAdapter().getCount());
        db().insertUser("3003", "Bobby", 5L);
        db().insertUser("4004", "Carol", 5L);
        a.reloadUsers();
        assertEquals(2, list().getAdapter().getCount());
        assertEquals("3003", ((UserRecord) list().getAdapter().getItem(1)).id);
        ((EditText) a.findViewById(R.id.etSearch)).setText("_");
        assertEquals(0, list().getAdapter().getCount());
    }

    @Test
    public void rowDeleteButtonAsksThenDeletesTheUser() {
        seed("1001", "Alice", "2002", "Bob");
        start();
        ((ViewGroup) list().getAdapter().getView(0, null, list())).getChildAt(1).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("删除 Alice？", shadowOf(d).getTitle().toString());
        ok(d);
        assertEquals(1, db().queryUsers(null).size());
        assertEquals(1, list().getAdapter().getCount());
        assertEquals("2002", ((UserRecord) list().getAdapter().getItem(0)).id);
    }

    @Test
    public void longPressBlacklistsAndRemovesTheUser() {
        seed("1001", "Alice", "2002", "Bob");
        start();
        assertEquals("黑名单 0 人", text(R.id.tvBlacklist));
        list().getOnItemLongClickListener().onItemLongClick(list(), null, 1, 1);
        ShadowLooper.idleMainLooper();
        ok(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Bob", SuiteUtils.loadBlacklist(a).get(0)[1]);
        assertEquals(1, SuiteUtils.loadBlacklist(a).size());
        assertEquals(1, db().queryUsers(null).size());
        assertEquals(1, list().getAdapter().getCount());
        assertEquals("黑名单 1 人", text(R.id.tvBlacklist));
    }

    @Test
    public void clearAllBarCountsConfirmsAndEmptiesTheList() throws Exception {
        seed("1001", "Alice", "2002", "Bob");
        start();
        View clear = ((View) list().getParent()).findViewWithTag("yqs_clear_collected");
        clear.performClick();
        for (int i = 0; i < 250 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(d).getMessage().toString().contains(" 2 条采集记录"));
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        for (int i = 0; i < 250 && d.isShowing(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(0, db().queryUsers(null).size());
        assertEquals(0, list().getAdapter().getCount());
        assertEquals("已清空 2 条采集记录", ShadowToast.getTextOfLatestToast());
        assertTrue(clear.isEnabled());
    }

    @Test
    public void importedTableAddsOnlyNewIds() throws Exception {
        seed("1001", "Alice");
        start();
        a.findViewById(R.id.btnImport).performClick();
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        File f = File.createTempFile("users", ".csv");
        f.deleteOnExit();
        String raw = "ID,名字\n1001,Renamed\n3003,  Carol  Z \n4004,\"Al,\"\"ice\"\"\",1970-01-01 08:00\n\n";
        FileOutputStream os = new FileOutputStream(f);
        os.write(("\uFEFF" + raw).getBytes("UTF-8"));
        os.close();
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
        ShadowLooper.idleMainLooper();
        assertEquals(raw, TableRows.lastRaw);
        assertEquals(4, TableRows.rows.size());
        assertTrue(lastLog(), lastLog().endsWith("导入表格：3 人，新增 2 人"));
        List<UserRecord> users = db().queryUsers(null);
        assertEquals(3, users.size());
        assertEquals("Alice", users.get(0).name);
        assertEquals(1000L, users.get(0).createdAt);
        assertEquals("Carol Z", users.get(1).name);
        assertTrue(System.currentTimeMillis() - users.get(1).createdAt < 60000);
        assertEquals("Al,\"ice\"", users.get(2).name);
        assertEquals(3, list().getAdapter().getCount());
    }

    @Test
    public void exportWritesAllUsersAsCsv() throws Exception {
        seed("1001", "Al,\"ice\"", "2002", "Bob");
        start();
        ((EditText) a.findViewById(R.id.etSearch)).setText("bob");
        a.findViewById(R.id.btnExportCsv).performClick();
        ShadowLooper.idleMainLooper();
        File[] files = a.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).listFiles();
        assertEquals(1, files.length);
        assertTrue(lastLog(), lastLog().endsWith("已保存到 " + files[0].getAbsolutePath()));
        String csv = new String(Files.readAllBytes(files[0].toPath()), "UTF-8");
        String[] lines = csv.split("\n");
        assertEquals(3, lines.length);
        assertEquals("id,name,collected", lines[0]);
        assertTrue(lines[1], lines[1].startsWith("1001,\"Al,\"\"ice\"\"\",1970-01-01 "));
        assertTrue(lines[2], lines[2].startsWith("2002,Bob,"));
    }

    @Test
    public void blacklistDialogRemovesAnEntryAndSaysWhenEmpty() {
        start();
        assertNull(click(R.id.btnBlacklist));
        assertEquals("黑名单是空的", ShadowToast.getTextOfLatestToast());
        List<String[]> bl = new ArrayList<>();
        bl.add(new String[]{"1001", "Alice"});
        bl.add(new String[]{"2002", "Bob"});
        SuiteUtils.saveBlacklist(a, bl);
        AlertDialog d = click(R.id.btnBlacklist);
        assertEquals("Bob（2002）", shadowOf(d).getItems()[1].toString());
        shadowOf(d).clickOnItem(1);
        ShadowLooper.idleMainLooper();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("移出黑名单？", shadowOf(confirm).getTitle().toString());
        ok(confirm);
        assertEquals("[1001]", blacklistIds().toString());
        assertEquals("黑名单 1 人", text(R.id.tvBlacklist));
    }

    @Test
    public void pickUsersSavesTickedIdsAndNeedsOne() {
        seed("1001", "Alice", "2002", "Bob", "3003", "Carol");
        start();
        AlertDialog d = click(R.id.btnPickUsers);
        ok(d);
        assertTrue(d.isShowing());
        assertEquals("还没有勾选用户", ShadowToast.getTextOfLatestToast());
        assertFalse(prefs("cfg_at").contains("onlyIds"));
        d.getListView().performItemClick(null, 0, 0);
        d.getListView().performItemClick(null, 2, 2);
        ok(d);
        assertFalse(d.isShowing());
        assertEquals("1001,3003", prefs("cfg_at").getString("onlyIds", ""));
        assertEquals("已选 2 人，只在下一次艾特生效", text(R.id.tvPicked));
        // an @ run reads the picks and removes them; the periodic refresh shows that
        prefs("cfg_at").edit().remove("onlyIds").apply();
        ShadowLooper.idleMainLooper(800, TimeUnit.MILLISECONDS);
        assertEquals("已选 0 人，只在下一次艾特生效", text(R.id.tvPicked));
    }

    @Test
    public void pickBlacklistAddsTickedUsers() {
        seed("1001", "Alice", "2002", "Bob");
        start();
        AlertDialog d = click(R.id.btnPickBlacklist);
        d.getListView().performItemClick(null, 1, 1);
        ok(d);
        assertEquals("[2002]", blacklistIds().toString());
        assertEquals("黑名单 1 人", text(R.id.tvBlacklist));
    }

    @Test
    public void dateFilterPreviewsCountAndSavesOnlyDate() {
        db().insertUser("1001", "Old", PickerTask.dayStart(10));
        db().insertUser("2002", "New", System.currentTimeMillis());
        start();
        AlertDialog d = click(R.id.btnOnlyDate);
        ViewGroup box = (ViewGroup) shadowOf(d).getView();
        NumberPicker picker = (NumberPicker) box.getChildAt(0);
        TextView preview = (TextView) box.getChildAt(1);
        assertEquals("全部日期：2 人", preview.getText().toString());
        picker.setValue(1);
        shadowOf(picker).getOnValueChangeListener().onValueChange(picker, 0, 1);
        String label = PickerTask.label(PickerTask.dayStart(0));
        assertEquals(label + "：1 人", preview.getText().toString());
        ok(d);
        assertEquals(PickerTask.dayStart(0), prefs("cfg_at").getLong("onlyDate", -1));
        assertEquals("采集日期：" + label, text(R.id.btnOnlyDate));
    }

    @Test
    public void collectionRulesAreSavedAndSummarised() {
        start();
        Button female = a.findViewById(R.id.btnFemaleRoom);
        female.performClick();
        assertEquals(2, prefs("cfg").getInt("genderFilter", -1));
        assertTrue(female.isSelected());
        assertFalse(a.findViewById(R.id.btnMaleRoom).isSelected());
        ((EditText) a.findViewById(R.id.etThreshold)).setText("500");
        assertEquals(500, prefs("cfg").getInt("threshold", -1));
        ((CheckBox) a.findViewById(R.id.cbFollow)).setChecked(true);
        assertTrue(prefs("cfg").getBoolean("followOnCollect", false));
        AlertDialog d = click(R.id.btnSkipRooms);
        ((EditText) shadowOf(d).getView()).setText("相亲,交友");
        ok(d);
        assertFalse(d.isShowing());
        assertEquals("相亲,交友", prefs("cfg").getString("skipWords", ""));
        assertEquals("跳过的厅：相亲,交友", text(R.id.btnSkipRooms));
        assertTrue(lastLog(), lastLog().endsWith("采集规则：目标=女厅，贡献值≥500，显式跳过词=相亲,交友，自动关注=true"));
    }

    @Test
    public void deleteConfirmedRefusesChangedCountAndRollsBack() throws Exception {
        seed("1001", "Alice", "2002", "Bob");
        SQLiteDatabase w = db().getWritableDatabase();
        try {
            CollectionActions.deleteConfirmed(w, 3);
            fail("changed count accepted");
        } catch (Exception e) {
            assertEquals("RecordsChanged", e.getClass().getSimpleName());
        }
        assertFalse(w.inTransaction());
        assertEquals(2, db().queryUsers(null).size());
        assertEquals(2, CollectionActions.deleteConfirmed(w, 2));
        assertEquals(0, db().queryUsers(null).size());
    }
}
