package app.automation;

import static org.junit.Assert.*;

import com.almefen.suite.CollectorGuard;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

// Rules the jobs rest on; plain JUnit (no Android calls).
public class RulesTest {
    @Test
    public void countParser() {
        assertEquals(12345, CountParser.parseCount("贡献 12,345"));
        assertEquals(1235, CountParser.parseCount("1,234.5"));
        assertEquals(15000, CountParser.parseCount("1.5万"));
        assertEquals(13, CountParser.parseCount("12.7"));
        assertEquals(-1, CountParser.parseCount("暂无"));
        assertEquals(-1, CountParser.parseCount(null));
    }

    @Test
    public void tableRows() {
        TableRows.rows = Arrays.asList(new String[]{"ID", "名字"}, new String[]{" a1 ", "Ann  Lee"},
                new String[]{"", "blank"}, new String[]{"A1", "dup"}, new String[]{"b2"});
        List<String[]> out = TableRows.extractRows(0, 1, true);
        assertEquals(2, out.size());
        assertArrayEquals(new String[]{"a1", "Ann Lee"}, out.get(0));
        assertArrayEquals(new String[]{"b2", ""}, out.get(1));
        assertEquals("ID", TableRows.extractRows(0, 1, false).get(0)[0]);
        assertTrue(TableRows.extractRows(5, 1, false).isEmpty());
    }

    @Test
    public void collectorGuard() {
        CollectorGuard.reset();
        // Javadoc: first read at 0, changed at 1500: waits at 2000, not at 2400.
        assertTrue(CollectorGuard.shouldWaitForBoard("a", 0, 1));
        assertTrue(CollectorGuard.shouldWaitForBoard("b", 1500, 1));
        assertTrue(CollectorGuard.shouldWaitForBoard("b", 2000, 1));
        assertFalse(CollectorGuard.shouldWaitForBoard("b", 2400, 1));
        // New token restarts: an empty board waits 6000; a changing one gives up at 10000.
        assertTrue(CollectorGuard.shouldWaitForBoard("", 0, 2));
        assertTrue(CollectorGuard.shouldWaitForBoard("", 5999, 2));
        assertFalse(CollectorGuard.shouldWaitForBoard("", 6000, 2));
        assertTrue(CollectorGuard.shouldWaitForBoard("x", 9999, 2));
        assertFalse(CollectorGuard.shouldWaitForBoard("y", 10000, 2));

        assertTrue(CollectorGuard.retryCandidate("r1", "u"));
        assertFalse(CollectorGuard.retryCandidate("r1", "u"));
        assertTrue(CollectorGuard.retryCandidate("r2", "u"));
        assertFalse(CollectorGuard.retryCandidate("r2", ""));

        assertTrue(CollectorGuard.sameRoomTitle("Music Ro…", " Music Room"));
        assertTrue(CollectorGuard.sameRoomTitle("Music Room", "Mus..."));
        assertFalse(CollectorGuard.sameRoomTitle("Mu…", "Music Room"));
        assertFalse(CollectorGuard.sameRoomTitle("Music Ro", "Music Room"));
        assertFalse(CollectorGuard.sameRoomTitle(null, "x"));
    }
}
