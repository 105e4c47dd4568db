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
    public static ChatRoomActivity open(AccessibilityService svc, String... members) {
        Intent i = new Intent().putExtra(ChatRoomActivity.EXTRA_MEMBERS, members);
        ChatRoomActivity a = Robolectric.buildActivity(ChatRoomActivity.class, i).setup().get();
        View decor = a.getWindow().getDecorView();
        decor.getViewRootImpl().dispatchAppVisibility(true);
        ShadowLooper.idleMainLooper();
        final AccessibilityNodeInfo root = decor.createAccessibilityNodeInfo();
        root.setQueryFromAppProcessEnabled(decor, true);
        // Fetched again through the connection, as a service gets it: with every view, so that
        // views added later (the picker's rows) show up under their parents.
        serve(start(new Runnable() {
            @Override
            public void run() {
                root.refresh();
            }
        }));
        Shadows.shadowOf(svc).setRootInActiveWindow(root);
        return a;
    }

    public static Thread start(Runnable task) {
        Thread t = new Thread(task, "test-worker");
        t.start();
        return t;
    }

    // Serves the main looper until the worker ends (gives up after 20000 turns).
    public static void serve(Thread t) {
        for (int n = 0; t.isAlive() && n < 20000; n++) {
            ShadowLooper.idleMainLooper();
            try {
                t.join(1);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        ShadowLooper.idleMainLooper();
    }
}
