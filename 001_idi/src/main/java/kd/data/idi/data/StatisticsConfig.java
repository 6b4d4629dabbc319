/*
 * Describes one statistics setup run against a target bill type. It holds a filter condition,
 * whether the dimension field sits on the header or an entry, which fields to show and how to
 * rename them, and a list of processing steps that each pair a method with a field. It also holds
 * a repeat count for the custom mode. extractProperties gathers the property names these settings
 * read, and the nested enums map string codes to constants and to localized method descriptions.
 */
package kd.data.idi.data;

import java.util.List;
import java.util.Set;

public class StatisticsConfig {
    /**
     * String mode codes; of these only LASTCUSTOMTIMES is tied to a field in this class,
     * customTimes.
     */
    public static final String LASTTIME = "lastTime";
    public static final String LASTTHREETIMES = "lastThreeTimes";

    public static final String LASTCUSTOMTIMES = "lastCustomTimes";

    /**
     * 目标单据类型
     */
    private String targetBillType;

    private IDICondition condition;

    /**
     * 维度字段类型  HEADER/ENTRY
     */
    private DimFieldType dimFieldType;

    /**
     * dimFieldType=ENTRY 才有
     * 例 material/priceandtaxamount
     */
    private String dimPropName;

    /**
     * 表头展示单据字段
     * 例：id/bizstatus  有多个 / 号隔开
     */
    private String showField;

    /**
     * 重命名单据字段
     * 例：${council};${approvalopinion}
     */
    private String renameShowField;

    /**
     * 统计规则
     */
    private List<DataProcessConfig> processConfigList;

    /**
     * 查询目标单据次数
     * LASTCUSTOMTIMES时才使用
     */
    private int customTimes;

    /**
     * Header or entry placement of the dimension field; each code equals the constant's name.
     */
    public enum DimFieldType {
        HEADER("HEADER"),
        ENTRY("ENTRY")
        ;
        private String type;

        DimFieldType(String type) {
            this.type = type;
        }

        public String getType() {
            return type;
        }

        /**
         * Exact, case-sensitive match: "ENTRY" gives ENTRY, while "entry" and null give null.
         */
        public static DimFieldType convert(String type) {
            if (type == null) {
                return null;
            }
            for (DimFieldType e : values()) {
                if (type.equals(e.type)) {
                    return e;
                }
            }
            return null;
        }
    }


    public String getTargetBillType() {
        return targetBillType;
    }

    public void setTargetBillType(String targetBillType) {
        this.targetBillType = targetBillType;
    }

    public IDICondition getCondition() {
        return condition;
    }

    public void setCondition(IDICondition condition) {
        this.condition = condition;
    }

    public DimFieldType getDimFieldType() {
        return dimFieldType;
    }

    public void setDimFieldType(DimFieldType dimFieldType) {
        this.dimFieldType = dimFieldType;
    }

    public String getDimPropName() {
        return dimPropName;
    }

    public void setDimPropName(String dimPropName) {
        this.dimPropName = dimPropName;
    }

    public String getShowField() {
        return showField;
    }

    public void setShowField(String showField) {
        this.showField = showField;
    }

    public String getRenameShowField() {
        return renameShowField;
    }

    public void setRenameShowField(String renameShowField) {
        this.renameShowField = renameShowField;
    }

    public List<DataProcessConfig> getProcessConfigList() {
        return processConfigList;
    }

    public void setProcessConfigList(List<DataProcessConfig> processConfigList) {
        this.processConfigList = processConfigList;
    }

    /**
     * Adds to the caller's set the properties this config reads: the field-equal properties of the
     * condition's filter, the field of every RANK step, and dimPropName when the dimension is on
     * an entry. Fields of the other methods and the show fields are not added here.
     */
    public void extractProperties(Set<String> varSet, String billType) {
        if (getCondition() != null) {
            IDICondition.extractFieldEqualProperties(varSet,getCondition().getFilterCondition());
        }
        if(processConfigList != null && !processConfigList.isEmpty()) {
            for (DataProcessConfig dataProcessConfig : processConfigList) {
                // Only RANK steps contribute their field; a MIN or SUM step on some field adds
                // nothing.
                if (MethodType.RANK == dataProcessConfig.getMethod()) {
                    varSet.add(dataProcessConfig.getPropName());
                }
            }
        }
        // For HEADER, or a null dimFieldType, no dimension field is added.
        if (DimFieldType.ENTRY == getDimFieldType()) {
            varSet.add(getDimPropName());
        }
    }

