package standin;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

// Opens the stand-in room and hands its live node tree to a service; runs a task on a worker
// while this (the main) thread serves the main looper.
public final class Live {
    private Live() {}

    public static ChatRoomActivity open(AccessibilityService svc, String... members) {
        Intent i = new Intent().putExtra(ChatRoomActivity.EXTRA_MEMBERS, members);
        ChatRoomActivity a = Robolectric.buildActivity(ChatRoomActivity.class, i).setup().get();
        View decor = a.getWindow().getDecorView();
        decor.getViewRootImpl().dispatchAppVisibility(true);
        ShadowLooper.idleMainLooper();
        AccessibilityNodeInfo root = decor.createAccessibilityNodeInfo();
        root.setQueryFromAppProcessEnabled(decor, true);
        Shadows.shadowOf(svc).setRootInActiveWindow(root);
        return a;
    }

    public static Thread start(Runnable task) {
        Thread t = new Thread(task, "test-worker");
        t.start();
        return t;
    }

    // Serves the main looper until the worker ends (at most 20 s).
    public static void serve(Thread t) throws InterruptedException {
        for (int n = 0; t.isAlive() && n < 4000; n++) {
            ShadowLooper.idleMainLooper();
            t.join(5);
        }
        ShadowLooper.idleMainLooper();
    }
}
