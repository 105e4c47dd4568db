/*
 * Adds a "clear all" bar above a collection ListView and runs a two-stage, confirmed deletion of
 * every row in the users table. A click checks that no task is running, counts rows on a worker
 * thread, then shows a confirmation dialog carrying that count. Confirming deletes on another
 * worker thread, committing only if the count still matches and no task has started. A static
 * working flag keeps count and delete passes from overlapping, and each result posted back to the
 * main thread rechecks that the bar and activity are still alive before touching views or showing
 * toasts.
 */
package com.almefen.suite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.concurrent.atomic.AtomicBoolean;

public final class CollectionActions {
    /**
     * Opaque ARGB colours shared by the button and dialog: BAD for the destructive action, TEXT
     * for dialog text, DIM for secondary text.
     */
    private static final int BAD = 0xFFFF8D91;
    private static final int TEXT = 0xFFEBF2F8;
    private static final int DIM = 0xFF91A1B5;
    /**
     * Static, so it is shared by every bound instance in the process; set while a count or delete
     * thread is in flight and cleared on the main thread when its result arrives.
     */
    private static final AtomicBoolean working = new AtomicBoolean(false);

    private final Activity activity;
    private final Button clear;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Tracks the bar's window attachment; alive() reads it so posted results skip a detached UI.
     */
    private boolean attached = true;
    /**
     * The confirmation dialog, or null; the delete result handler dismisses and nulls it.
     */
    private AlertDialog dialog;

