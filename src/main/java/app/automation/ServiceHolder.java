package app.automation;

import com.almefen.suite.SuiteService;

public final class ServiceHolder {
    public final SuiteService service;
    public ServiceHolder(SuiteService service) {
        this.service = service;
    }
}
