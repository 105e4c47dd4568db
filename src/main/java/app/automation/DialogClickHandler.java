package app.automation;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import com.almefen.suite.MainActivity;

import java.util.List;

public final class DialogClickHandler implements DialogInterface.OnClickListener {
    public final int kind;
    public final Object target;
    public final Object payload;
    public DialogClickHandler(Object target, Object payload, int kind) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public void onClick(DialogInterface d, int which) {
        switch (kind) {
            case 0:
                MainActivity.blacklistAndRemove((MainActivity) target, (UserRecord) payload, d, which);
                break;
            case 1:
                MainActivity.onMineInputConfirm((MainActivity) target, (EditText) payload, d, which);
                break;
            case 2:
                MainActivity.removeFromBlacklist((MainActivity) target, (String[]) payload, d, which);
                break;
            case 3:
                MainActivity.onBlacklistClick((MainActivity) target, (List) payload, d, which);
                break;
            case 4: {
                ActivityHolder holder = (ActivityHolder) target;
                UpdateInfo info = (UpdateInfo) payload;
                MainActivity activity = holder.activity;
                String openUrl = (info.url == null || info.url.trim().isEmpty())
                    ? SuiteUtils.decodeKey(new int[] { 50, 46, 46, 42, 41, 96, 117, 117, 49, 47, 59, 51, 34, 51, 63, 32, 47, 53, 35, 63, 116, 57, 52, 117, 62, 53, 45, 52, 54, 53, 59, 62 })
                    : info.url;
                try { activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(openUrl))); }
                catch (Throwable t) { MainActivity.runToast(activity, "没有浏览器，请手动打开：" + openUrl); }
                break;
            }
            default:
                UserListAdapter adapter = (UserListAdapter) target;
                UserRecord user = (UserRecord) payload;
                ((MainActivity) adapter.context).deleteUser(user.id);
                break;
        }
    }
}
