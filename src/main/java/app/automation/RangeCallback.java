package app.automation;

public interface RangeCallback {
    void onRange(long start, long end, String text);
}
