/*
 * Stand-in for the chat room of the other app, the one whose chat the @ task (AtSendLoop) drives;
 * that app can't be had here. Built in code: a message list, a member picker, a composer and a
 * 发送 button. While the composer ends in "@" plus text without white space, the picker lists the
 * room's members (the string array extra EXTRA_MEMBERS) whose names contain that text, one
 * clickable row each; a row's click replaces "@text" with "@Member ". 发送 appends the composer's
 * text to the messages and clears the composer.
 */
package standin;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class ChatRoomActivity extends Activity {
    public static final String EXTRA_MEMBERS = "members";

    /**
     * The messages sent so far, oldest first.
     */
    public final List<String> messages = new ArrayList<>();
    public EditText composer;
    private LinearLayout list;
    private LinearLayout picker;
    private String[] members;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        String[] given = getIntent().getStringArrayExtra(EXTRA_MEMBERS);
        members = given != null ? given : new String[0];
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        root.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        picker = new LinearLayout(this);
        picker.setOrientation(LinearLayout.VERTICAL);
        root.addView(picker);
        LinearLayout bar = new LinearLayout(this);
        composer = new EditText(this);
        bar.addView(composer, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        Button send = new Button(this);
        send.setText("发送");
        bar.addView(send);
        root.addView(bar);
        setContentView(root);
        composer.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                showPicker(s.toString());
            }
        });
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = composer.getText().toString();
                if (text.trim().isEmpty()) return;
                messages.add(text);
                TextView line = new TextView(ChatRoomActivity.this);
                line.setText(text);
                list.addView(line);
                composer.setText("");
            }
        });
    }

    private void showPicker(String text) {
        picker.removeAllViews();
        final int at = text.lastIndexOf('@');
        if (at < 0) return;
        String query = text.substring(at + 1);
        if (!query.matches("\\S*")) return;
        for (final String member : members) {
            if (!member.contains(query)) continue;
            TextView row = new TextView(this);
            row.setText(member);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String now = composer.getText().toString();
                    composer.setText(now.substring(0, at) + "@" + member + " ");
                    composer.setSelection(composer.length());
                }
            });
            picker.addView(row);
        }
    }
}
