/*
 * Takes the five child sections of the activity's "flipper" ViewFlipper, wraps each in its own
 * ScrollView page with a title, a summary and titled card groups, and adds a header row whose
 * label shows whether a PC service answers. bind() creates the single current instance, runs
 * build() and audit(), and starts a two-second ticker on the main thread. The ticker probes the
 * configured address on a background thread and posts the result back. The static showSection,
 * visibleSection, refreshSync, pause, resume and destroy entry points act only when the activity
 * passed in is the one this instance was bound to.
 */
package com.almefen.suite;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/**
 * Rearranges the native sections into five scrollable category pages with a
 * status bar that shows the PC connection state.
 */
public final class Workspace {
    /**
     * Fixed opaque ARGB colours for the header background, card fill, card stroke, text, dimmed
     * text and the three connection states.
     */
    private static final int BG = 0xFF0F141C;
    private static final int PANEL = 0xFF161F2A;
    private static final int LINE = 0xFF2B3948;
    private static final int TEXT = 0xFFEBF2F8;
    private static final int DIM = 0xFF91A1B5;
    private static final int MINT = 0xFF61DAAF;
    private static final int WARN = 0xFFEDBC72;
    private static final int BAD = 0xFFFF8D91;
    /**
     * Resource entry names of the five bottom-bar tabs; the array index is the page index used by
     * pages, sections, scrollPositions and visited.
     */
    private static final String[] TAB_IDS = {"tabCollect", "tabAt", "tabDm", "tabMoment", "tabMine"};

    /**
     * The only live instance; bind() replaces it, and destroy() clears it only when the same
     * activity is passed in.
     */
    private static Workspace current;

    private final Activity activity;
    private final Handler ui = new Handler(Looper.getMainLooper());
    private ViewFlipper pager;
    private TextView connection;
    private final View[] sections = new View[5];
    private final ScrollView[] pages = new ScrollView[5];
    private final int[] scrollPositions = new int[5];
    private final boolean[] visited = new boolean[5];
    /**
     * Bumped on every showSection call, so a pre-draw listener left over from an earlier switch
     * sees a different number and skips its scroll restore.
     */
    private int navigationGeneration = 0;
    /**
     * False between pause() and resume(); the ticker keeps rescheduling itself but skips probing
     * while this is false.
     */
    private boolean active = true;
    /**
     * Set once by dispose(); every posted runnable and listener checks it because some of them run
     * on view queues that dispose() does not clear.
     */
    private boolean disposed = false;
    /**
     * True while a probe thread is running, which keeps the ticker from starting a second probe
     * before the first reports back.
     */
    private boolean probing = false;
    private boolean connected = false;
    /**
     * Time of the last finished probe, taken from elapsedRealtime; zero forces the next
     * checkConnection call to probe.
     */
    private long lastCheck = 0L;
    /**
     * Address the current status text belongs to; when address() returns something else, the
     * status resets to the checking state.
     */
    private String checkedAddress = "";
    private String connectionText = "电脑 · 检测中";
    private int connectionColor = DIM;

    /**
     * Runs on the main thread every 2000 ms until dispose() removes it; the status label is
     * refreshed on every tick, even when no probe was started.
     */
    private final Runnable ticker = new Runnable() {
        @Override public void run() {
            if (disposed) return;
            if (active) {
                checkConnection();
                refreshConnectionLabels();
            }
            // Rescheduled even while paused, so resume() needs no restart; only dispose() ends the
            // loop, by removing it from the handler.
            ui.postDelayed(this, 2000L);
        }
    };

    private Workspace(Activity activity) {
        this.activity = activity;
    }

    /**
     * Converts dp to pixels and rounds; at a density of 2.0, dp(12) gives 24 and dp(1.3f) gives 3
     * (2.6 rounded).
     */
    private int dp(float value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    private int id(String name) {
        // Looks up view ids by entry name at run time; getIdentifier returns 0 when no such id
        // exists.
        return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
    }

    private View find(String name) {
        return activity.findViewById(id(name));
    }

    private TextView text(String value, int sp, int color, boolean bold) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextSize(sp);
        view.setTextColor(color);
        if (bold) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return view;
    }

