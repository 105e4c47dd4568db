package com.almefen.suite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import app.automation.ActivityHolder;
import app.automation.AutoAdder;
import app.automation.CollectorDb;
import app.automation.CrashLogger;
import app.automation.DialogClickHandler;
import app.automation.DialogShowListener;
import app.automation.InputDoneTask;
import app.automation.LicenseUtil;
import app.automation.MultiChoiceListener;
import app.automation.NumberPickerListener;
import app.automation.PickedRangeRelay;
import app.automation.PickerTask;
import app.automation.RangeCallback;
import app.automation.SuiteUtils;
import app.automation.TableRows;
import app.automation.TaskLog;
import app.automation.UiTask;
import app.automation.UpdateInfo;
import app.automation.UserListAdapter;
import app.automation.UserRecord;
import app.automation.ViewClickListener;

public class MainActivity extends Activity {
    private static final int REQUEST_IMPORT = 1;

    private final Handler ui = new Handler(Looper.getMainLooper());
    private UserListAdapter adapter;
    private String keyword = "";
    private UpdateInfo latest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        AutoAdder.appContext = getApplicationContext();
        Thread.UncaughtExceptionHandler prev = Thread.getDefaultUncaughtExceptionHandler();
        if (!(prev instanceof CrashLogger)) {
            Thread.setDefaultUncaughtExceptionHandler(new CrashLogger(getApplicationContext(), prev));
        }
        bindCollectPage();
        bindAtPage();
        bindPickPages();
        bindMinePage();
        int[] tabs = {R.id.tabCollect, R.id.tabAt, R.id.tabDm, R.id.tabMoment, R.id.tabMine};
        for (int i = 0; i < tabs.length; i++) {
            final int index = i;
            findViewById(tabs[i]).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Workspace.showSection(MainActivity.this, index);
                }
            });
        }
        Drawer.bind(this);
        Workspace.bind(this);
        reloadUsers();
        runRefreshDm(this);
        runUpdateAbout(this);
        ui.post(new UiTask(this, 2));
    }

    @Override
    protected void onResume() {
        super.onResume();
        Workspace.resume(this);
    }

    @Override
    protected void onPause() {
        Workspace.pause(this);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        Workspace.destroy(this);
        getUiHandler(this).removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    // ---- 页面绑定 ----

    private void bindCollectPage() {
        SharedPreferences cfg = getSharedPreferences("cfg", 0);
        findViewById(R.id.btnImport).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("*/*");
                try { startActivityForResult(i, REQUEST_IMPORT); }
                catch (Throwable t) { runToast(MainActivity.this, "没有可用的文件选择器"); }
            }
        });
        findViewById(R.id.btnExportCsv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exportCsv();
            }
        });
        final Button[] rooms = {(Button) findViewById(R.id.btnMaleRoom),
                (Button) findViewById(R.id.btnFemaleRoom), (Button) findViewById(R.id.btnAnyRoom)};
        final int[] genders = {1, 2, 0};
        View.OnClickListener roomClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (int i = 0; i < rooms.length; i++) {
                    if (rooms[i] == v) getSharedPreferences("cfg", 0).edit().putInt("genderFilter", genders[i]).apply();
                }
                showRooms(rooms, genders);
                Support.logCollectionRules(MainActivity.this);
            }
        };
        for (Button b : rooms) b.setOnClickListener(roomClick);
        showRooms(rooms, genders);
        bindEdit(R.id.etThreshold, "cfg", "threshold", true);
        final Button skip = (Button) findViewById(R.id.btnSkipRooms);
        skip.setText(InputDoneTask.label(cfg.getString("skipWords", "")));
        skip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final EditText input = new EditText(MainActivity.this);
                input.setHint("厅名里含这些词就跳过，多个用逗号分开");
                input.setText(getSharedPreferences("cfg", 0).getString("skipWords", ""));
                final AlertDialog dialog = new AlertDialog.Builder(MainActivity.this)
                        .setTitle("跳过的厅")
                        .setView(input)
                        .setPositiveButton("保存", null)
                        .setNegativeButton("取消", null)
                        .create();
                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface d) {
                        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new ViewClickListener(
                                MainActivity.this, input, new InputDoneTask(dialog, skip, input)));
                    }
                });
                dialog.show();
            }
        });
        CheckBox follow = (CheckBox) findViewById(R.id.cbFollow);
        follow.setChecked(cfg.getBoolean("followOnCollect", false));
        follow.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton b, boolean checked) {
                getSharedPreferences("cfg", 0).edit().putBoolean("followOnCollect", checked).apply();
                Support.logCollectionRules(MainActivity.this);
            }
        });
        ((EditText) findViewById(R.id.etSearch)).addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) {}
            @Override
            public void afterTextChanged(Editable s) {
                keyword = s.toString().trim();
                reloadUsers();
            }
        });
        ListView list = (ListView) findViewById(R.id.lvUsers);
        adapter = new UserListAdapter(this);
        list.setAdapter(adapter);
        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                UserRecord u = (UserRecord) adapter.getItem(position);
                new AlertDialog.Builder(MainActivity.this)
                        .setTitle("拉黑并移除 " + u.name + "？")
                        .setMessage("加入黑名单，并从名单里删除")
                        .setPositiveButton("拉黑", new DialogClickHandler(MainActivity.this, u, 0))
                        .setNegativeButton("取消", null)
                        .show();
                return true;
            }
        });
    }

    private void showRooms(Button[] rooms, int[] genders) {
        int g = getSharedPreferences("cfg", 0).getInt("genderFilter", 1);
        for (int i = 0; i < rooms.length; i++) {
            rooms[i].setSelected(genders[i] == g);
            rooms[i].setAlpha(genders[i] == g ? 1f : 0.5f);
        }
    }

    private void bindAtPage() {
        SharedPreferences at = getSharedPreferences("cfg_at", 0);
        findViewById(R.id.btnAtStart).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AutoAdder.start(SuiteService.instance, MainActivity.this);
            }
        });
        findViewById(R.id.btnAtStop).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AutoAdder.stop();
            }
        });
        bindEdit(R.id.etInterval, "cfg_at", "interval", true);
        bindEdit(R.id.etMatch, "cfg_at", "threshold", true);
        bindEdit(R.id.etStartId, "cfg_at", "startId", false);
        int[] msgs = {R.id.etMsg1, R.id.etMsg2, R.id.etMsg3, R.id.etMsg4, R.id.etMsg5};
        for (int i = 0; i < msgs.length; i++) bindEdit(msgs[i], "cfg_at", "msg" + (i + 1), false);
        CheckBox fallback = (CheckBox) findViewById(R.id.cbFallback);
        fallback.setChecked(at.getInt("fallback", 0) == 1);
        fallback.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton b, boolean checked) {
                getSharedPreferences("cfg_at", 0).edit().putInt("fallback", checked ? 1 : 0).apply();
            }
        });
        CheckBox dry = (CheckBox) findViewById(R.id.cbDry);
        dry.setChecked(at.getBoolean("dry", false));
        dry.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton b, boolean checked) {
                getSharedPreferences("cfg_at", 0).edit().putBoolean("dry", checked).apply();
            }
        });
        final Button onlyDate = (Button) findViewById(R.id.btnOnlyDate);
        onlyDate.setText("采集日期：" + PickerTask.label(at.getLong("onlyDate", 0)));
        onlyDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDateDialog(onlyDate);
            }
        });
    }

    private void showDateDialog(Button onlyDate) {
        final NumberPicker picker = new NumberPicker(this);
        String[] names = new String[31];
        for (int i = 0; i < names.length; i++) names[i] = PickerTask.label(i == 0 ? 0 : PickerTask.dayStart(i - 1));
        picker.setMinValue(0);
        picker.setMaxValue(names.length - 1);
        picker.setDisplayedValues(names);
        picker.setWrapSelectorWheel(false);
        long saved = getSharedPreferences("cfg_at", 0).getLong("onlyDate", 0);
        for (int i = 1; i < names.length; i++) {
            if (saved > 0 && PickerTask.dayStart(i - 1) == saved) picker.setValue(i);
        }
        TextView preview = new TextView(this);
        preview.setPadding(32, 16, 32, 16);
        final long[] range = new long[2];
        final PickerTask task = new PickerTask(this, picker, preview, range);
        picker.setOnValueChangedListener(new NumberPickerListener(task));
        task.run();
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.addView(picker);
        box.addView(preview);
        final Runnable save = new Runnable() {
            @Override
            public void run() {
                getSharedPreferences("cfg_at", 0).edit().putLong("onlyDate", range[0]).apply();
            }
        };
        final RangeCallback callback = new PickedRangeRelay(range, onlyDate, save);
        new AlertDialog.Builder(this)
                .setTitle("只艾特这天及以后采集的")
                .setView(box)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        task.run();
                        callback.onRange(range[0], range[1], task.text);
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    private void bindPickPages() {
        findViewById(R.id.btnBlacklist).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<String[]> list = SuiteUtils.loadBlacklist(MainActivity.this);
                if (list.isEmpty()) {
                    runToast(MainActivity.this, "黑名单是空的");
                    return;
                }
                String[] items = new String[list.size()];
                for (int i = 0; i < items.length; i++) items[i] = list.get(i)[1] + "（" + list.get(i)[0] + "）";
                new AlertDialog.Builder(MainActivity.this)
                        .setTitle("黑名单（点一条移出）")
                        .setItems(items, new DialogClickHandler(MainActivity.this, list, 3))
                        .setNegativeButton("关闭", null)
                        .show();
            }
        });
        findViewById(R.id.btnPickUsers).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<UserRecord> users = collected();
                if (users == null) return;
                boolean[] checked = new boolean[users.size()];
                AlertDialog dialog = new AlertDialog.Builder(MainActivity.this)
                        .setTitle("选择下次艾特的用户")
                        .setMultiChoiceItems(userItems(users), checked, new MultiChoiceListener(checked, 1))
                        .setPositiveButton("确定", null)
                        .setNegativeButton("取消", null)
                        .create();
                dialog.setOnShowListener(new DialogShowListener(MainActivity.this, dialog, checked, users));
                dialog.show();
            }
        });
        findViewById(R.id.btnPickBlacklist).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final ArrayList<UserRecord> users = collected();
                if (users == null) return;
                final boolean[] checked = new boolean[users.size()];
                new AlertDialog.Builder(MainActivity.this)
                        .setTitle("选择用户加入黑名单")
                        .setMultiChoiceItems(userItems(users), checked, new MultiChoiceListener(checked, 0))
                        .setPositiveButton("加入黑名单", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface d, int which) {
                                int n = 0;
                                for (int i = 0; i < checked.length; i++) {
                                    if (checked[i] && addToBlacklist(MainActivity.this, users.get(i))) n++;
                                }
                                TaskLog.log("已加入黑名单 " + n + " 人");
                                ui.post(new UiTask(MainActivity.this, 1));
                            }
                        })
                        .setNegativeButton("取消", null)
                        .show();
            }
        });
    }

    private ArrayList<UserRecord> collected() {
        ArrayList<UserRecord> users = new ArrayList<>(CollectorDb.getInstance(this).queryUsers(null));
        if (users.isEmpty()) {
            runToast(this, "还没有采集到用户");
            return null;
        }
        return users;
    }

    private static String[] userItems(List<UserRecord> users) {
        String[] items = new String[users.size()];
        for (int i = 0; i < items.length; i++) items[i] = users.get(i).name + "（" + users.get(i).id + "）";
        return items;
    }

    private void showPicked(int n) {
        ((TextView) findViewById(R.id.tvPicked)).setText("已选 " + n + " 人，只在下一次艾特生效");
    }

    private void bindMinePage() {
        View readPc = findViewById(R.id.btnReadPc);
        readPc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = cm == null ? null : cm.getPrimaryClip();
                CharSequence raw = clip != null && clip.getItemCount() > 0 ? clip.getItemAt(0).getText() : null;
                String text = raw == null ? "" : raw.toString().trim();
                if (text.indexOf('\n') >= 0) text = text.substring(0, text.indexOf('\n')).trim();
                if (text.isEmpty()) {
                    runToast(MainActivity.this, "剪贴板里没有地址，长按可以手动填写");
                    return;
                }
                savePc(text);
                runToast(MainActivity.this, "电脑地址：" + text);
            }
        });
        readPc.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                EditText input = new EditText(MainActivity.this);
                input.setHint("例如 192.168.1.5:8080");
                input.setText(getSharedPreferences("sync", 0).getString("pc", ""));
                new AlertDialog.Builder(MainActivity.this)
                        .setTitle("电脑地址")
                        .setView(input)
                        .setPositiveButton("保存", new DialogClickHandler(MainActivity.this, input, 1))
                        .setNegativeButton("取消", null)
                        .show();
                return true;
            }
        });
        findViewById(R.id.btnCheckUpdate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkUpdate();
            }
        });
        findViewById(R.id.btnAccessibility).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try { startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)); }
                catch (Throwable t) { runToast(MainActivity.this, "打不开无障碍设置，请在系统设置里找"); }
            }
        });
        findViewById(R.id.btnActivate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final EditText input = new EditText(MainActivity.this);
                input.setHint("卡密");
                final AlertDialog dialog = new AlertDialog.Builder(MainActivity.this)
                        .setTitle("输入卡密")
                        .setMessage(LicenseUtil.isActiveNow(MainActivity.this) ? "已激活" : "未激活或已到期")
                        .setView(input)
                        .setPositiveButton("激活", null)
                        .setNegativeButton("取消", null)
                        .create();
                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface d) {
                        dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                                .setOnClickListener(new ViewClickListener(MainActivity.this, dialog, input));
                    }
                });
                dialog.show();
            }
        });
    }

    private void savePc(String address) {
        SharedPreferences.Editor e = getSharedPreferences("sync", 0).edit();
        if (address.isEmpty()) e.remove("pc");
        else e.putString("pc", address);
        e.apply();
    }

    private void bindEdit(int id, String file, String key, boolean number) {
        EditText edit = (EditText) findViewById(id);
        SharedPreferences p = getSharedPreferences(file, 0);
        if (p.contains(key)) edit.setText(number ? String.valueOf(p.getInt(key, 0)) : p.getString(key, ""));
        edit.addTextChangedListener(new PrefWatcher(this, file, key, number));
    }

    // 输入框一变就存到对应的设置里；cfg 里的是采集规则，存完记一笔。
    private static final class PrefWatcher implements TextWatcher {
        final Context ctx;
        final String file, key;
        final boolean number;

        PrefWatcher(Context ctx, String file, String key, boolean number) {
            this.ctx = ctx;
            this.file = file;
            this.key = key;
            this.number = number;
        }

        @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
        @Override public void onTextChanged(CharSequence s, int a, int b, int c) {}

        @Override
        public void afterTextChanged(Editable s) {
            String v = s.toString().trim();
            SharedPreferences.Editor e = ctx.getSharedPreferences(file, 0).edit();
            if (!number) e.putString(key, v);
            else {
                try { e.putInt(key, Integer.parseInt(v)); }
                catch (NumberFormatException ex) { e.remove(key); }
            }
            e.apply();
            if (file.equals("cfg")) Support.logCollectionRules(ctx);
        }
    }

    // ---- 名单 ----

    public void reloadUsers() {
        adapter.setUsers(CollectorDb.getInstance(this).queryUsers(keyword));
    }

    public void deleteUser(String id) {
        CollectorDb.getInstance(this).deleteUser(id);
        TaskLog.log("已删除 " + id);
        reloadUsers();
    }

    private static boolean addToBlacklist(Context ctx, UserRecord u) {
        ArrayList<String[]> list = SuiteUtils.loadBlacklist(ctx);
        for (String[] b : list) {
            if (b[0].equalsIgnoreCase(u.id)) return false;
        }
        list.add(new String[]{u.id, u.name == null ? "" : u.name});
        SuiteUtils.saveBlacklist(ctx, list);
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_IMPORT || resultCode != RESULT_OK || data == null || data.getData() == null) return;
        importTable(data.getData());
    }

    // 逗号或制表符分隔的文本表格；按 idCol/nameCol 取 ID 和用户名，新 ID 才入库。
    private void importTable(Uri uri) {
        try {
            InputStream is = getContentResolver().openInputStream(uri);
            String raw;
            try { raw = SuiteUtils.readText(is); } finally { is.close(); }
            if (raw.startsWith("\uFEFF")) raw = raw.substring(1);
            List<String[]> rows = new ArrayList<>();
            for (String line : raw.split("\r?\n")) {
                if (line.trim().isEmpty()) continue;
                // 导出时含逗号或引号的格带了引号：引号成对时，引号里的逗号不拆，再去掉外层引号
                String sep = line.indexOf('\t') >= 0 ? "\t" : ",";
                if (sep.equals(",") && (line.length() - line.replace("\"", "").length()) % 2 == 0) sep = ",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)";
                String[] cells = line.split(sep, -1);
                for (int k = 0; k < cells.length; k++) {
                    String c = cells[k].trim();
                    if (c.length() > 1 && c.startsWith("\"") && c.endsWith("\"")) cells[k] = c.substring(1, c.length() - 1).replace("\"\"", "\"");
                }
                rows.add(cells);
            }
            TableRows.rows = rows;
            TableRows.lastRaw = raw;
            SharedPreferences cfg = getSharedPreferences("cfg", 0);
            ArrayList<String[]> picked = TableRows.extractRows(Math.max(0, cfg.getInt("idCol", 1) - 1),
                    Math.max(0, cfg.getInt("nameCol", 2) - 1), cfg.getBoolean("skipHeader", true));
            CollectorDb db = CollectorDb.getInstance(this);
            long now = System.currentTimeMillis();
            int added = 0;
            for (String[] r : picked) {
                if (db.insertUser(r[0], r[1], now)) added++;
            }
            TaskLog.log("导入表格：" + picked.size() + " 人，新增 " + added + " 人");
            runToast(this, "新增 " + added + " 人");
            reloadUsers();
        } catch (Exception e) {
            TaskLog.log("导入失败：" + e);
            runToast(this, "导入失败");
        }
    }

    private void exportCsv() {
        List<UserRecord> users = CollectorDb.getInstance(this).queryUsers(null);
        StringBuilder sb = new StringBuilder("id,name,collected\n");
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);
        for (UserRecord u : users) {
            sb.append(csv(u.id)).append(',').append(csv(u.name)).append(',')
                    .append(day.format(new Date(u.createdAt))).append('\n');
        }
        String ts = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.CHINA).format(new Date());
        SuiteUtils.saveDownloadFile(this, "users_" + ts + ".csv", "text/csv", sb.toString());
        runToast(this, "已导出 " + users.size() + " 人，位置见运行日志");
    }

    private static String csv(String s) {
        if (s == null) return "";
        if (s.contains(",") || s.contains("\"") || s.contains("\n")) return "\"" + s.replace("\"", "\"\"") + "\"";
        return s;
    }

    // ---- 更新 ----

    private void checkUpdate() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                UpdateInfo info = null;
                HttpURLConnection c = null;
                try {
                    c = (HttpURLConnection) new URL(getString(R.string.update_url)).openConnection();
                    c.setConnectTimeout(5000);
                    c.setReadTimeout(5000);
                    JSONObject o = new JSONObject(SuiteUtils.readText(c.getInputStream()));
                    UpdateInfo parsed = new UpdateInfo();
                    parsed.versionCode = o.getInt("versionCode");
                    parsed.versionName = o.optString("versionName", "");
                    parsed.url = o.optString("url", "");
                    parsed.notes = o.optString("notes", "");
                    info = parsed;
                } catch (Exception e) {
                    TaskLog.log("检查更新失败：" + e);
                } finally {
                    if (c != null) c.disconnect();
                }
                final UpdateInfo got = info;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showUpdate(got);
                    }
                });
            }
        }, "yqs-update").start();
    }

    private void showUpdate(UpdateInfo info) {
        if (isFinishing() || isDestroyed()) return;
        if (info == null) {
            runToast(this, "检查更新失败，请稍后再试");
        } else {
            latest = info;
            if (info.versionCode > versionCode()) {
                new AlertDialog.Builder(this)
                        .setTitle("发现新版本 " + info.versionName)
                        .setMessage(info.notes)
                        .setPositiveButton("去下载", new DialogClickHandler(new ActivityHolder(this), info, 4))
                        .setNegativeButton("以后再说", null)
                        .show();
            } else {
                runToast(this, "已是最新版本");
            }
        }
        ui.post(new UiTask(this, 0));
    }

    private int versionCode() {
        try { return getPackageManager().getPackageInfo(getPackageName(), 0).versionCode; }
        catch (Exception e) { return 0; }
    }

    private String versionName() {
        try { return getPackageManager().getPackageInfo(getPackageName(), 0).versionName; }
        catch (Exception e) { return "?"; }
    }

    // ---- 监听类调用的静态方法 ----

    public static Handler getUiHandler(MainActivity a) {
        return a.ui;
    }

    public static void runToast(final MainActivity a, final String text) {
        a.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(a, text, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public static void runRefreshAll(MainActivity a) {
        StringBuilder sb = new StringBuilder(AutoAdder.status)
                .append("\n已发 ").append(AutoAdder.sentCount)
                .append(" · 跳过 ").append(AutoAdder.skipCount)
                .append(" · 出错 ").append(AutoAdder.errorCount);
        if (SuiteService.instance == null) sb.append("\n无障碍未开启");
        synchronized (TaskLog.lines) {
            for (int i = Math.max(0, TaskLog.lines.size() - 5); i < TaskLog.lines.size(); i++) {
                sb.append('\n').append(TaskLog.lines.get(i));
            }
        }
        ((TextView) a.findViewById(R.id.tvAtStatus)).setText(sb);
        String onlyIds = a.getSharedPreferences("cfg_at", 0).getString("onlyIds", "");
        a.showPicked(onlyIds.isEmpty() ? 0 : onlyIds.split(",").length);
        ((TextView) a.findViewById(R.id.tvLicense)).setText(
                LicenseUtil.isActiveNow(a) ? "授权：已激活" : "授权：未激活或已到期");
    }

    public static void runRefreshDm(MainActivity a) {
        ((TextView) a.findViewById(R.id.tvBlacklist)).setText("黑名单 " + SuiteUtils.loadBlacklist(a).size() + " 人");
    }

    public static void runUpdateAbout(MainActivity a) {
        ((TextView) a.findViewById(R.id.tvAbout)).setText("当前版本 " + a.versionName()
                + (a.latest != null ? "\n最新版本 " + a.latest.versionName : ""));
    }

    public static void blacklistAndRemove(MainActivity a, UserRecord u, DialogInterface d, int which) {
        addToBlacklist(a, u);
        TaskLog.log("已拉黑 " + u.name + "（" + u.id + "）");
        a.deleteUser(u.id);
        a.ui.post(new UiTask(a, 1));
    }

    public static void onMineInputConfirm(MainActivity a, EditText input, DialogInterface d, int which) {
        a.savePc(input.getText().toString().trim());
        Workspace.refreshSync(a, (TextView) a.findViewById(R.id.tvSyncInfo));
    }

    public static void onBlacklistClick(MainActivity a, List list, DialogInterface d, int which) {
        String[] entry = (String[]) list.get(which);
        new AlertDialog.Builder(a)
                .setTitle("移出黑名单？")
                .setMessage(entry[1] + "（" + entry[0] + "）")
                .setPositiveButton("移出", new DialogClickHandler(a, entry, 2))
                .setNegativeButton("取消", null)
                .show();
    }

    public static void removeFromBlacklist(MainActivity a, String[] entry, DialogInterface d, int which) {
        ArrayList<String[]> list = SuiteUtils.loadBlacklist(a);
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i)[0].equals(entry[0]) && list.get(i)[1].equals(entry[1])) {
                list.remove(i);
                break;
            }
        }
        SuiteUtils.saveBlacklist(a, list);
        TaskLog.log("已移出黑名单：" + entry[1] + "（" + entry[0] + "）");
        a.ui.post(new UiTask(a, 1));
    }

    public static void onMomentPickChecked(boolean[] checked, DialogInterface d, int which, boolean isChecked) {
        checked[which] = isChecked;
    }

    public static void onMomentBlacklistChecked(boolean[] checked, DialogInterface d, int which, boolean isChecked) {
        checked[which] = isChecked;
    }

    public static void onMomentPickShown(final MainActivity a, final AlertDialog dialog,
                                         final boolean[] checked, final List items, DialogInterface d) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StringBuilder ids = new StringBuilder();
                int n = 0;
                for (int i = 0; i < checked.length; i++) {
                    if (!checked[i]) continue;
                    if (n++ > 0) ids.append(',');
                    ids.append(((UserRecord) items.get(i)).id);
                }
                if (n == 0) {
                    runToast(a, "还没有勾选用户");
                    return;
                }
                a.getSharedPreferences("cfg_at", 0).edit().putString("onlyIds", ids.toString()).apply();
                a.showPicked(n);
                dialog.dismiss();
            }
        });
    }

    public static void runPickRange(Runnable action, NumberPicker p, int oldVal, int newVal) {
        action.run();
    }

    public static void runStartFromPickerRange(long[] range, Button button, Runnable save,
                                               long start, long end, String text) {
        range[0] = start;
        range[1] = end;
        button.setText("采集日期：" + text);
        save.run();
    }

    public static void saveSkipRooms(MainActivity a, EditText input, Runnable onDone, View v) {
        a.getSharedPreferences("cfg", 0).edit().putString("skipWords", input.getText().toString().trim()).apply();
        Support.logCollectionRules(a);
        onDone.run();
    }

    public static void runActivateConfirm(final MainActivity a, final AlertDialog dialog, EditText input, final View v) {
        final String key = input.getText().toString().trim();
        if (key.isEmpty()) {
            runToast(a, "请输入卡密");
            return;
        }
        v.setEnabled(false);
        dialog.setMessage("正在激活…");
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String answer = LicenseUtil.activate(a, key);
                a.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (a.isFinishing() || a.isDestroyed()) return;
                        v.setEnabled(true);
                        dialog.setMessage(answer);
                        if (LicenseUtil.isActiveNow(a)) dialog.dismiss();
                        runRefreshAll(a);
                    }
                });
            }
        }, "yqs-activate").start();
    }
}
