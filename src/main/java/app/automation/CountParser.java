package app.automation;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class CountParser {

    public static final Pattern countPattern = Pattern.compile("(\\d{1,3}(?:,\\d{3})+(?:\\.\\d+)?|\\d+(?:\\.\\d+)?)(万)?");

    public static int parseCount(String text) {
        if (text == null) return -1;
        Matcher m = countPattern.matcher(text);
        if (!m.find()) return -1;
        try {
            double value = Double.parseDouble(m.group(1).replace(",", ""));
            if (m.group(2) != null) value *= 10000.0;
            return (int) Math.round(value);
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
