package app.automation;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.TextView;

// 跳过词存好之后：按钮上显示跳过词，关掉对话框。
public final class InputDoneTask implements Runnable {
    public final Dialog dialog;
    public final TextView button;
    public final EditText input;

    public InputDoneTask(Dialog dialog, TextView button, EditText input) {
        this.dialog = dialog;
        this.button = button;
        this.input = input;
    }

    public static String label(String words) {
        return "跳过的厅：" + (words.isEmpty() ? "无" : words);
    }

    @Override
    public void run() {
        button.setText(label(input.getText().toString().trim()));
        dialog.dismiss();
    }
}
