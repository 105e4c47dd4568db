package app.automation;

import android.widget.NumberPicker;

import com.almefen.suite.MainActivity;

// 滚轮值一变就交给 MainActivity 处理
public final class NumberPickerListener implements NumberPicker.OnValueChangeListener {
    public final Runnable action;

    public NumberPickerListener(PickerTask action) {
        this.action = action;
    }

    @Override
    public void onValueChange(NumberPicker p, int oldVal, int newVal) {
        MainActivity.runPickRange(action, p, oldVal, newVal);
    }
}
