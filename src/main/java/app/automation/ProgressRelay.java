package app.automation;

import android.widget.Button;

import com.almefen.suite.MainActivity;

public final class ProgressRelay implements RangeCallback {
    public final Object data;
    public final Button button;
    public final Object callback;
    public ProgressRelay(Object data, Button button, Object callback) {
        this.data = data;
        this.button = button;
        this.callback = callback;
    }
    @Override
    public void onRange(long start, long end, String text) {
        MainActivity.runStartFromPickerRange((long[]) data, button, (Runnable) callback, start, end, text);
    }
}
