/*
 * Holds the setup of one analysis indicator: its id, number, name and precision, a show type, the
 * value kinds to compute, the dimension value items and a numerical unit. The value kinds are
 * stored as codes. valueTypeListToStr joins them into a comma string, and strToValueTypeList
 * parses such a string back by appending to the list. extractProperties walks the dimension items
 * and gathers the bill property each one is bound to, so callers learn which fields they must
 * load. The nested enums map stored string codes to constants, and their convert methods return
 * null on unknown input instead of failing.
 */
package kd.data.idi.data;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.util.StringUtils;

/**
 * 描述：
 * 分析指标配置对象
 */
public class FasindexConfig {

    /**
     * 展示形式：列表
     */
    public enum ShowTypeEnum {
        LIST("list");
        private String type;

        ShowTypeEnum(String type) {
            this.type = type;
        }

        public String getType() {
            return type;
        }

        /**
         * Matches the stored code exactly and case-sensitively, so only "list" maps to LIST; null
         * or any other text gives null.
         */
        public static ShowTypeEnum convert(String type){
            if( type == null )
                return null;

            for( ShowTypeEnum t : values() ){
                if( type.equals( t.type ) )
                    return t;
            }
            return null;
        }
    }

    /**
     * 取值类型
     */
    public enum ValueTypeEnum {
        /**
         * C_00 carries no label here, so getAlias falls to its default branch for it and returns
         * an empty string.
         */
        C_00("00"),

        /**
         * 同比增长率
         */
        C_01("01"),

        /**
         * 同比增长额
         */
        C_02("02"),

        /**
         * 环比增长率
         */
        C_03("03"),

        /**
         * 环比增长额
         */
        C_04("04"),

        /**
         * 上年同期
         */
        C_05("05"),

        /**
         * 上期
         */
        C_06("06");

        private String type;
        ValueTypeEnum(String type){
            this.type = type;
        }

        public String getType() {
            return type;
        }

        /**
         * Returns null for null, empty or unknown codes, so callers must check the result; the
         * match is exact, so " 01" with a leading space also gives null.
         */
        public static ValueTypeEnum convert(String type){
            if( StringUtils.isNotEmpty( type ) ) {
                for( ValueTypeEnum t : values() ){
                    if( type.equals( t.type ) )
                        return t;
                }
            }
            return null;
        }

        /**
         * Builds the label on each call by loading the localized text under the resource key that
         * matches the code; for example C_03 yields the text under key FasindexConfig_2.
         */
        public String getAlias() {
            String alias = "";

            switch(type) {
                case "01":
                    alias = ResManager.loadKDString("同比增长率", "FasindexConfig_0", "data-idi-core");
                    break;
                case "02":
                    alias = ResManager.loadKDString("同比增长额", "FasindexConfig_1", "data-idi-core");
                    break;
                case "03":
                    alias = ResManager.loadKDString("环比增长率", "FasindexConfig_2", "data-idi-core");
                    break;
                case "04":
                    alias = ResManager.loadKDString("环比增长额", "FasindexConfig_3", "data-idi-core");
                    break;
                case "05":
                    alias = ResManager.loadKDString("上年同期", "FasindexConfig_4", "data-idi-core");
                    break;
                case "06":
                    alias = ResManager.loadKDString("上期", "FasindexConfig_5", "data-idi-core");
                    break;
                default:
                    alias = "";
            }

            return alias;
        }
    }

    /**
     * 维度取值配置项
     */
    public static class DimensionValue {
        private long dimensionId;
        private String dimensionNumber;
        private String dimensionName;
        private boolean fix; // 固定值
        /**
         * Bill property this dimension item reads from; extractProperties collects it whenever it
         * is non-empty.
         */
        private String property;
        private String propertyName;
        /**
         * Stored and display forms of the fixed value; the class keeps them apart from the fix
         * flag, so callers must check isFix themselves.
         */
        private String fixValue;
        private String displayFixValue;
        private boolean basedata;
        private boolean periodDimension;
        private DimensionTypeEnum dimensionType;

        public long getDimensionId() {
            return dimensionId;
        }

        public void setDimensionId(long dimensionId) {
            this.dimensionId = dimensionId;
        }

        public boolean isFix() {
            return fix;
        }

        public void setFix(boolean fix) {
            this.fix = fix;
        }

        public String getProperty() {
            return property;
        }

        public void setProperty(String property) {
            this.property = property;
        }

        public String getPropertyName() {
            return propertyName;
        }

        public void setPropertyName(String propertyName) {
            this.propertyName = propertyName;
        }

        public String getFixValue() {
            return fixValue;
        }

        public void setFixValue(String fixValue) {
            this.fixValue = fixValue;
        }

        public String getDisplayFixValue() {
            return displayFixValue;
        }

        public void setDisplayFixValue(String displayFixValue) {
            this.displayFixValue = displayFixValue;
        }