    /**
     * Builds a fresh rounded panel background with a 1 dp stroke in LINE; every caller gets its
     * own drawable, so changing one card does not affect another.
     */
    private GradientDrawable card(int color, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radius));
        drawable.setStroke(dp(1), LINE);
        return drawable;
    }

    /** Reads a static field of the sync state class by reflection; null when unavailable. */
    private static Object syncValue(String name) {
        // Any failure (missing class, missing field, access error) is caught below, so callers
        // must treat null as "no value".
        try {
            Field field = Class.forName("a.v").getDeclaredField(name);
            field.setAccessible(true);
            return field.get(null);
        } catch (Exception e) {
            return null;
        }
    }

    /** Current PC address from the sync state, falling back to the saved preference. */
    private String address() {
        // Uses field m of a.v as a string when it is non-null and not blank after trimming.
        Object value = syncValue("m");
        String address = value == null ? "" : value.toString().trim();
        // Otherwise falls back to the "pc" key in the private "sync" preferences, so an empty
        // string means no address is configured anywhere.
        return address.isEmpty()
                ? activity.getSharedPreferences("sync", Activity.MODE_PRIVATE).getString("pc", "").trim()
                : address;
    }

    public static void bind(Activity activity) {
        // Disposing the previous instance first stops its ticker and makes its pending callbacks
        // return early before the new instance takes over.
        Workspace old = current;
        if (old != null) old.dispose();
        Workspace workspace = new Workspace(activity);
        current = workspace;
        try {
            // build() throws when the layout does not match the expected structure; the catch
            // below logs it and shows a toast instead of crashing the activity.
            workspace.build();
            workspace.audit();
            // The ticker is posted only after build and audit succeed, so a failed build leaves no
            // probing loop running.
            workspace.ui.post(workspace.ticker);
        } catch (Exception error) {
            Log.e("YQS_UI", "workspace initialization failed", error);
            Toast.makeText(activity, "界面初始化异常，请查看运行日志", Toast.LENGTH_LONG).show();
        }
    }

    private void build() {
        pager = (ViewFlipper) find("flipper");
        // All later steps assume exactly five children, one per tab index.
        if (pager == null || pager.getChildCount() != 5) {
            throw new IllegalStateException("Expected all five native sections");
        }

        // Children are copied out before removeAllViews so they can be re-parented into the new
        // scroll pages.
        final View[] restored = new View[5];
        for (int i = 0; i < 5; i++) restored[i] = pager.getChildAt(i);
        pager.removeAllViews();
        pager.setAnimateFirstView(false);

        // The flipper's parent must be a LinearLayout; the header goes in at index 0 and the
        // bottom bar at index 1, so the tabs sit between the header and the pages.
        LinearLayout root = (LinearLayout) pager.getParent();
        LinearLayout top = new LinearLayout(activity);
        top.setGravity(Gravity.CENTER_VERTICAL);
        top.setPadding(dp(16), 0, dp(16), 0);
        top.setBackgroundColor(BG);
        top.addView(text("摇钱树", 20, TEXT, true));
        connection = text("电脑 · 检测中", 12, DIM, false);
        connection.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        connection.setMaxLines(2);
        connection.setEllipsize(TextUtils.TruncateAt.END);
        connection.setPadding(dp(12), 0, 0, 0);
        connection.setContentDescription("电脑连接状态，点击进入连接设置");
        top.addView(connection, new LinearLayout.LayoutParams(0, dp(52), 1));
        root.addView(top, 0);

        View bottom = find("bottomBar");
        ((ViewGroup) bottom.getParent()).removeView(bottom);
        root.addView(bottom, 1, new LinearLayout.LayoutParams(MATCH_PARENT, dp(48)));
        bottom.setBackgroundColor(BG);

        String[] iconIds = {"tabCollectText", "tabAtText", "tabDmText", "tabMomentText", "tabMineText"};
        String[] labels = {"采集", "艾特", "私信", "说说", "设置"};
        String[] descriptions = {"采集与名单", "艾特任务", "私信与互动", "说说分享", "连接与设置"};
        String[] summaries = {
                "采集用户 · 筛选名单 · 导入导出",
                "发送规则 · 艾特文案 · 名单管理",
                "私信发送 · 关注点赞 · 评论文案",
                "候选名单 · 分享规则 · 分享文案",
                "电脑同步 · 授权帮助 · 数据与运行"
        };
        // Layouts 760 dp or wider get two columns per page.
        boolean expanded = activity.getResources().getConfiguration().screenWidthDp >= 760;
        for (int i = 0; i < 5; i++) {
            TextView icon = (TextView) find(iconIds[i]);
            icon.setText(labels[i]);
            icon.setTextSize(13);
            icon.setTextColor(DIM);
            find(TAB_IDS[i]).setContentDescription(descriptions[i]);

            ScrollView scroll = new ScrollView(activity);
            pages[i] = scroll;
            scroll.setFillViewport(true);
            scroll.setClipToPadding(false);
            scroll.setPadding(dp(12), dp(8), dp(12), dp(16));
            scroll.setFocusableInTouchMode(true);
            scroll.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
            LinearLayout rendered = new LinearLayout(activity);
            rendered.setOrientation(LinearLayout.VERTICAL);
            sections[i] = rendered;

            TextView title = text(descriptions[i], 18, TEXT, true);
            title.setPadding(dp(4), dp(4), dp(4), dp(3));
            rendered.addView(title);
            TextView subtitle = text(summaries[i], 12, DIM, false);
            subtitle.setPadding(dp(4), 0, dp(4), dp(12));
            rendered.addView(subtitle);

            View body = restored[i];
            // A section that is already a ScrollView is unwrapped so that its single content child
            // goes into the new page instead, which avoids nested vertical scrolling.
            if (body instanceof ScrollView) {
                ScrollView oldScroll = (ScrollView) body;
                body = oldScroll.getChildAt(0);
                oldScroll.removeView(body);
            }
            body.setVisibility(View.VISIBLE);
            body.setBackgroundColor(Color.TRANSPARENT);
            body.setPadding(0, 0, 0, 0);
            // groupPage expects the body to be a LinearLayout with a fixed child count and throws
            // otherwise.
            groupPage((LinearLayout) body, i, expanded);
            rendered.addView(body, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
            scroll.addView(rendered, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
            pager.addView(scroll, new ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT));
            // Horizontal button rows are stacked both on wide screens and below 520 dp; for
            // example, at 600 dp neither condition holds and the rows stay horizontal.
            adaptRows(body, expanded || activity.getResources().getConfiguration().screenWidthDp < 520);
        }

        View guide = find("btnGuide");
        if (guide != null) guide.setVisibility(View.GONE);
        View brandTip = find("tvBrandHelp");
        if (brandTip != null) brandTip.setVisibility(View.GONE);
        // The collect panel is forced visible and given wrap-content height with no weight,
        // because inside a ScrollView a weighted or fixed height would not fit the content.
        View panel = find("collectPanel");
        if (panel != null) {
            panel.setVisibility(View.VISIBLE);
            ViewGroup.LayoutParams lp = panel.getLayoutParams();
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            if (lp instanceof LinearLayout.LayoutParams) {
                ((LinearLayout.LayoutParams) lp).weight = 0;
            }
            panel.setLayoutParams(lp);
        }
        View toggle = find("btnToggleParams");
        if (toggle != null) toggle.setVisibility(View.GONE);
        ListView users = (ListView) find("lvUsers");
        if (users != null) {
            // The empty view is added to the list's own parent, and setEmptyView switches between
            // the two based on the adapter's item count.
            CollectionActions.bind(activity, users);
            TextView empty = text("暂无采集记录\n开始采集或导入已有数据后，名单会显示在这里",
                    13, DIM, false);
            empty.setGravity(Gravity.CENTER);
            empty.setPadding(dp(16), dp(25), dp(16), dp(25));
            ((ViewGroup) users.getParent()).addView(
                    empty, new ViewGroup.LayoutParams(MATCH_PARENT, dp(100)));
            users.setEmptyView(empty);
            // Returns false on every event so the ListView still handles its own scrolling; the
            // listener only tells the parents whether they may intercept.
            users.setOnTouchListener(new View.OnTouchListener() {
                // Keeps the outer page from intercepting while the list can still scroll.
                private float lastY;
                @Override public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getActionMasked()) {
                        case MotionEvent.ACTION_DOWN:
                            break;
                        case MotionEvent.ACTION_MOVE:
                            // When the finger moves up (y decreases), the list would scroll down,
                            // so direction is 1; the parent is blocked only while the list can
                            // still scroll that way.
                            int direction = event.getY() < lastY ? 1 : -1;
                            v.getParent().requestDisallowInterceptTouchEvent(
                                    v.canScrollVertically(direction));
                            break;
                        default:
                            // On up, cancel and other actions, interception is allowed again and
                            // lastY is not updated.
                            v.getParent().requestDisallowInterceptTouchEvent(false);
                            return false;
                    }
                    // Runs after DOWN and MOVE, so the next MOVE compares against the previous
                    // position.
                    lastY = event.getY();
                    return false;
                }
            });
        }

        // Adds a button right after btnReadPc that triggers that button's long-click handler,
        // giving a tap target for the same action.
        View oldRead = find("btnReadPc");
        if (oldRead != null && oldRead.getParent() instanceof LinearLayout) {
            LinearLayout parent = (LinearLayout) oldRead.getParent();
            Button manual = new Button(activity);
            manual.setText("手动填写电脑地址");
            manual.setContentDescription("手动填写电脑地址");
            manual.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) { oldRead.performLongClick(); }
            });
            manual.setAllCaps(false);
            manual.setTextColor(TEXT);
            manual.setTextSize(14);
            manual.setElevation(0);
            manual.setBackgroundTintList(null);
            manual.setBackgroundResource(activity.getResources().getIdentifier(
                    "btn_ghost", "drawable", activity.getPackageName()));
            LinearLayout.LayoutParams manualParams = new LinearLayout.LayoutParams(MATCH_PARENT, dp(48));
            manualParams.topMargin = dp(8);
            manualParams.bottomMargin = dp(4);
            // Inserted at the index after the original button so the two stay next to each other.
            parent.addView(manual, parent.indexOfChild(oldRead) + 1, manualParams);
        }

        View exportLog = find("btnExportLog");
        if (exportLog != null) Support.bindLogExport(activity, exportLog);
        // Both script boxes are shown up front and shown again on every jump, so scrollTo always
        // has a visible target.
        showScripts();
        String[] jumpToScripts = {"btnDmScripts", "btnRvScripts"};
        for (int i = 0; i < jumpToScripts.length; i++) {
            View trigger = find(jumpToScripts[i]);
            if (trigger != null) {
                trigger.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View clicked) {
                        showScripts();
                        // One listener serves both triggers; the clicked view's id decides which
                        // box to scroll to.
                        View target = find(clicked.getId() == id("btnDmScripts")
                                ? "boxDmScripts" : "boxRvScripts");
                        if (target != null) scrollTo(target);
                    }
                });
            }
        }
        // Tapping the status label goes to the settings page by clicking its tab, which runs that
        // tab's own click handler.
        connection.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                View mine = find("tabMine");
                if (mine != null) mine.performClick();
            }
        });
        // Clicks the first tab at the end of build, so the tab handler chooses the first page
        // after all pages exist.
        find("tabCollect").performClick();
    }

    private void groupPage(LinearLayout section, int page, boolean expanded) {
        // Expected child count for each of the five sections; any other count means the layout
        // differs and the whole build is aborted.
        int[] expected = {4, 21, 19, 19, 19};
        if (section.getChildCount() != expected[page]) {
            throw new IllegalStateException("Unexpected native section structure: " + page);
        }
        // Snapshot the children before detaching them.
        View[] views = new View[section.getChildCount()];
        // Snapshot first, because removeAllViews would otherwise change the indexes while they are
        // being read.
        for (int i = 0; i < views.length; i++) views[i] = section.getChildAt(i);
        section.removeAllViews();
        section.setOrientation(LinearLayout.VERTICAL);

        // On narrow screens both columns point at the section itself, so every group is stacked in
        // one column in call order.
        LinearLayout left = section;
        LinearLayout right = section;
        if (expanded) {
            // Wide screens split the groups into two columns.
            LinearLayout twoPane = new LinearLayout(activity);
            twoPane.setOrientation(LinearLayout.HORIZONTAL);
            twoPane.setBaselineAligned(false);
            left = new LinearLayout(activity);
            left.setOrientation(LinearLayout.VERTICAL);
            right = new LinearLayout(activity);
            right.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams paneParams = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
            paneParams.rightMargin = dp(12);
            twoPane.addView(left, paneParams);
            twoPane.addView(right, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
            section.addView(twoPane, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        }

        // Tracks which snapshot indexes have been placed; addGroup sets the flags, and the loop at
        // the end checks them.
        boolean[] placed = new boolean[views.length];
        switch (page) {
            case 0:
                addGroup(left, "采集任务", views, placed, 0, 1);
                addGroup(left, "采集规则与筛选", views, placed, 2);
                addGroup(right, "用户名单", views, placed, 3);
                break;
            case 1: {
                addGroup(left, "任务与发送规则", views, placed,
                        0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 19, 20);
                LinearLayout atName = addGroup(right, "艾特文案", views, placed,
                        12, 13, 14, 15, 16, 17, 18);
                bindExtraAtTemplates(atName);
                break;
            }
            case 2: {
                // The nickname checkbox moves from the rule block into the copy group.
                View dmNickname = views[13].findViewById(id("cbDmNick"));
                if (dmNickname != null) {
                    ((ViewGroup) dmNickname.getParent()).removeView(dmNickname);
                }
                addGroup(left, "任务与发送规则", views, placed, 0, 1, 2, 3, 4, 5, 6, 13);
                addGroup(left, "关注与点赞", views, placed, 7, 8, 9, 10, 11);
                addGroup(left, "发送记录与黑名单", views, placed, 12);
                LinearLayout commentTab = addGroup(right, "私信与评论文案", views, placed,
                        14, 15, 16, 17, 18);
                if (dmNickname != null) {
                    // Index 1 puts the checkbox directly under the group heading and above the
                    // copy fields.
                    commentTab.addView(dmNickname, 1,
                            new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
                }
                break;
            }
            case 3:
                addGroup(left, "任务与分享规则", views, placed,
                        0, 1, 2, 3, 4, 5, 6, 7, 8);
                addGroup(left, "候选名单与记录", views, placed, 9, 10, 11);
                addGroup(right, "分享文案", views, placed,
                        12, 13, 14, 15, 16, 17, 18);
                break;
            case 4:
                // These children are hidden but still placed below, so the check that every
                // control is placed still passes.
                for (int hidden : new int[]{0, 1, 5, 8, 16}) views[hidden].setVisibility(View.GONE);
                addGroup(left, "电脑连接与同步", views, placed,
                        13, 11, 10, 18, 12);
                addGroup(left, "运行与更新", views, placed, 8, 9, 14, 15, 16);
                addGroup(right, "授权与帮助", views, placed, 0, 1, 2, 3, 4, 17);
                addGroup(right, "数据与日志", views, placed, 5, 6, 7);
                break;
            default: throw new IllegalArgumentException("Unknown category");
        }
        // Any index left out of the switch above throws here, so every native control ends up in
        // exactly one group.
        for (boolean assigned : placed) {
            if (!assigned) throw new IllegalStateException("Unassigned native control");
        }
    }

    /**
     * Appends a heading, a list of editable rows and an add button to the end of the given group;
     * the rows are filled from AtTemplates.load.
     */
    private void bindExtraAtTemplates(final LinearLayout insertBefore) {
        TextView heading = text("更多艾特文案（不限条数）", 13, MINT, true);
        heading.setPadding(0, dp(12), 0, dp(6));
        insertBefore.addView(heading);
        final LinearLayout rows = new LinearLayout(activity);
        rows.setOrientation(LinearLayout.VERTICAL);
        insertBefore.addView(rows, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        final ArrayList<EditText> editors = new ArrayList<EditText>();
        // Saves every current editor's text in list order; empty rows are saved as empty strings.
        final Runnable persist = new Runnable() {
            public void run() {
                ArrayList<String> values = new ArrayList<String>();
                for (EditText editor : editors) values.add(editor.getText().toString());
                AtTemplates.save(activity, values);
            }
        };
        // A one-element array holds the row builder so it can be reached from the add button's
        // listener and from the loading loop below.
        final Runnable[] add = new Runnable[1];
        add[0] = new Runnable() {
            public void run() {
                final LinearLayout row = new LinearLayout(activity);
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.setOrientation(LinearLayout.HORIZONTAL);
                final EditText input = new EditText(activity);
                input.setSingleLine(false);
                input.setMinLines(1);
                input.setMaxLines(3);
                input.setTextSize(14);
                input.setTextColor(TEXT);
                input.setHintTextColor(DIM);
                // The hint number is the row count before this row is added, so the first row
                // shows 1.
                input.setHint("自定义艾特文案 " + (editors.size() + 1));
                input.setPadding(dp(10), dp(8), dp(10), dp(8));
                input.setBackground(card(BG, 8));
                Button remove = new Button(activity);
                remove.setText("删除");
                remove.setAllCaps(false);
                remove.setTextSize(12);
                remove.setTextColor(TEXT);
                remove.setMinWidth(dp(56));
                remove.setPadding(dp(4), 0, dp(4), 0);
                LinearLayout.LayoutParams inputParams =
                        new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
                inputParams.rightMargin = dp(6);
                row.addView(input, inputParams);
                row.addView(remove, new LinearLayout.LayoutParams(dp(64), dp(44)));
                LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
                rowParams.topMargin = dp(6);
                rows.addView(row, rowParams);
                // The editor is registered before its text watcher is attached, so persist always
                // includes the row whose text triggered it.
                editors.add(input);
                input.addTextChangedListener(new TextWatcher() {
                    public void beforeTextChanged(CharSequence value, int start,
                                                 int count, int after) { }
                    public void onTextChanged(CharSequence value, int start,
                                              int before, int count) { persist.run(); }
                    public void afterTextChanged(Editable value) { }
                });
                remove.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // Removes the editor from the list and the row from the view, then saves
                        // the shorter list; hints on the other rows keep their old numbers.
                        editors.remove(input);
                        rows.removeView(row);
                        persist.run();
                    }
                });
            }
        };
        Button addButton = new Button(activity);
        addButton.setText("＋ 添加文案");
        addButton.setAllCaps(false);
        addButton.setTextColor(TEXT);
        addButton.setTextSize(14);
        addButton.setBackgroundTintList(null);
        addButton.setBackgroundResource(activity.getResources().getIdentifier(
                "btn_ghost", "drawable", activity.getPackageName()));
        LinearLayout.LayoutParams addParams = new LinearLayout.LayoutParams(MATCH_PARENT, dp(46));
        addParams.topMargin = dp(8);
        insertBefore.addView(addButton, addParams);
        addButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A new row starts empty, so an empty string is saved for it right away.
                add[0].run();
                persist.run();
            }
        });
        // Each setText fires the watcher, so persist also runs while the saved values are being
        // loaded.
        for (String value : AtTemplates.load(activity)) {
            add[0].run();
            editors.get(editors.size() - 1).setText(value);
        }
    }

    /**
     * Creates a padded card, appends it to parent and moves the chosen snapshot children into it
     * in the order given; the card is returned so callers can add more to it.
     */
    private LinearLayout addGroup(LinearLayout parent, String title, View[] source,
                                  boolean[] placed, int... indexes) {
        LinearLayout group = new LinearLayout(activity);
        group.setOrientation(LinearLayout.VERTICAL);
        group.setPadding(dp(12), dp(12), dp(12), dp(12));
        group.setBackground(card(PANEL, 12));
        LinearLayout.LayoutParams groupParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        groupParams.bottomMargin = dp(12);
        parent.addView(group, groupParams);

        TextView heading = text(title, 14, MINT, true);
        heading.setPadding(0, 0, 0, dp(10));
        group.addView(heading);
        // Every native child is moved exactly once.
        for (int index : indexes) {
            // Placing the same index twice throws, which keeps the groupings in groupPage from
            // sharing a control.
            if (placed[index]) throw new IllegalStateException("Duplicate native control");
            placed[index] = true;
            View view = source[index];
            // The cast relies on the child's layout params still being the LinearLayout params it
            // had in its original section.
            LinearLayout.LayoutParams childParams =
                    (LinearLayout.LayoutParams) view.getLayoutParams();
            childParams.width = MATCH_PARENT;
            // A height of 0 used with a weight in the source layout becomes wrap-content, because
            // the weight is cleared on the next line.
            childParams.height = childParams.height == 0 ? WRAP_CONTENT : childParams.height;
            childParams.weight = 0;
            // The view was already detached by removeAllViews in groupPage, so it can be added
            // here.
            group.addView(view, childParams);
        }
        return group;
    }

    /**
     * Walks the tree depth-first and changes inner rows before their parents; with stacked false
     * it only recurses and changes nothing.
     */
    private void adaptRows(View root, boolean stacked) {
        if (!(root instanceof ViewGroup)) return;
        ViewGroup group = (ViewGroup) root;
        for (int i = 0; i < group.getChildCount(); i++) {
            adaptRows(group.getChildAt(i), stacked);
        }
        if (!stacked || !(root instanceof LinearLayout)) return;
        LinearLayout row = (LinearLayout) root;
        if (row.getOrientation() != LinearLayout.HORIZONTAL) return;
        for (int i = 0; i < row.getChildCount(); i++) {
            // Rows that contain btnMaleRoom are always left horizontal.
            if (row.getChildAt(i).getId() == id("btnMaleRoom")) return;
        }
        int buttons = 0;
        for (int i = 0; i < row.getChildCount(); i++) {
            if (row.getChildAt(i) instanceof Button) buttons++;
        }
        // Only rows with three or more Button children are stacked; a row with two buttons and a
        // label stays as it is.
        if (buttons < 3) return;
        row.setOrientation(LinearLayout.VERTICAL);
        for (int i = 0; i < row.getChildCount(); i++) {
            View child = row.getChildAt(i);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    MATCH_PARENT, child instanceof Button ? dp(48) : WRAP_CONTENT);
            params.topMargin = i == 0 ? 0 : dp(8);
            child.setLayoutParams(params);
        }
    }

    private void showScripts() {
        String[] names = {"boxDmScripts", "boxRvScripts"};
        for (int i = 0; i < names.length; i++) {
            View script = find(names[i]);
            if (script != null) script.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns 0 when no instance is bound to this activity, which is also the index of the first
     * page.
     */
    public static int visibleSection(Activity activity) {
        Workspace workspace = current;
        return workspace != null && workspace.activity == activity && workspace.pager != null
                ? workspace.pager.getDisplayedChild() : 0;
    }

    private void scrollTo(final View target) {
        // Scrolls the page that is showing now, whatever page the target actually belongs to.
        final ScrollView scroll = pages[pager.getDisplayedChild()];
        // Posted so it runs after the box that was just made visible has been laid out.
        scroll.post(new Runnable() {
            @Override public void run() {
                if (disposed || !target.isShown()) return;
                Rect rect = new Rect();
                target.getDrawingRect(rect);
                ViewGroup owner = (ViewGroup) scroll.getChildAt(0);
                // Converts the target's rectangle into the content layout's coordinates, which
                // matches the ScrollView's scroll range.
                owner.offsetDescendantRectToMyCoords(target, rect);
                // Leaves an 8 dp gap above the target; with rect.top at 500 and a density of 2.0
                // it scrolls to 484, and it never goes below 0.
                scroll.smoothScrollTo(0, Math.max(0, rect.top - dp(8)));
            }
        });
    }

    public static void showSection(Activity activity, int section) {
        // Indexes outside 0 to 4 are ignored.
        if (section < 0 || section >= 5) return;
        Workspace workspace = current;
        // With no matching instance, only the displayed child of the flipper is switched: no
        // scroll memory and no tab highlighting.
        if (workspace == null || workspace.activity != activity || workspace.pager == null
                || workspace.pages[section] == null) {
            View flipper = activity.findViewById(activity.getResources()
                    .getIdentifier("flipper", "id", activity.getPackageName()));
            if (flipper instanceof ViewFlipper) {
                ((ViewFlipper) flipper).setDisplayedChild(section);
            }
            return;
        }

        final int previous = workspace.pager.getDisplayedChild();
        // The outgoing page's scroll offset is saved only if that page has been shown through this
        // method before.
        if (workspace.visited[previous]) {
            workspace.scrollPositions[previous] = workspace.pages[previous].getScrollY();
        }
        // Returns to the saved offset only when switching to another page that has been visited;
        // tapping the current tab again, or a first visit, goes to the top.
        final int targetY = previous == section || !workspace.visited[section]
                ? 0 : workspace.scrollPositions[section];
        workspace.visited[section] = true;

        // Hide the keyboard and keep focus on the page container while switching.
        View focused = activity.getCurrentFocus();
        if (focused != null) {
            InputMethodManager input = (InputMethodManager) activity.getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            if (input != null) input.hideSoftInputFromWindow(focused.getWindowToken(), 0);
        }
        final ScrollView targetPage = workspace.pages[section];
        // Blocking descendants makes requestFocus land on the ScrollView instead of an EditText
        // inside it, so focusing a field cannot scroll the page; the pre-draw listener turns
        // descendant focus back on.
        targetPage.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        workspace.pager.setDisplayedChild(section);
        targetPage.requestFocus();

        for (int i = 0; i < TAB_IDS.length; i++) {
            View tab = workspace.find(TAB_IDS[i]);
            if (tab != null) {
                tab.setSelected(i == section);
            }
        }
        // Restore scroll position once the new page has been laid out; stale navigations are ignored.
        final int navigation = ++workspace.navigationGeneration;
        targetPage.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override public boolean onPreDraw() {
                // The listener removes itself on its first call, whether or not it then restores
                // the scroll.
                if (targetPage.getViewTreeObserver().isAlive()) {
                    targetPage.getViewTreeObserver().removeOnPreDrawListener(this);
                }
                // Returning true lets the frame draw even when the restore is skipped.
                if (workspace.disposed || navigation != workspace.navigationGeneration) return true;
                targetPage.scrollTo(0, targetY);
                targetPage.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
                // Child 2 is the moved section body, after the title and subtitle added in build.
                View body = ((ViewGroup) workspace.sections[section]).getChildAt(2);
                int visibleScrolls = 0;
                for (ScrollView candidate : workspace.pages) {
                    if (candidate.getVisibility() == View.VISIBLE) visibleScrolls++;
                }
                // Logs the page state to help diagnose blank pages; it has no effect on layout.
                Log.i("YQS_UI", "category=" + section
                        + " pageCount=" + workspace.pager.getChildCount()
                        + " shown=" + visibleScrolls
                        + " bodyHeight=" + body.getHeight()
                        + " visibility=" + body.getVisibility()
                        + " scrollY=" + targetPage.getScrollY());
                return true;
            }
        });
    }

    private void checkConnection() {
        final String target = address();
        // No address configured: shows the warning state at once and starts no probe.
        if (target.isEmpty()) {
            connected = false;
            checkedAddress = "";
            connectionText = "电脑 · 未配置地址";
            connectionColor = WARN;
            return;
        }
        // A changed address drops the old result and clears lastCheck, so the new address is
        // probed on this call unless a probe is still running.
        if (!target.equals(checkedAddress)) {
            connected = false;
            connectionText = "电脑 · 检测中";
            connectionColor = DIM;
            lastCheck = 0L;
        }
        // At most one probe at a time, and at least 5000 ms between finished probes; with the 2000
        // ms ticker, a new probe starts on about every third tick.
        if (probing || SystemClock.elapsedRealtime() - lastCheck < 5000L) return;

        probing = true;
        checkedAddress = target;
        new Thread(new Runnable() {
            @Override public void run() {
                boolean value = false;
                String message = "无法连接电脑";
                HttpURLConnection connection = null;
                try {
                    String base = target.startsWith("http://") ||
                            target.startsWith("https://") ? target : "http://" + target;
                    if (!base.endsWith("/")) base += "/";
                    connection = (HttpURLConnection) new URL(base).openConnection();
                    connection.setConnectTimeout(1500);
                    connection.setReadTimeout(1500);
                    // Redirects are not followed, so a 3xx response shows up as its status code in
                    // the message.
                    connection.setInstanceFollowRedirects(false);
                    connection.setRequestMethod("GET");
                    int code = connection.getResponseCode();
                    if (code == 200) {
                        InputStream input = connection.getInputStream();
                        try {
                            // Only one read of up to 128 bytes is done, so the marker must appear
                            // in the first chunk the stream returns.
                            byte[] bytes = new byte[128];
                            int read = input.read(bytes);
                            // A 200 response counts as connected only when the body contains the
                            // marker text; any other 200 response gets the not-this-service
                            // message.
                            value = read > 0 && new String(bytes, 0, read, "UTF-8")
                                    .contains("KUAIPI OK");
                            message = value ? "连接失败" : "地址不是摇钱树服务";
                        } finally {
                            input.close();
                        }
                    } else {
                        message = "服务响应 " + code;
                    }
                } catch (SocketTimeoutException ignored) {
                    message = "连接超时";
                } catch (Exception ignored) {
                    message = "无法连接电脑";
                } finally {
                    if (connection != null) connection.disconnect();
                }
                final boolean result = value;
                final String failure = message;
                // The result is applied on the main thread, so all fields shared with the ticker
                // are only written there.
                ui.post(new Runnable() {
                    @Override public void run() {
                        // probing is cleared before the other checks, so a discarded result still
                        // allows the next probe.
                        probing = false;
                        // A result is dropped if the workspace was disposed or the address changed
                        // while the probe ran.
                        if (disposed || !target.equals(address())) return;
                        // The 5000 ms wait is counted from when the result arrives, not from when
                        // the probe started.
                        lastCheck = SystemClock.elapsedRealtime();
                        connected = result;
                        connectionText = result ? "电脑服务 · 已连接" : "电脑 · " + failure;
                        connectionColor = result ? MINT : BAD;
                        refreshConnectionLabels();
                    }
                });
            }
        }, "yqs-connection-check").start();
    }

    private void refreshConnectionLabels() {
        if (connection != null) {
            // The label shows the status followed by the address, or a prompt to set one when no
            // address is configured.
            String value = connectionText + "  ·  " + (address().isEmpty() ? "点击设置电脑地址" : address());
            // The text is set only when it changed, since this runs every two seconds.
            if (!connection.getText().toString().equals(value)) connection.setText(value);
            connection.setTextColor(connectionColor);
        }
        // The sync info view, if the layout has one, is repainted on every refresh with the same
        // status and colour.
        View sync = find("tvSyncInfo");
        if (sync instanceof TextView) {
            paintSync((TextView) sync);
        }
    }

    private void paintSync(TextView view) {
        // Field n of a.v is shown as text when non-null; field k turns on the enabled line only
        // when it is Boolean.TRUE, so null or any other value shows the disabled line.
        Object value = syncValue("n");
        Object auto = syncValue("k");
        String status = value == null ? "" : value.toString();
        view.setText(connectionText + "\n" +
                (status.isEmpty() ? "尚无同步结果" : "同步结果：" + status) +
                (Boolean.TRUE.equals(auto) ? "\n自动同步已开启" : "\n自动同步已关闭"));
        view.setTextColor(connectionColor);
    }

    /**
     * For other callers: paints with the live status when this activity is bound, or a neutral
     * waiting message otherwise.
     */
    public static void refreshSync(Activity activity, TextView view) {
        if (view == null) return;
        Workspace workspace = current;
        if (workspace != null && workspace.activity == activity) {
            workspace.paintSync(view);
        } else {
            view.setText("电脑 · 等待连接检测");
            view.setTextColor(DIM);
        }
    }

    private void audit() {
        // Counters: [0] plain buttons, [1] plain buttons without a click listener, [2] compound
        // buttons such as checkboxes.
        int[] counts = {0, 0, 0};
        auditView(activity.findViewById(android.R.id.content), counts);
        Log.i("YQS_UI", "button-audit total=" + counts[0]
                + " missing=" + counts[1] + " compound=" + counts[2]);
    }

    private void auditView(View view, int[] counts) {
        // Compound buttons are only counted; they are never flagged as missing a handler.
        if (view instanceof CompoundButton) counts[2]++;
        if (view instanceof Button && !(view instanceof CompoundButton)) {
            counts[0]++;
            if (!view.hasOnClickListeners()) {
                counts[1]++;
                String text = "unknown";
                // Views without an id resource make getResourceEntryName throw, so "unknown" is
                // logged for them.
                try { text = activity.getResources().getResourceEntryName(view.getId()); }
                catch (Exception ignored) {}
                Log.e("YQS_UI", "UNBOUND " + text);
                // The accessibility description of each button without a listener gets a suffix
                // marking it as unbound; the visible text does not change.
                view.setContentDescription(((TextView) view).getText() + "：未绑定操作");
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) auditView(group.getChildAt(i), counts);
        }
    }

    private void dispose() {
        disposed = true;
        // Clears everything posted through this instance's handler, including the ticker and
        // pending probe results; runnables posted to views are not removed, which is why they
        // check disposed.
        ui.removeCallbacksAndMessages(null);
    }

    /**
     * Does nothing when a different activity is bound, so destroying an older activity cannot tear
     * down a newer instance.
     */
    public static void destroy(Activity activity) {
        Workspace workspace = current;
        if (workspace != null && workspace.activity == activity) {
            workspace.dispose();
            current = null;
        }
    }

    public static void pause(Activity activity) {
        Workspace workspace = current;
        // Only pauses probing; the ticker stays scheduled.
        if (workspace != null && workspace.activity == activity) workspace.active = false;
    }

    public static void resume(Activity activity) {
        Workspace workspace = current;
        if (workspace != null && workspace.activity == activity) {
            workspace.active = true;
            // Clearing lastCheck makes the check run right away; it does not start a second probe
            // if one is already running.
            workspace.lastCheck = 0L;
            workspace.checkConnection();
        }
    }
}
