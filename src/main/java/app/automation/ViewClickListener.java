package app.automation;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import com.almefen.suite.MainActivity;

public final class ViewClickListener implements View.OnClickListener {
    public final int kind;
    public final MainActivity activity;
    public final Object target;
    public final EditText input;
    public ViewClickListener(MainActivity activity, AlertDialog dialog, EditText input) {
        this.activity = activity;
        this.kind = 0;
        this.target = dialog;
        this.input = input;
    }

    public ViewClickListener(MainActivity activity, EditText input, InputDoneTask onDone) {
        this.activity = activity;
        this.kind = 1;
        this.input = input;
        this.target = onDone;
    }

    @Override
    public void onClick(View v) {
        if (kind == 0) {
            MainActivity.runActivateConfirm(activity, (AlertDialog) target, input, v);
        } else {
            MainActivity.saveSkipRooms(activity, input, (Runnable) target, v);
        }
    }
}
