package app.automation;

import com.almefen.suite.MainActivity;

public final class UiTask implements Runnable {
    public final int kind;
    public final MainActivity activity;
    public UiTask(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void run() {
        if (kind == 0) {
            MainActivity.runUpdateAbout(activity);
        } else if (kind == 1) {
            MainActivity.runRefreshDm(activity);
        } else {
            MainActivity.runRefreshAll(activity);
            MainActivity.getUiHandler(activity).postDelayed(this, 800);
        }
    }
}
