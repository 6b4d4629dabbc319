/*
 * Carries what the front end shows for one decision: hover text, hover contents with one row per
 * bill, an optional table style with head titles, and free-form custom parameters. The add methods
 * and the custom-map getter create their collections on first use, so callers can add entries
 * without setting anything first.
 */
package kd.data.idi.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DecisionFrontEndResult {
    private String hoverText;
    /**
     * 第一层为单据列表
     * 第二层对应每条单据的值
     * 例如现在有两个溯源单据，单据1的悬浮框现实内容为：我是第一个溯源单据字段1的值，第二个溯源单据字段2的值，那么添加hoverContent如下：
     * [
     * [我是第一个溯源单据字段1的值,第二个溯源单据字段2的值],
     * [我是第二个溯源单据字段1的值,第二个溯源单据字段2的值]
     * ]
     */
    private List<List<HoverContent>> hoverContent;
    private boolean tableStyle;
    private List<String> headTitleList;
    /**
     * 自定义参数
     */
    private Map<String, Object> customParamMap;

    public String getHoverText() {
        return hoverText;
    }

    public void setHoverText(String hoverText) {
        this.hoverText = hoverText;
    }

    public List<List<HoverContent>> getHoverContent() {
        return hoverContent;
    }

    public void setHoverContent(List<List<HoverContent>> hoverContent) {
        this.hoverContent = hoverContent;
    }

    public void setTableStyle(boolean tableStyle) {
        this.tableStyle = tableStyle;
    }

    public boolean isTableStyle() {
        return tableStyle;
    }

    /**
     * Appends one row. The row is a fixed-size view from Arrays.asList, so it cannot grow later,
     * and changing the array passed in changes the row.
     */
    public void addHoverContent(HoverContent... content) {
        if (hoverContent == null) {
            hoverContent = new ArrayList<>();
        }
        hoverContent.add(Arrays.asList(content));
    }

    /**
     * Appends the caller's list itself as the row, so later changes to that list show in the
     * result.
     */
    public void addHoverContent(List<HoverContent> contentList) {
        if (hoverContent == null) {
            hoverContent = new ArrayList<>();
        }
        hoverContent.add(contentList);
    }

    public List<String> getHeadTitleList() {
        return headTitleList;
    }

    public void setHeadTitleList(List<String> headTitleList) {
        this.headTitleList = headTitleList;
    }

    /**
     * Never returns null. A missing map is created with initial capacity 8 and kept, so callers
     * can put into it directly, even after setCustomParamMap(null).
     */
    public Map<String, Object> getCustomParamMap() {
        if (customParamMap == null) {
            customParamMap = new HashMap<>(8);
        }
        return customParamMap;
    }

    public void setCustomParamMap(Map<String, Object> customParamMap) {
        this.customParamMap = customParamMap;
    }
}
