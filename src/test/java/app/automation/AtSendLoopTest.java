package app.automation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.almefen.suite.SuiteService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.ChatRoomActivity;
import standin.Live;

@RunWith(RobolectricTestRunner.class)
public class AtSendLoopTest {
    private SuiteService svc;

    @Before
    public void setUp() {
        svc = Robolectric.setupService(SuiteService.class);
    }

    // As AutoAdder.start does before it hands the rows to the loop.
    private static AtSendLoop loop(SuiteService svc, int interval, boolean dry, int threshold, int fallback,
                                   String... names) {
        AutoAdder.running = true;
        AutoAdder.paused = false;
        AutoAdder.sentCount = 0;
        AutoAdder.skipCount = 0;
        AutoAdder.errorCount = 0;
        List<String[]> rows = new ArrayList<>();
        for (String n : names) rows.add(new String[]{"id" + rows.size(), n});
        return new AtSendLoop(svc, svc, rows, interval, dry, Arrays.asList("晚上好"), threshold, fallback);
    }

    private ChatRoomActivity run(String[] members, boolean dry, int threshold, int fallback, String... names) {
        ChatRoomActivity a = Live.open(svc, members);
        Live.serve(Live.start(loop(svc, 0, dry, threshold, fallback, names)));
        return a;
    }

    private static String lastLog() {
        return TaskLog.lines.get(TaskLog.lines.size() - 1);
    }

    @Test
    public void sendsToMatchedRowsAndSkipsUnmatched() {
        ChatRoomActivity a = run(new String[]{"小明", "小红", "老王"}, false, 60, 0, "小明", "张三", " 小红\u3000");
        assertEquals(Arrays.asList("@小明 晚上好", "@小红 晚上好"), a.messages);
        assertEquals(1, AutoAdder.skipCount);
        assertEquals("", a.composer.getText().toString());
        assertFalse(AutoAdder.running);
        assertTrue(lastLog(), lastLog().endsWith("已完成：发送 2，跳过 1，出错 0"));
    }

    @Test
    public void dryRunFillsAndSendsNothing() {
        ChatRoomActivity a = run(new String[]{"小明"}, true, 60, 0, "小明");
        assertTrue(a.messages.isEmpty());
        assertEquals("@小明 晚上好", a.composer.getText().toString());
        assertTrue(lastLog(), lastLog().endsWith("已完成（演练）：填好 1，跳过 0，出错 0"));
    }

    @Test
    public void stopEndsTheRun() throws Exception {
        ChatRoomActivity a = Live.open(svc, "小明", "小红", "老王");
        Thread t = Live.start(loop(svc, 60000, false, 60, 0, "小明", "小红", "老王"));
        for (int n = 0; t.isAlive() && n < 20000; n++) {
            ShadowLooper.idleMainLooper();
            if (a.messages.size() == 1 && AutoAdder.running) AutoAdder.stop();
            t.join(1);
        }
        assertFalse(t.isAlive());
        assertEquals(Arrays.asList("@小明 晚上好"), a.messages);
        assertTrue(lastLog(), lastLog().startsWith("已停止", 9));
    }

    @Test
    public void nameMatchingAtTheThresholdAndFallback() {
        String[] room = {"小明同学"};
        // "小明同学" scores 50 against "小明": picked at threshold 50, not at 51
        assertEquals(Arrays.asList("@小明同学 晚上好"), run(room, false, 50, 0, "小明").messages);
        assertEquals(Arrays.asList("@小明 晚上好"), run(room, false, 51, 1, "小明").messages);
        ChatRoomActivity a = run(room, false, 51, 0, "小明");
        assertTrue(a.messages.isEmpty());
        assertEquals(1, AutoAdder.skipCount);
    }
}
