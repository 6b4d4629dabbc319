/*
 * Holds the sub-entry names and row indexes that extend an EntryIndexRelation one level down,
 * pairing a source sub-entry row with a linked one. EntryIndexRelation.clone relies on clone here
 * to copy it.
 */
package kd.data.idi.engine.linkupbill;

/**
 * @Bill SubRelation
 * @Desc 子分录关联映射关系
 */
public class SubRelation {
    private String srcSubEntryName = null;

    /**
     * Stays -1 until set, as does linkSubEntryIndex; both names stay null until set.
     */
    private int srcSubEntryIndex = -1;

    private String linkSubEntryName = null;

    private int linkSubEntryIndex = -1;

    public String getSrcSubEntryName() {
        return this.srcSubEntryName;
    }

    public void setSrcSubEntryName(String srcSubEntryName) {
        this.srcSubEntryName = srcSubEntryName;
    }

    public int getSrcSubEntryIndex() {
        return this.srcSubEntryIndex;
    }

    public void setSrcSubEntryIndex(int srcSubEntryIndex) {
        this.srcSubEntryIndex = srcSubEntryIndex;
    }

    public String getLinkSubEntryName() {
        return this.linkSubEntryName;
    }

    public void setLinkSubEntryName(String linkSubEntryName) {
        this.linkSubEntryName = linkSubEntryName;
    }

    public int getLinkSubEntryIndex() {
        return this.linkSubEntryIndex;
    }

    public void setLinkSubEntryIndex(int linkSubEntryIndex) {
        this.linkSubEntryIndex = linkSubEntryIndex;
    }

    @Override
    public SubRelation clone() {
        // All fields are strings and ints, so copying them through the setters gives a copy that
        // shares no mutable state.
        SubRelation sr = new SubRelation();
        sr.setSrcSubEntryName(getSrcSubEntryName());
        sr.setSrcSubEntryIndex(getSrcSubEntryIndex());
        sr.setLinkSubEntryName(getLinkSubEntryName());
        sr.setLinkSubEntryIndex(getLinkSubEntryIndex());
        return sr;
    }
}
