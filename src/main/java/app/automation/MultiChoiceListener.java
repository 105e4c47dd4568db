package app.automation;

import android.content.DialogInterface;

import com.almefen.suite.MainActivity;

public final class MultiChoiceListener implements DialogInterface.OnMultiChoiceClickListener {
    public final int kind;
    public final boolean[] checked;
    public MultiChoiceListener(boolean[] checked, int kind) {
        this.kind = kind;
        this.checked = checked;
    }

    @Override
    public void onClick(DialogInterface d, int which, boolean isChecked) {
        if (kind == 0) {
            MainActivity.onMomentBlacklistChecked(checked, d, which, isChecked);
        } else {
            MainActivity.onMomentPickChecked(checked, d, which, isChecked);
        }
    }
}