        public boolean isBasedata() {
            return basedata;
        }

        public void setBasedata(boolean basedata) {
            this.basedata = basedata;
        }

        public String getDimensionNumber() {
            return dimensionNumber;
        }

        public void setDimensionNumber(String dimensionNumber) {
            this.dimensionNumber = dimensionNumber;
        }

        public boolean isPeriodDimension() {
            return periodDimension;
        }

        public void setPeriodDimension(boolean periodDimension) {
            this.periodDimension = periodDimension;
        }

        public String getDimensionName() {
            return dimensionName;
        }

        public void setDimensionName(String dimensionName) {
            this.dimensionName = dimensionName;
        }

        public DimensionTypeEnum getDimensionType() {
            return dimensionType;
        }

        public void setDimensionType(DimensionTypeEnum dimensionType) {
            this.dimensionType = dimensionType;
        }
    }

    private long fasindexId;
    private String fasindexNumber;
    private String fasindexName;
    private int precision;
    /**
     * 展示形式
     */
    private ShowTypeEnum showType;
    /**
     * 取值列表
     */
    private List<ValueTypeEnum> valueTypeList;
    /**
     * 维度取值项
     */
    private List<DimensionValue> dimensionValueList;
    /**
     * 数值单位
     */
    private NumericalUnitEnum numericalUnit;

    public long getFasindexId() {
        return fasindexId;
    }

    public void setFasindexId(long fasindexId) {
        this.fasindexId = fasindexId;
    }

    public ShowTypeEnum getShowType() {
        return showType;
    }

    public void setShowType(ShowTypeEnum showType) {
        this.showType = showType;
    }

    public List<ValueTypeEnum> getValueTypeList() {
        return valueTypeList;
    }

    public void setValueTypeList(List<ValueTypeEnum> valueTypeList) {
        this.valueTypeList = valueTypeList;
    }

    public List<DimensionValue> getDimensionValueList() {
        return dimensionValueList;
    }

    public void setDimensionValueList(List<DimensionValue> dimensionValueList) {
        this.dimensionValueList = dimensionValueList;
    }

    /**
     * Adds each non-empty dimension property to the caller's varSet, which as a Set drops
     * duplicates; a null or empty dimension list adds nothing.
     */
    public void extractProperties(Set<String> varSet, String billType) {
        if( dimensionValueList != null && ! dimensionValueList.isEmpty() ) {
            for( DimensionValue dimensionValue : dimensionValueList ) {
                if( StringUtils.isNotEmpty( dimensionValue.getProperty() ) ) {
                    varSet.add( dimensionValue.getProperty() );
                }
            }
        }
    }

    public String getFasindexNumber() {
        return fasindexNumber;
    }

    public void setFasindexNumber(String fasindexNumber) {
        this.fasindexNumber = fasindexNumber;
    }

    public String getFasindexName() {
        return fasindexName;
    }

    public int getPrecision() {
        return precision;
    }

    public void setPrecision(int precision) {
        this.precision = precision;
    }

    public void setFasindexName(String fasindexName) {
        this.fasindexName = fasindexName;
    }

    /**
     * 将 valueTypeList 转为 字符串
     */
    public String valueTypeListToStr() {
        // A null list gives null while an empty list gives an empty string, so callers can tell
        // unset from empty.
        if( valueTypeList == null )
            return null;

        StringBuilder sb = new StringBuilder();
        for( ValueTypeEnum valueTypeEnum : valueTypeList ){
            sb.append( valueTypeEnum.type ).append( ',' );
        }
        // Drops the trailing comma left by the last append: for [C_01, C_05] the builder holds
        // "01,05," and the result is "01,05".
        return sb.length() > 0 ? sb.substring( 0, sb.length() - 1 ) : sb.toString();
    }

    /**
     * 将 字符串 转为 valueTypeList
     */
    public void strToValueTypeList( String valueTypeStr ) {
        // Null or empty input leaves the list as it is, even when the list is null.
        if( StringUtils.isNotEmpty( valueTypeStr ) ) {

            // The list is created only when absent, and an existing list is appended to, not
            // replaced, so calling this twice with the same string doubles the entries.
            if( valueTypeList == null )
                valueTypeList = new ArrayList<>( 10 );

            // Tokens are not trimmed and unknown ones are skipped: "01,xx,05" appends C_01 and
            // C_05, while "01, 05" appends only C_01 because " 05" matches no code; duplicate
            // codes are kept.
            String[] strs = valueTypeStr.split( "," );
            for( String str : strs ) {
                ValueTypeEnum valueType = ValueTypeEnum.convert( str );
                if( valueType != null )
                    valueTypeList.add( valueType );
            }
        }
    }

    public void setNumericalUnit(NumericalUnitEnum numericalUnit) {
        this.numericalUnit = numericalUnit;
    }

    public NumericalUnitEnum getNumericalUnit() {
        return numericalUnit;
    }
}
