package app.automation;

import com.almefen.suite.SuiteService;

public final class SuiteTask2 {
    public final Object target;
    public SuiteTask2(SuiteService target) {
        this.target = target;
    }
}
