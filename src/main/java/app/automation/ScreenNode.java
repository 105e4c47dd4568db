package app.automation;

import android.graphics.Rect;
import android.view.accessibility.AccessibilityNodeInfo;

public final class ScreenNode {
    public String text;
    public Rect bounds;
    public int level;
    public boolean clickable;
    public int order;
    public AccessibilityNodeInfo node;
}
