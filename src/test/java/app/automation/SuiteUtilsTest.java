package app.automation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.view.accessibility.AccessibilityNodeInfo;

import com.almefen.suite.SuiteService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import standin.Live;

@RunWith(RobolectricTestRunner.class)
public class SuiteUtilsTest {
    private List<ScreenNode> nodes;
    private String dump;

    @Test
    public void normalizeSpaces() {
        assertEquals("", SuiteUtils.normalizeSpaces(null));
        assertEquals("", SuiteUtils.normalizeSpaces(" \u3000\u00A0\t"));
        assertEquals("小 明 a b", SuiteUtils.normalizeSpaces(" 小\u3000明\u00A0 a\t\n b "));
    }

    @Test
    public void dumpTreeLines() {
        AccessibilityNodeInfo n = AccessibilityNodeInfo.obtain();
        n.setClassName("android.widget.Button");
        n.setText("发送");
        n.setContentDescription("send");
        n.setViewIdResourceName("com.x:id/send");
        n.setBoundsInScreen(new Rect(1, 2, 30, 40));
        n.setClickable(true);
        assertEquals("Button text=\"发送\" desc=\"send\" id=com.x:id/send bounds=[1,2][30,40] clickable\n",
                SuiteUtils.dumpTree(n));

        final SuiteService svc = Robolectric.setupService(SuiteService.class);
        Live.open(svc, "小明");
        // Queried from a worker, as the service's own queries go to another process.
        Live.serve(Live.start(new Runnable() {
            @Override
            public void run() {
                nodes = SuiteUtils.flatten(svc.getRootInActiveWindow());
                dump = SuiteUtils.dumpTree(svc.getRootInActiveWindow());
            }
        }));
        String[] lines = dump.split("\n");
        assertEquals(nodes.size(), lines.length);
        int edits = 0;
        for (ScreenNode s : nodes) {
            String line = lines[s.order];
            String indent = "";
            for (int i = 0; i < s.level; i++) indent += "  ";
            assertEquals(line, indent, line.substring(0, line.indexOf(line.trim())));
            if (s.node.isEditable()) {
                edits++;
                assertTrue(line, line.matches(" *EditText bounds=\\[\\d+,\\d+]\\[\\d+,\\d+] clickable editable"));
            }
        }
        assertEquals(1, edits);
    }
}
