package app.automation;

import android.content.DialogInterface;

import com.almefen.suite.SuiteService;

public final class ServiceDialogClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final String text;
    public final SuiteService service;
    public ServiceDialogClickListener(int kind, SuiteService service, String text) {
        this.kind = kind;
        this.service = service;
        this.text = text;
    }

    @Override
    public void onClick(DialogInterface d, int which) {
        if (kind == 0) SuiteService.onSendDumpClick(service, text, d, which);
        else SuiteService.onCopyDumpClick(service, text, d, which);
    }
}
