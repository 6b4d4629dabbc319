/*
 * Holds the state built while pairing the rows of two entries of one bill: the two entry names,
 * their row collections, and an insertion-ordered map from each row of the first entry to the set
 * of rows of the second entry paired with it. For a child entry it also keeps the child's parent
 * name, the child collections grouped by parent row, and a map from each merged child index back
 * to its parent row. gatherSubEntryData and addParentEntryIndexMap fill that merged-index map
 * together, so indices run on without gaps across parent rows. getDataCount then counts the stored
 * pairs.
 */
package kd.data.idi.engine.customrule;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 对匹配条件进行预处理时需要持有的对象
 *
 */
public class EntryRowRelationDTO {

    //当前匹配场景第一个分录
    private String entryFlag;

    //当前匹配场景第二个分录
    private String targetEntryFlag;

    /**
     * 存放entryFlag和targetEntryFlag的分录集合数据
     * key=分录名
     * value=分录集合
     */
    private Map<String, DynamicObjectCollection> entryCollectionMap;

    /**
     * 存放entryFlag和targetEntryFlag的分录索引关系
     * key=分录index
     * value=目标分录index
     */
    private LinkedHashMap<Integer,Set<Integer>> entryIdMap;

    //是否有父子依赖关系
    private boolean trueSubEntry=false;

    /**
     * 子分录按照父分录单据体行序后按顺序生成索引,所有子分录的持有属性均按此规则生成
     * 子分录对应索引存储map
     * key=子分录名
     * value=父分录名
     */
    private Map<String,String> subParentEntryMap;

    /**
     * 若有父子分录依赖关系，以父分录行为维度生成map，存放子分录数据
     * key=父分录index
     * value=子分录数据集合
     */
    private Map<Integer, DynamicObjectCollection> trueSubEntryCollectionMap;

    /**
     * 父子分录间生成索引的关系存放map
     * key=子分录名
     * value=索引map
     * 索引关系map：
     * key=子分录索引
     * value=父分录索引
     */
    Map<String, Map<Integer,Integer>> parentEntryIndexMap;


    /**
     * Every map starts empty rather than null, so the add methods and getDataCount work right
     * after construction. addParentEntryIndexMap needs parentEntryIndexMap to be non-null, because
     * unlike the other add methods it does not create the map itself.
     */
    public EntryRowRelationDTO(){
        this.entryCollectionMap =new HashMap<>(10);
        this.entryIdMap =new LinkedHashMap<>(10);
        this.subParentEntryMap =new HashMap<>(10);
        this.trueSubEntryCollectionMap =new HashMap<>(10);
        this.parentEntryIndexMap =new HashMap<>(4);
    }
    public String getEntryFlag() {
        return entryFlag;
    }

    public void setEntryFlag(String entryFlag) {
        this.entryFlag = entryFlag;
    }

    public String getTargetEntryFlag() {
        return targetEntryFlag;
    }

    public void setTargetEntryFlag(String targetEntryFlag) {
        this.targetEntryFlag = targetEntryFlag;
    }

    public LinkedHashMap<Integer,Set<Integer>> getEntryIdMap() {
        return entryIdMap;
    }

    public void setEntryIdMap(LinkedHashMap<Integer, Set<Integer>> entryIdMap) {
        this.entryIdMap = entryIdMap;
    }

    /**
     * Adds one pair. Targets under the same index collect in a set, so a duplicate pair is stored
     * once. Iteration follows the order in which each index was first added.
     */
    public void addEntryIdMap(Integer index,Integer targetIndex) {
        if(this.entryIdMap ==null){
            this.entryIdMap =new LinkedHashMap<>(10);
        }
        if(this.entryIdMap.get(index)==null){
            this.entryIdMap.put(index,new HashSet<>(Collections.singletonList(targetIndex)));
        }else{
            this.entryIdMap.get(index).add(targetIndex);
        }
    }

    /**
     * True when the name equals either entry; both flags must be set before this is called.
     */
    public boolean matchEntry(String entryNumber) {
        return this.entryFlag.equals(entryNumber) || this.targetEntryFlag.equals(entryNumber) ;
    }

    /**
     * Counts pairs, not first-entry rows: {0=[0,1], 2=[1]} gives 3.
     */
    public Integer getDataCount() {
        int dataCount=0;
        for(Set<Integer> value:this.entryIdMap.values()){
            dataCount+=value.size();
        }
        return dataCount;
    }


    public boolean isTrueSubEntry() {
        return trueSubEntry;
    }

