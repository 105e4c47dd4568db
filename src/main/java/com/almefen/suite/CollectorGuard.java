/*
 * Keeps static, synchronized state for pacing collection: whether to keep waiting for a board's
 * value to settle, one retry per candidate per room, and matching of possibly truncated room
 * titles. reset() clears the token, fingerprint and retry set, which forces the next board read to
 * restart its timing.
 */
package com.almefen.suite;

import java.util.HashSet;
import java.util.Set;

public final class CollectorGuard {
    private static long boardToken = Long.MIN_VALUE;
    private static String fingerprint;
    private static long firstRead;
    private static long lastChange;
    private static String retryRoom;
    private static final Set<String> retried = new HashSet<>();

    private CollectorGuard() {}

    /**
     * A new token, a clock going backwards or a cleared fingerprint restarts timing. Returns false
     * once 10000 has passed since the first read; before that it waits at least 6000 for an empty
     * value or 1800 otherwise, and until the value has been unchanged for 900. E.g. a value first
     * read at 0 and changed at 1500 waits at 2000 but not at 2400.
     */
    public static synchronized boolean shouldWaitForBoard(String next, long now, long token) {
        if (next == null) {
            next = "";
        }
        if (boardToken != token || now < firstRead || fingerprint == null) {
            boardToken = token;
            firstRead = now;
            lastChange = now;
            fingerprint = next;
        } else if (!fingerprint.equals(next)) {
            fingerprint = next;
            lastChange = now;
        }
        long waited = now - firstRead;
        if (waited >= 10000L) {
            return false;
        }
        long required = next.length() == 0 ? 6000L : 1800L;
        return waited < required || now - lastChange < 900L;
    }

    /**
     * True the first time a nonempty candidate appears in the current room; a room change (null
     * counts as empty) forgets earlier candidates, and once 512 are stored all further ones are
     * refused.
     */
    public static synchronized boolean retryCandidate(String room, String candidate) {
        if (candidate == null || candidate.length() == 0) {
            return false;
        }
        if (room == null) {
            room = "";
        }
        if (!room.equals(retryRoom)) {
            retryRoom = room;
            retried.clear();
        }
        return retried.size() < 512 && retried.add(candidate);
    }

    /**
     * Trimmed titles match if equal, or if one ends in an ellipsis and, stripped of it, has at
     * least three code points and prefixes the other. Two nulls match; one null does not. E.g.
     * "Music Ro…" matches "Music Room", "Mu…" does not.
     */
    public static boolean sameRoomTitle(String left, String right) {
        if (left == null || right == null) {
            return left == right;
        }
        String a = left.trim();
        String b = right.trim();
        if (a.equals(b)) {
            return true;
        }
        boolean ta = a.endsWith("...") || a.endsWith("…");
        boolean tb = b.endsWith("...") || b.endsWith("…");
        if (ta) {
            a = a.replaceFirst("(?:\\.{3}|…)+$", "");
        }
        if (tb) {
            b = b.replaceFirst("(?:\\.{3}|…)+$", "");
        }
        return ta && a.codePointCount(0, a.length()) >= 3 && b.startsWith(a)
                || tb && b.codePointCount(0, b.length()) >= 3 && a.startsWith(b);
    }

    public static synchronized void reset() {
        boardToken = Long.MIN_VALUE;
        fingerprint = null;
        retryRoom = null;
        retried.clear();
    }
}
