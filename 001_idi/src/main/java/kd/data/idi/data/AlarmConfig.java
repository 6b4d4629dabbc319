/*
 * Holds one alarm check's settings: a filter condition, the texts for the success and failure
 * outcomes, whether a vote prompt appears when a problem is detected, and a list of hover setting
 * rows. Apart from plain accessors, extractProperties passes the filter condition to IDICondition
 * to gather the source properties it refers to.
 */
package kd.data.idi.data;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.entity.filter.FilterCondition;
import kd.data.idi.data.statistics.AlarmHoverSettingRow;

public class AlarmConfig {

    private FilterCondition filterCondition;

    private String successText;

    private String failText;
    /**
     * 检测到问题时，是否弹出投票框
     */
    private boolean checkVote;

    private List<AlarmHoverSettingRow> hoverSetting;

    public FilterCondition getFilterCondition() {
        return filterCondition;
    }

    public void setFilterCondition(FilterCondition filterCondition) {
        this.filterCondition = filterCondition;
    }

    public String getSuccessText() {
        return successText;
    }

    public void setSuccessText(String successText) {
        this.successText = successText;
    }

    public String getFailText() {
        return failText;
    }

    public void setFailText(String failText) {
        this.failText = failText;
    }

    public boolean isCheckVote() {
        return checkVote;
    }

    public void setCheckVote(boolean checkVote) {
        this.checkVote = checkVote;
    }

    /**
     * Delegates to IDICondition to add the source properties referenced by the filter condition
     * into varSet; billType is not consulted here.
     */
    public void extractProperties(Set<String> varSet, String billType) {
        IDICondition.extractSrcProperties(varSet, filterCondition);
    }

    public List<AlarmHoverSettingRow> getHoverSetting() {
        // Creates an empty list on first read, so callers can add rows to the returned list
        // without a null check; later reads return that same list.
        if (hoverSetting == null) {
            hoverSetting = new ArrayList<>(1);
        }
        return hoverSetting;
    }

    public void setHoverSetting(List<AlarmHoverSettingRow> hoverSetting) {
        this.hoverSetting = hoverSetting;
    }
}
