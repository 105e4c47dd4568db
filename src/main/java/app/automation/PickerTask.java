package app.automation;

import android.content.Context;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

// 日期滚轮的预览：0 是全部日期，n 是 n-1 天前那天的零点起。
public final class PickerTask implements Runnable {
    public final Context context;
    public final NumberPicker picker;
    public final TextView preview;
    public final long[] range;
    public String text = "全部日期";

    public PickerTask(Context context, NumberPicker picker, TextView preview, long[] range) {
        this.context = context;
        this.picker = picker;
        this.preview = preview;
        this.range = range;
    }

    public static long dayStart(int daysAgo) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        c.add(Calendar.DAY_OF_MONTH, -daysAgo);
        return c.getTimeInMillis();
    }

    public static String label(long start) {
        return start <= 0 ? "全部日期" : new SimpleDateFormat("MM-dd", Locale.CHINA).format(new Date(start)) + " 起";
    }

    @Override
    public void run() {
        int v = picker.getValue();
        long start = v == 0 ? 0 : dayStart(v - 1);
        int n = 0;
        for (UserRecord r : CollectorDb.getInstance(context).queryUsers(null)) {
            if (r.createdAt >= start) n++;
        }
        range[0] = start;
        range[1] = System.currentTimeMillis();
        text = label(start);
        preview.setText(text + "：" + n + " 人");
    }
}
