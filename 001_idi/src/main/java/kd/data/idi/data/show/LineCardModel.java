/*
 * Holds a single-line card: an ordered list of line rows and a card-level style map. Both are
 * created lazily by their add methods, and the setters replace them wholesale.
 */
package kd.data.idi.data.show;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LineCardModel {
    /**
     * 单行每行数据
     */
    private List<LineCardRowModel> lineRows;
    private Map<String, Object> lineCardStyle;

    /**
     * Creates the row list on the first call and appends rows in call order. Duplicates are kept.
     */
    public void addlineRows(LineCardRowModel rowModel) {
        if (lineRows == null) {
            lineRows = new ArrayList<>();
        }
        lineRows.add(rowModel);
    }

    public List<LineCardRowModel> getLineRows() {
        return lineRows;
    }

    public void setLineRows(List<LineCardRowModel> lineRows) {
        this.lineRows = lineRows;
    }

    /**
     * Creates the style HashMap lazily. A repeated key overwrites the earlier value.
     */
    public void addLineCardStyle(String key, Object value) {
        if (lineCardStyle == null) {
            lineCardStyle = new HashMap<>();
        }
        lineCardStyle.put(key, value);
    }

    public Map<String, Object> getLineCardStyle() {
        return lineCardStyle;
    }

    public void setLineCardStyle(Map<String, Object> lineCardStyle) {
        this.lineCardStyle = lineCardStyle;
    }
}
