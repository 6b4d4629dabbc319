package kd.data.idi.data;

import java.util.List;

/**
 * 关键字检测配置项：检测的字段、关键字库和检测模型
 */
public class KeywordConfigItem {

    /**
     * Field path checked for keywords; entry and sub-entry fields are dotted paths.
     */
    private String propertyName;

    /**
     * Ids of the idi_keyword_library rows whose keywords are looked for.
     */
    private List<Long> keywordLibraryIds;

    /**
     * Id of the detection item, passed to the keyword service as its model id.
     */
    private String itemId;

    public String getPropertyName() {
        return propertyName;
    }

    public void setPropertyName(String propertyName) {
        this.propertyName = propertyName;
    }

    /**
     * Returns the stored list itself, not a copy, so a caller's changes show in this item.
     */
    public List<Long> getKeywordLibraryIds() {
        return keywordLibraryIds;
    }

    public void setKeywordLibraryIds(List<Long> keywordLibraryIds) {
        this.keywordLibraryIds = keywordLibraryIds;
    }

    public String getItemId() {
        return itemId;
    }

    /**
     * Kept as text, unlike the library ids, which are Long.
     */
    public void setItemId(String itemId) {
        this.itemId = itemId;
    }
}
