package app.automation;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

// 采集名单：每行用户名、ID、采集日期和一个删除按钮。
public final class UserListAdapter extends BaseAdapter {
    public final Context context;
    public List<UserRecord> users = new ArrayList<>();

    public UserListAdapter(Context context) {
        this.context = context;
    }

    public void setUsers(List<UserRecord> list) {
        users = list;
        notifyDataSetChanged();
    }

    @Override public int getCount() { return users.size(); }
    @Override public Object getItem(int position) { return users.get(position); }
    @Override public long getItemId(int position) { return position; }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final UserRecord u = users.get(position);
        LinearLayout row = new LinearLayout(context);
        row.setPadding(16, 8, 16, 8);
        TextView info = new TextView(context);
        info.setText((u.name == null ? "" : u.name) + "\nID " + u.id + " · "
                + new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date(u.createdAt)));
        row.addView(info, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        Button del = new Button(context);
        del.setText("删除");
        // 不抢焦点，整行才能长按
        del.setFocusable(false);
        del.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(context)
                        .setTitle("删除 " + u.name + "？")
                        .setPositiveButton("删除", new DialogClickHandler(UserListAdapter.this, u, 5))
                        .setNegativeButton("取消", null)
                        .show();
            }
        });
        row.addView(del);
        return row;
    }
}
