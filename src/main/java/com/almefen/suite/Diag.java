/*
 * Writes info-level diagnostic lines under one tag: an entry target and nick, each raw and
 * normalised candidate against the target, the expected versus observed text before sending with
 * send and picker flags, and send-failure details. Each method catches Throwable, so a logging
 * failure never reaches the caller.
 */
package com.almefen.suite;

import android.util.Log;

public final class Diag {
    private Diag() {}

    public static void at(String target, String nick) {
        try {
            Log.i("YQS_DIAG", "入口 target=[" + target + "] nick=[" + nick + "]");
        } catch (Throwable ignored) {}
    }

    public static void cand(String raw, String norm, String target) {
        try {
            Log.i("YQS_DIAG", "候选raw=[" + raw + "] norm=[" + norm + "] target=[" + target + "]");
        } catch (Throwable ignored) {}
    }

    public static void preSend(String expected, String observed, boolean send, boolean picker) {
        try {
            Log.i("YQS_DIAG", "preSend expected=[" + expected + "] observed=[" + observed + "] send=" + send
                    + " picker=" + picker);
        } catch (Throwable ignored) {}
    }

    public static void sendFail(String composer, int rowNo, int sendClicked) {
        try {
            Log.i("YQS_DIAG", "sendFail composer=[" + composer
                    + "] finishId=" + rowNo + " sendText=" + sendClicked);
        } catch (Throwable ignored) {}
    }
}
