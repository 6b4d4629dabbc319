/*
 * Collects the entries and sub-entries that a set of bill fields belong to, then checks that they
 * all sit on a single path: at most one entry and at most one sub-entry, with the sub-entry inside
 * that entry. Callers feed it through addEntry or addSubEntry, which keep the list free of
 * duplicate key and parent pairs, and then call validate or read the collected names. An empty
 * list means no entry was added, which isHead reports.
 */
package kd.data.idi.engine.linkupbill;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.util.CollectionUtils;

/**
 * @Bill MulEntryValidator
 * @Desc 多实体校验
 */
public class MulEntryValidator {
    /**
     * Shared state of every method here; each item is unique by entry key together with parent
     * key.
     */
    private List<EntryAndMulItem> currentToParentList = new ArrayList<>(10);

    private MainEntityType mainType;

    public MulEntryValidator(MainEntityType mainType) {
        this.mainType = mainType;
    }

    /**
     * 校验是否是多分录
     *
     * @return true 只有一个分录  false 多个分录
     */
    public boolean validate() {
        Map<EntryTypeEnum, List<EntryAndMulItem>> classifyMap =
            currentToParentList.stream().collect(Collectors.groupingBy(EntryAndMulItem::getType));
        // Grouping never yields an empty list, so each lookup here is either null or has at least
        // one item.
        List<EntryAndMulItem> entryList = classifyMap.get(EntryTypeEnum.BILLENTRY);
        if (CollectionUtils.isNotEmpty(entryList) && entryList.size() > 1) {
            return false;
        }
        List<EntryAndMulItem> subEntryList = classifyMap.get(EntryTypeEnum.BILLSUBENTYPE);
        if (CollectionUtils.isNotEmpty(subEntryList)) {
            if (subEntryList.size() > 1) {
                return false;
            }
            EntryAndMulItem subEntry = subEntryList.get(0);
            // When a sub-entry is present but no entry was added, there is no entry to compare
            // against.
            if (entryList == null) {
                return true;
            }
            EntryAndMulItem entry = entryList.get(0);
            // For example, entry "A" with the bill as parent and sub-entry "S" with parent "A"
            // passes, while "S" with parent "B" fails.
            if (!entry.getEntryKey().equals(subEntry.getParentEntry())) {
                return false;
            }
        }
        return true;
    }

    public void addSubEntry(String subEntryKey, String parentEntry) {
        // The match ignores type, so a key and parent pair already stored as an entry is not added
        // again as a sub-entry; the same holds in addEntry the other way round.
        if (CollectionUtils.isNotEmpty(currentToParentList)) {
            Optional<EntryAndMulItem> entryAndMulItem = currentToParentList.stream()
                .filter(eam -> eam.getEntryKey().equals(subEntryKey) && eam.getParentEntry().equals(parentEntry))
                .findAny();
            if (!entryAndMulItem.isPresent()) {
                // not exist
                currentToParentList.add(new EntryAndMulItem(subEntryKey, parentEntry, EntryTypeEnum.BILLSUBENTYPE));
            }
        } else {
            currentToParentList.add(new EntryAndMulItem(subEntryKey, parentEntry, EntryTypeEnum.BILLSUBENTYPE));
        }
    }

    public void addEntry(String entryKey, String parentKey) {
        if (CollectionUtils.isNotEmpty(currentToParentList)) {
            Optional<EntryAndMulItem> entryAndMulItem = currentToParentList.stream()
                .filter(eam -> eam.getEntryKey().equals(entryKey) && eam.getParentEntry().equals(parentKey)).findAny();
            if (!entryAndMulItem.isPresent()) {
                // not exist
                currentToParentList.add(new EntryAndMulItem(entryKey, parentKey, EntryTypeEnum.BILLENTRY));
            }
        } else {
            currentToParentList.add(new EntryAndMulItem(entryKey, parentKey, EntryTypeEnum.BILLENTRY));
        }
    }

    public void addEntry(DynamicProperty property) {
        // An entity whose parent is the main bill type counts as an entry; any other goes in as a
        // sub-entry under its parent.
        if (property.getParent() != null && property.getParent().getName().equals(this.mainType.getName())) {
            // 单据下的分录
            addEntry(property.getName(), property.getParent().getName());
        } else {
            // 分录下的子分录
            addSubEntry(property.getName(), property.getParent().getName());
        }
    }

    /**
     * True while nothing has been added.
     */
    public boolean isHead() {
        return currentToParentList.isEmpty();
    }

    public boolean hasSubEntry() {
        if (isHead()) {
            return false;
        }
        Optional<EntryAndMulItem> data = currentToParentList.stream()
            .filter(entryAndMulItem -> entryAndMulItem.getType() == EntryTypeEnum.BILLSUBENTYPE).findAny();
        return data.isPresent();
    }

    /**
     * Returns the key of a BILLENTRY item, or null when none exists; after validate returns true
     * there is at most one such item, so the choice is fixed. getSubEntryName works the same way
     * for sub-entries.
     */
    public String getEntryName() {
        if (!isHead()) {
            Optional<EntryAndMulItem> entryData = currentToParentList.stream()
                .filter(entryAndMulItem -> entryAndMulItem.getType() == EntryTypeEnum.BILLENTRY).findAny();
            if (entryData.isPresent()) {
                return entryData.get().getEntryKey();
            }
        }
        return null;
    }

    public String getSubEntryName() {
        if (!isHead()) {
            Optional<EntryAndMulItem> subEntryData = currentToParentList.stream()
                .filter(entryAndMulItem -> entryAndMulItem.getType() == EntryTypeEnum.BILLSUBENTYPE).findAny();
            if (subEntryData.isPresent()) {
                return subEntryData.get().getEntryKey();
            }
        }
        return null;
    }
}
