/*
 * Kinds of entity an EntryAndMulItem can stand for, each tagged with a string code.
 */
package kd.data.idi.engine.linkupbill;

public enum EntryTypeEnum {
    BILLENTRY("billEntry"), BILLSUBENTYPE("billSubEntry"), MULBASE("mulBase"), ENTRYMULBASE("entryMulBase");

    String type;

    EntryTypeEnum(String type) {
        this.type = type;
    }

    /**
     * Matches the code exactly, e.g. "billSubEntry" gives BILLSUBENTYPE; null or unknown codes
     * give null.
     */
    public EntryTypeEnum convert(String type) {
        if (type == null) {
            return null;
        }
        for (EntryTypeEnum value : values()) {
            if (value.type.equals(type)) {
                return value;
            }
        }
        return null;
    }

}