    /**
     * 获取 customTimes
     *
     * @return customTimes
     */
    public int getCustomTimes() {
        return customTimes;
    }

    /**
     * 设置 customTimes
     *
     * @param customTimes customTimes
     */
    public void setCustomTimes(int customTimes) {
        this.customTimes = customTimes;
    }

    /**
     * Processing methods, each with an upper-case code and a bridge to its localized description.
     */
    public enum MethodType {
        MIN("MIN",new IDIEnumLoadKDStringBridge("最小值","StatisticsConfig_0","data-idi-core")),
        MAX("MAX", new IDIEnumLoadKDStringBridge("最大值", "StatisticsConfig_1", "data-idi-core")),
        AVG("AVG", new IDIEnumLoadKDStringBridge("平均值", "StatisticsConfig_2", "data-idi-core")),
        SUM("SUM", new IDIEnumLoadKDStringBridge("汇总","StatisticsConfig_3","data-idi-core")),
        COUNT("COUNT", new IDIEnumLoadKDStringBridge("计数","StatisticsConfig_4","data-idi-core")),
        RANK("RANK", new IDIEnumLoadKDStringBridge("排名", "StatisticsConfig_5", "data-idi-core")),
        LAST("LAST", new IDIEnumLoadKDStringBridge("最近一次", "StatisticsConfig_6", "data-idi-core")),
        DISPLAY("DISPLAY", new IDIEnumLoadKDStringBridge("仅展示", "StatisticsConfig_7", "data-idi-core"));

        private String type;

        private IDIEnumLoadKDStringBridge desc;

        MethodType(String type, IDIEnumLoadKDStringBridge desc) {
            this.type = type;
            this.desc = desc;
        }

        public String getType() {
            return type;
        }

        /**
         * The description is loaded through the bridge on each call.
         */
        public String getDesc() {
            return desc.loadKDString();
        }

        /**
         * Exact, case-sensitive lookup; null or unknown codes give null.
         */
        public static MethodType convert(String type) {
            if (type == null) {
                return null;
            }
            for (MethodType e : values()) {
                if (type.equals(e.type)) {
                    return e;
                }
            }
            return null;
        }

        /**
         * Looks up by code and returns the localized description, e.g. "SUM" gives the loaded text
         * for 汇总, while "sum" or null give null.
         */
        public static String getDesc(String type) {
            if (type == null) {
                return null;
            }
            for (MethodType e : values()) {
                if (type.equals(e.getType())) {
                    return e.getDesc();
                }
            }
            return null;
        }
    }

    /**
     * One processing step: the method to apply, the entity field it reads, the label to show, and
     * the field named in lastTimePropName.
     */
    public static class DataProcessConfig {

        /**
         * Compared by identity in extractProperties, so a null method never counts as RANK.
         */
        private MethodType method;

        /**
         * 实体字段
         */
        private String propName;

        /**
         * 展示名称
         */
        private String displayName;

        /**
         * 最近比较次数时间属性
         */
        private String lastTimePropName;

        public MethodType getMethod() {
            return method;
        }

        public void setMethod(MethodType method) {
            this.method = method;
        }

        public String getPropName() {
            return propName;
        }

        public void setPropName(String propName) {
            this.propName = propName;
        }

        public String getDisplayName() {
            return displayName;
        }

        public void setDisplayName(String displayName) {
            this.displayName = displayName;
        }

        public String getLastTimePropName() {
            return lastTimePropName;
        }

        public void setLastTimePropName(String lastTimePropName) {
            this.lastTimePropName = lastTimePropName;
        }
    }
}
