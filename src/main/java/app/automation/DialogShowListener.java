package app.automation;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.almefen.suite.MainActivity;

import java.util.ArrayList;
import java.util.List;

public final class DialogShowListener implements DialogInterface.OnShowListener {
    public final boolean[] checked;
    public final AlertDialog dialog;
    public final List items;
    public final MainActivity activity;
    public DialogShowListener(MainActivity activity, AlertDialog dialog, boolean[] checked, ArrayList items) {
        this.activity = activity;
        this.dialog = dialog;
        this.checked = checked;
        this.items = items;
    }

    @Override
    public void onShow(DialogInterface d) {
        MainActivity.onMomentPickShown(activity, dialog, checked, items, d);
    }
}
