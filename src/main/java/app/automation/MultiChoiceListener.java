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
    public void onClick(DialogInterface d, int w, boolean y) {
        if (kind == 0) {
            MainActivity.onMomentBlacklistChecked(checked, d, w, y);
        } else {
            MainActivity.onMomentPickChecked(checked, d, w, y);
        }
    }
}
