package app.automation;

import android.content.Intent;
import android.view.View;

import com.almefen.suite.SuiteService;

public final class ViewActionListener implements View.OnClickListener {
    public final int kind;
    public final Object target;
    public ViewActionListener(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onClick(View v) {
        switch (kind) {
            case 0:
                SuiteService.onFloatBallClick((SuiteService) target, v);
                break;
            case 1:
                SuiteService.onCollapseClick((SuiteService) target, v);
                break;
            case 2:
                SuiteService.onRunClick((SuiteService) target, v);
                break;
            case 3:
                SuiteService.onPauseClick((SuiteService) target, v);
                break;
            case 4:
                SuiteService.onSkipClick((SuiteService) target, v);
                break;
            case 5:
                SuiteService.onDumpClick((SuiteService) target, v);
                break;
            case 6:
                SuiteService.onMiniClick((SuiteService) target, v);
                break;
            default:
                ServiceHolder holder = (ServiceHolder) target;
                try {
                    Intent i = new Intent(android.provider.Settings.ACTION_ACCESSIBILITY_SETTINGS);
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    holder.service.startActivity(i);
                } catch (Throwable ignored) {}
                break;
        }
    }
}