    /**
     * Builds the bar with the note taking all spare width and the button on the right.
     */
    private CollectionActions(Activity a, ListView list) {
        activity = a;
        LinearLayout bar = new LinearLayout(a);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        TextView note = new TextView(a);
        note.setText("全部日期 · 本机采集记录");
        note.setTextColor(DIM);
        note.setTextSize(12f);
        bar.addView(note, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        clear = new Button(a);
        clear.setText("一键清空");
        clear.setTextSize(14f);
        clear.setTextColor(BAD);
        clear.setAllCaps(false);
        // bind() searches for this tag to avoid adding a second bar to the same container.
        clear.setTag("yqs_clear_collected");
        clear.setContentDescription("一键清空本机全部日期的采集记录，需要确认");
        clear.setMinHeight(dp(48));
        clear.setMinimumHeight(dp(48));
        clear.setPadding(dp(16), 0, dp(16), 0);
        clear.setElevation(0f);
        // Clearing the tint lets the GradientDrawable background show its own colours.
        clear.setBackgroundTintList(null);
        GradientDrawable button = new GradientDrawable();
        button.setColor(0xFF161F2A);
        button.setCornerRadius(dp(10));
        button.setStroke(dp(1), 0xFF604248);
        clear.setBackground(button);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(48));
        lp.leftMargin = dp(12);
        bar.addView(clear, lp);
        // The cast relies on bind() having checked that the parent is a LinearLayout.
        LinearLayout parent = (LinearLayout) list.getParent();
        LinearLayout.LayoutParams row = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        row.topMargin = dp(4);
        row.bottomMargin = dp(10);
        // Inserting at the list's own index places the bar directly above the list.
        parent.addView(bar, parent.indexOfChild(list), row);
        clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestClear();
            }
        });
        bar.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                attached = true;
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                // An open dialog is dismissed on detach so it is not left over a view that is
                // gone.
                attached = false;
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        });
    }

    /**
     * Throws unless the list sits directly in a LinearLayout, and returns null instead of a new
     * instance when a tagged bar already exists there, so repeated calls add no second bar.
     */
    public static CollectionActions bind(Activity activity, ListView list) {
        if (!(list.getParent() instanceof LinearLayout)) {
            throw new IllegalStateException("Expected collection list container");
        }
        if (((ViewGroup) list.getParent()).findViewWithTag("yqs_clear_collected") != null) {
            return null;
        }
        return new CollectionActions(activity, list);
    }

    /**
     * Converts dp to pixels, rounding to nearest; for example 48 dp at density 2.75 gives 132.
     */
    private int dp(int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    private boolean alive() {
        return attached && !activity.isFinishing() && !activity.isDestroyed();
    }

    private void toast(String value) {
        if (alive()) {
            Toast.makeText(activity, value, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Calls static isRunning() on SuiteService by reflection; only Boolean.TRUE counts as running,
     * and lookup or invocation failures propagate.
     */
    private static boolean running() throws Exception {
        return Boolean.TRUE.equals(Class.forName("com.almefen.suite.SuiteService")
                .getMethod("isRunning").invoke(null));
    }

    /**
     * Gets the SQLiteOpenHelper from static method getInstance of CollectorDb by reflection with
     * the application context; only the worker threads call this.
     */
    private SQLiteDatabase database() throws Exception {
        SQLiteOpenHelper helper = (SQLiteOpenHelper) Class.forName("app.automation.CollectorDb")
                .getMethod("getInstance", Context.class)
                .invoke(null, activity.getApplicationContext());
        return helper.getWritableDatabase();
    }

    private static long count(SQLiteDatabase db) {
        return DatabaseUtils.longForQuery(db, "SELECT COUNT(*) FROM users", null);
    }

    /**
     * True only when the service reports not running; a running task and a failed check both toast
     * and return false, so doubt blocks the clear.
     */
    private boolean idle() {
        try {
            if (running()) {
                toast("请先停止采集或互动任务，再清空记录。不会自动停止你的任务。");
                return false;
            }
            return true;
        } catch (Exception error) {
            Log.e("YQS_CLEAR", "Unable to verify task state", error);
            toast("无法确认任务状态，未清空任何记录，请稍后重试");
            return false;
        }
    }

    /**
     * Passing false restores the default text whatever label is given.
     */
    private void setBusy(boolean busy, String label) {
        clear.setEnabled(!busy);
        clear.setText(busy ? label : "一键清空");
        clear.setAlpha(busy ? 0.6f : 1f);
    }

    /**
     * First stage: ignores clicks while not alive or while a dialog shows, checks task state, then
     * claims the shared flag before counting off the main thread.
     */
    private void requestClear() {
        if (!alive() || dialog != null && dialog.isShowing() || !idle()) {
            return;
        }
        // compareAndSet makes the claim atomic, so a click arriving mid-count gets a toast instead
        // of a second thread.
        if (!working.compareAndSet(false, true)) {
            toast("正在处理，请稍候");
            return;
        }
        setBusy(true, "读取中…");
        new Thread(new Runnable() {
            @Override
            public void run() {
                long counted;
                Exception failure;
                try {
                    counted = count(database());
                    failure = null;
                } catch (Exception error) {
                    // -1 marks failure; the handler tests error, not the count.
                    counted = -1L;
                    failure = error;
                }
                final long total = counted;
                final Exception error = failure;
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        // Released before the alive check so a result arriving after detach still
                        // frees the flag.
                        working.set(false);
                        if (!alive()) {
                            return;
                        }
                        setBusy(false, "");
                        if (error != null) {
                            Log.e("YQS_CLEAR", "Unable to count collection records", error);
                            toast("读取采集记录失败，未做任何修改，请重试");
                            return;
                        }
                        // An empty table ends here with no dialog.
                        if (total == 0L) {
                            toast("暂无采集记录，无需清空");
                            return;
                        }
                        // Rechecked because a task may have started during the count.
                        if (idle()) {
                            showConfirmation(total);
                        }
                    }
                });
            }
        }, "yqs-clear-count").start();
    }

    /**
     * The positive button gets a null builder listener and is rewired in onShow, because a builder
     * listener would dismiss the dialog on click; this keeps it open while the delete runs. total
     * becomes the expected count the delete must still match.
     */
    private void showConfirmation(final long total) {
        dialog = new AlertDialog.Builder(activity)
                .setTitle("清空全部采集记录？")
                .setMessage("将删除本机全部日期的 " + total + " 条采集记录，不仅是当前搜索结果。\n\n"
                        + "不会删除电脑端数据、已导出的 CSV、黑名单、互动记录或设置。\n\n"
                        + "此操作不可撤销，建议先导出 CSV 备份。")
                .setNegativeButton("取消", null)
                .setPositiveButton("确认清空", null)
                .create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface shown) {
                styleDialog();
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        performClear(total);
                    }
                });
            }
        });
        dialog.show();
    }

    /**
     * Runs from onShow because the window and its title, message and button views exist only once
     * shown; views not found are skipped.
     */
    private void styleDialog() {
        if (dialog.getWindow() != null) {
            GradientDrawable dialogBg = new GradientDrawable();
            dialogBg.setColor(0xFF161F2A);
            dialogBg.setCornerRadius(dp(16));
            dialogBg.setStroke(dp(1), 0xFF2B3948);
            dialog.getWindow().setBackgroundDrawable(dialogBg);
        }
        TextView body = dialog.findViewById(android.R.id.message);
        if (body != null) {
            body.setTextColor(TEXT);
            body.setTextSize(14f);
        }
        int id = activity.getResources().getIdentifier("alertTitle", "id", "android");
        TextView title = dialog.findViewById(id);
        if (title != null) {
            title.setTextColor(TEXT);
        }
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(DIM);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(BAD);
    }

    /**
     * Second stage: rechecks liveness and task state and claims the shared flag, returning
     * silently if it is held.
     */
    private void performClear(final long expected) {
        if (!alive() || !idle() || !working.compareAndSet(false, true)) {
            return;
        }
        setBusy(true, "清空中…");
        // Locking the dialog keeps it from being dismissed or confirmed twice while the delete
        // thread runs.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setEnabled(false);
        dialog.setMessage("正在清空本机采集记录，请稍候…");
        new Thread(new Runnable() {
            @Override
            public void run() {
                int removed;
                Exception failure;
                try {
                    removed = deleteConfirmed(database(), expected);
                    failure = null;
                } catch (Exception error) {
                    removed = -1;
                    failure = error;
                }
                final int deleted = removed;
                final Exception error = failure;
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        working.set(false);
                        if (!alive()) {
                            return;
                        }
                        setBusy(false, "");
                        // The dialog closes on success and failure alike; the toast then tells a
                        // changed count, a running task and other errors apart.
                        if (dialog != null) {
                            dialog.dismiss();
                            dialog = null;
                        }
                        if (error != null) {
                            Log.e("YQS_CLEAR", "Collection clear did not complete", error);
                            toast(error instanceof RecordsChanged
                                    ? "记录数量已变化，未清空，请重新确认"
                                    : error instanceof TaskRunning
                                    ? "任务正在运行，未清空，请先停止任务"
                                    : "清空失败，记录未删除，请重试");
                            return;
                        }
                        try {
                            // reloadUsers is found on the activity's own class by reflection; if
                            // that fails the rows are still gone and only the message differs.
                            activity.getClass().getMethod("reloadUsers").invoke(activity);
                            toast("已清空 " + deleted + " 条采集记录");
                        } catch (Exception cleared) {
                            Log.e("YQS_CLEAR", "Cleared but list refresh failed", cleared);
                            toast("已清空 " + deleted + " 条记录，请重新进入采集页刷新列表");
                        }
                    }
                });
            }
        }, "yqs-clear-records").start();
    }

    /**
     * Deletes all users rows only if no task runs and the count still equals expected, checking
     * task state before the transaction, inside it, and after the delete. Any throw leaves the
     * transaction unmarked, so endTransaction rolls it back; for example expected 120 with 121
     * rows now throws RecordsChanged and deletes nothing.
     */
    static int deleteConfirmed(SQLiteDatabase db, long expected) throws Exception {
        if (running()) {
            throw new TaskRunning();
        }
        db.beginTransaction();
        try {
            if (running()) {
                throw new TaskRunning();
            }
            if (count(db) != expected) {
                throw new RecordsChanged();
            }
            // A null where clause deletes every row of users.
            int deleted = db.delete("users", null, null);
            // Commit the database file only after a final check of runtime state.
            if (running()) {
                throw new TaskRunning();
            }
            db.setTransactionSuccessful();
            return deleted;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Marker for a running task, so the result toast can name the cause.
     */
    private static final class TaskRunning extends Exception {
        private static final long serialVersionUID = 1L;
    }

    /**
     * Marker for a count that no longer matches the confirmed one.
     */
    private static final class RecordsChanged extends Exception {
        private static final long serialVersionUID = 1L;
    }
}
