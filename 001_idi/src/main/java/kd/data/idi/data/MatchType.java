/*
 * Lists the check types, each with a lowercase code, a bridge that loads its localized name, and
 * an enabled flag. Codes can be looked up in two ways: convertFromMatchType needs an exact match,
 * while containsType ignores case.
 */
package kd.data.idi.data;

import kd.data.idi.constant.MultiLangEnumBridge;

public enum MatchType {
    LINKUP_BILL("linkup_bill", new MultiLangEnumBridge("单据检查", "IDIMatchType_linkup_bill", "data-idi-core"),true),
    NEWS("news", new MultiLangEnumBridge("新闻类", "IDIMatchType_news", "data-idi-core"),true),
    ALARM("alarm", new MultiLangEnumBridge("事件重复", "IDIMatchType_alarm", "data-idi-core"),true),
    GENERALLEDGER("general_ledger", new MultiLangEnumBridge("账表查询类", "IDIMatchType_general_ledger", "data-idi-core"),true),
    FUTURE("future", new MultiLangEnumBridge("未来计划展示", "IDIMatchType_future", "data-idi-core"),true),
    KEYWORD("keyword", new MultiLangEnumBridge("敏感词检测", "IDIMatchType_keyword", "data-idi-core"),true),
    INVOICE("invoice", new MultiLangEnumBridge("票据检查", "IDIMatchType_invoice", "data-idi-core"),true),
    /**
     * BUDGET and FASINDEX are the only constants built with enable set to false.
     */
    BUDGET("budget", new MultiLangEnumBridge("预算查询", "IDIMatchType_budget", "data-idi-core"),false),
    LOGISTICSINFORMATION("logistics_information", new MultiLangEnumBridge("物流信息查询", "IDIMatchType_logistics_information", "data-idi-core"),true),
    BILLFLOW("billflow", new MultiLangEnumBridge("上下游关键单据节点", "IDIMatchType_billflow", "data-idi-core"),true),
    STATISTICS("statistics", new MultiLangEnumBridge("数据统计及展示", "IDIMatchType_statistics", "data-idi-core"),true),
    FASINDEX("fasindex", new MultiLangEnumBridge("指标查询", "IDIMatchType_fasindex", "data-idi-core"),false),
    ATTACHMENT("attachment", new MultiLangEnumBridge("附件检查", "IDIMatchType_attachment", "data-idi-core"),true),

    ;

    /**
     * Code matched by the lookup methods; every value here is lowercase, with underscores between
     * words.
     */
    private String type;

    private MultiLangEnumBridge bridge;

    private boolean enable;

    MatchType(String type, MultiLangEnumBridge bridge, boolean enable) {
        this.type = type;
        this.bridge = bridge;
        this.enable = enable;
    }


    public String getType() {
        return type;
    }


    /**
     * The name is loaded through the bridge on every call, not stored.
     */
    public String getName() {
        return bridge.loadKDString();
    }

    public boolean isEnable() {
        return enable;
    }

    /**
     * Compares case-sensitively and returns null for null or unknown codes, so "linkup_bill"
     * yields LINKUP_BILL but "LINKUP_BILL" yields null.
     */
    public static MatchType convertFromMatchType(String type) {
        if (type == null) {
            return null;
        }
        for (MatchType e : values()) {
            if (type.equals(e.type)) {
                return e;
            }
        }
        return null;
    }

    /**
     * 是否包含某个值
     */
    public static boolean containsType(String type) {
        // Ignores case and the enable flag, so "LINKUP_BILL" and "budget" both return true; a true
        // here does not mean convertFromMatchType will find the constant.
        if (type == null) {
            return false;
        }
        for (MatchType e : values()) {
            if (type.equalsIgnoreCase(e.type)) {
                return true;
            }
        }
        return false;
    }
}