    public void setTrueSubEntry(boolean trueSubEntry) {
        this.trueSubEntry = trueSubEntry;
    }

    /**
     * A later call for the same child name replaces the parent name stored for it.
     */
    public void addSubParentEntryMap(String subEntry,String parentEntry) {
        if(this.subParentEntryMap ==null){
            this.subParentEntryMap =new HashMap<>(10);
        }
        this.subParentEntryMap.put(subEntry, parentEntry);
    }
    public Map<String, DynamicObjectCollection> getEntryCollectionMap() {
        return entryCollectionMap;
    }

    public void setEntryCollectionMap(Map<String, DynamicObjectCollection> entryCollectionMap) {
        this.entryCollectionMap = entryCollectionMap;
    }

    public Map<String, String> getSubParentEntryMap() {
        return subParentEntryMap;
    }

    public void setSubParentEntryMap(Map<String, String> subParentEntryMap) {
        this.subParentEntryMap = subParentEntryMap;
    }

    public Map<Integer, DynamicObjectCollection> getTrueSubEntryCollectionMap() {
        return trueSubEntryCollectionMap;
    }

    public void setTrueSubEntryCollectionMap(Map<Integer, DynamicObjectCollection> trueSubEntryCollectionMap) {
        this.trueSubEntryCollectionMap = trueSubEntryCollectionMap;
    }

    public void addEntryCollectionMap(String entryNumber, DynamicObjectCollection entryCollection) {
        if(this.entryCollectionMap ==null){
            this.entryCollectionMap =new HashMap<>(10);
        }
        this.entryCollectionMap.put(entryNumber, entryCollection);
    }

    /**
     * Keyed by parent row index; a second call for the same index replaces the earlier collection.
     */
    public void addTrueSubEntryCollection(Integer index, DynamicObjectCollection subCollection) {
        if(this.trueSubEntryCollectionMap ==null){
            this.trueSubEntryCollectionMap =new HashMap<>(10);
        }
        this.trueSubEntryCollectionMap.put(index, subCollection);
    }

    public Map<String, Map<Integer, Integer>> getParentEntryIndexMap() {
        return parentEntryIndexMap;
    }

    public void setParentEntryIndexMap(Map<String, Map<Integer, Integer>> parentEntryIndexMap) {
        this.parentEntryIndexMap = parentEntryIndexMap;
    }

    /**
     * Numbers the given child rows starting from the count already recorded for this child entry
     * and maps each number to parentEntryIndex. Called once per parent row in order: parent 0 with
     * 2 children, then parent 1 with 3, gives 0,1→0 and 2,3,4→1. These numbers match each row's
     * position in the merged collection built by gatherSubEntryData.
     */
    public void addParentEntryIndexMap(String subEntryNumber,DynamicObjectCollection subEntryCollection,int parentEntryIndex) {
        Map<Integer, Integer> subParentIndexMap = parentEntryIndexMap.computeIfAbsent(subEntryNumber, k -> new HashMap<>(10));
        int max = subParentIndexMap.size();
        for(int i=0; i<subEntryCollection.size(); i++){
            subParentIndexMap.put(max++, parentEntryIndex);
        }
    }

    /**
     * Merges one child entry from every parent row into a single collection, recording the parent
     * row of each merged child index. When gatherEntry is null, a new collection is the target, so
     * the bill's own child collections are left as they are.
     */
    public DynamicObjectCollection gatherSubEntryData(DynamicObject srcBillObj,
                                                      String parentNumber,String subEntryNumber,
                                                      DynamicObjectCollection gatherEntry) {
        // Registers the child-to-parent name link that is read later when filtering by a
        // start-condition entry.
        addSubParentEntryMap(subEntryNumber, parentNumber);
        DynamicObjectCollection parentCollection = srcBillObj.getDynamicObjectCollection(parentNumber);
        for (int i = 0; i < parentCollection.size(); ++i) {
            DynamicObject parent = parentCollection.get(i);
            DynamicObjectCollection subEntry = parent.getDynamicObjectCollection(subEntryNumber);
            // The target collection takes its type from the first parent row's children. With no
            // parent rows and a null gatherEntry the method returns null.
            if (gatherEntry == null) {
                gatherEntry = new DynamicObjectCollection(subEntry.getDynamicObjectType(), null);
            }
            // Indices are recorded before addAll, so they match the positions the rows take in
            // gatherEntry when both started empty.
            addParentEntryIndexMap(subEntryNumber, subEntry, i);
            gatherEntry.addAll(subEntry);
        }
        return gatherEntry;
    }
}
