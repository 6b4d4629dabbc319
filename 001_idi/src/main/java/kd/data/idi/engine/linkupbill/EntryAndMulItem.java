/*
 * Holds one entry collected for a bill: its key, the key of the entity that contains it, and
 * whether it is an entry or a sub-entry. MulEntryValidator builds a list of these and groups them
 * by type.
 */
package kd.data.idi.engine.linkupbill;

/**
 * @Bill EntryAndMulItem
 * @Desc 实体和多选基础资料，prent属性存储其所在的实体type
 */
public class EntryAndMulItem {
    private String        entryKey;
    private String        parentEntry;
    private EntryTypeEnum type;

    public EntryAndMulItem(String entryKey, String parentEntry, EntryTypeEnum type) {
        this.entryKey = entryKey;
        this.parentEntry = parentEntry;
        this.type = type;
    }

    public String getEntryKey() {
        return entryKey;
    }

    public void setEntryKey(String entryKey) {
        this.entryKey = entryKey;
    }

    public String getParentEntry() {
        return parentEntry;
    }

    public void setParentEntry(String parentEntry) {
        this.parentEntry = parentEntry;
    }

    public EntryTypeEnum getType() {
        return type;
    }

    public void setType(EntryTypeEnum type) {
        this.type = type;
    }
}
