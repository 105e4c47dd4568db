package app.automation;

import android.widget.Button;

import com.almefen.suite.MainActivity;

public final class PickedRangeRelay implements RangeCallback {
    public final long[] range;
    public final Button button;
    public final Runnable save;
    public PickedRangeRelay(long[] range, Button button, Runnable save) {
        this.range = range;
        this.button = button;
        this.save = save;
    }
    @Override
    public void onRange(long start, long end, String text) {
        MainActivity.runStartFromPickerRange(range, button, save, start, end, text);
    }
}
