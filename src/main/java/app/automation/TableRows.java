package app.automation;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public abstract class TableRows {

    public static List<String[]> rows = new ArrayList<>();
    public static String lastRaw = "";

    public static ArrayList<String[]> extractRows(int colId, int colName, boolean skipHeader) {
        ArrayList<String[]> out = new ArrayList<>();
        Set<String> seen = new LinkedHashSet<>();
        for (int rowIdx = 0; rowIdx < rows.size(); rowIdx++) {
            if (rowIdx < (skipHeader ? 1 : 0)) continue;
            String[] row = rows.get(rowIdx);
            String id = colId >= 0 && colId < row.length ? SuiteUtils.normalizeSpaces(row[colId]) : "";
            if (id.isEmpty()) continue;
            String name = colName >= 0 && colName < row.length ? SuiteUtils.normalizeSpaces(row[colName]) : "";
            if (seen.add(id.toLowerCase(Locale.ROOT))) out.add(new String[]{id, name});
        }
        return out;
    }
}
