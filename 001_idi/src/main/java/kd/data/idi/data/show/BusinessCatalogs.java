/*
 * Lists the business-registration catalogs. Each constant carries a lookup keyword, a field name
 * and a caption that is resolved through IDIEnumLoadKDStringBridge when it is read. Callers turn a
 * keyword into its constant or its caption by a linear, case-sensitive search over values(), and
 * get null for null or unknown input. newsCatalogChange is separate: it rewrites old underscore
 * catalog names to their newer spelling.
 */
package kd.data.idi.data.show;

import kd.data.idi.data.IDIEnumLoadKDStringBridge;

/**
 * 工商类目枚举
 */
public enum BusinessCatalogs {

    /**
     * 经营状况
     */
    STATE("state", "state", new IDIEnumLoadKDStringBridge("经营状况", "BusinessCatalogs_0", "data-idi-core")),
    /**
     * 企业类型
     */
    COMPANY_TYPE("company_type", "company_type", new IDIEnumLoadKDStringBridge("企业类型", "BusinessCatalogs_1", "data-idi-core")),
    /**
     * 所属地区
     */
    AREA("area", "area", new IDIEnumLoadKDStringBridge("所属地区", "BusinessCatalogs_2", "data-idi-core")),
    /**
     * 注册资本
     */
    REGISTED_MONEY("registed_money", "registed_money", new IDIEnumLoadKDStringBridge("注册资本", "BusinessCatalogs_3", "data-idi-core")),
    /**
     * 所属行业
     */
    INDUSTRY("industry", "industry", new IDIEnumLoadKDStringBridge("所属行业", "BusinessCatalogs_4", "data-idi-core")),
    /**
     * 成立日期
     */
    ESTABLIS_DATE("establis_date", "establis_date", new IDIEnumLoadKDStringBridge("成立日期", "BusinessCatalogs_5", "data-idi-core")),
    /**
     * 法人代表
     */
    LEGALPERSON("legalPerson", "legalperson", new IDIEnumLoadKDStringBridge("法人代表", "BusinessCatalogs_6", "data-idi-core")),
    /**
     * 人员规模
     */
    SIZE("size", "size", new IDIEnumLoadKDStringBridge("人员规模", "BusinessCatalogs_7", "data-idi-core")),
    /**
     * 营业期限
     */
    OPERATING_PERIOD("operating_period", "operating_period", new IDIEnumLoadKDStringBridge("营业期限", "BusinessCatalogs_8", "data-idi-core")),

    /**
     * Closes the constant list on its own line, so a new constant can be added above it without
     * touching the previous line's comma.
     */
    ;

    /**
     * keyWord and field hold the same text for every constant except LEGALPERSON, where keyWord is
     * "legalPerson" and field is "legalperson".
     */
    private String keyWord;
    private String field;
    /**
     * Holds the caption bridge rather than a String, so the text is loaded on each getCaption call
     * and not when the enum is initialised.
     */
    private IDIEnumLoadKDStringBridge caption;

    BusinessCatalogs(String keyWord, String field, IDIEnumLoadKDStringBridge caption) {
        this.keyWord = keyWord;
        this.field = field;
        this.caption = caption;
    }

    /**
     * Matches by exact equals, so "legalperson" returns null while "legalPerson" returns
     * LEGALPERSON. A null keyword skips the loop and returns null.
     */
    public static BusinessCatalogs convertFromKeyWord(String keyWord) {
        if (keyWord != null) {
            for (BusinessCatalogs e : values()) {
                if (keyWord.equals(e.keyWord)) {
                    return e;
                }
            }
        }
        return null;
    }

    public String getCaption() {
        return caption.loadKDString();
    }

    /**
     * Does the same search as convertFromKeyWord but returns the loaded caption. For example
     * "area" yields the text loaded for BusinessCatalogs_2.
     */
    public static String getCaption(String keyWord) {
        if (keyWord == null) {
            return null;
        }
        for (BusinessCatalogs e : values()) {
            if (keyWord.equals(e.getKeyWord())) {
                return e.getCaption();
            }
        }
        return null;
    }

    public String getField() {
        return field;
    }

    public String getKeyWord() {
        return keyWord;
    }

    //旧类目名转换为新类目名
    public static String newsCatalogChange(String oldCatalog) {
        // Names not listed in the switch, such as "state" or "industry", come back unchanged. A
        // null argument throws NullPointerException at the switch.
        String newCatalog = oldCatalog;
        switch (oldCatalog) {
            case "company_type":
                newCatalog = "companyType";
                break;
            // "area" gets a prefix rather than camel case: it becomes "std_area".
            case "area":
                newCatalog = "std_area";
                break;
            case "registed_money":
                newCatalog = "registedMoney";
                break;
            case "establis_date":
                newCatalog = "establisDate";
                break;
            case "operating_period":
                newCatalog = "operatingPeriod";
                break;
        }
        return newCatalog;
    }
}
