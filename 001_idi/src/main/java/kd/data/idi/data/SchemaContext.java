/*
 * Carries the state of one schema run on the current thread. That state is the schema, the bill
 * and its entity types, display formatting, caches for general ledger periods and account tables,
 * courier request parameters, LC template fields and a trace id. create binds a context to the
 * calling thread so that get can reach it from anywhere on that thread, and remove unbinds it.
 */
package kd.data.idi.data;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.format.FormatObject;
import kd.data.idi.engine.courier.service.CourierParam;

public class SchemaContext {
    /**
     * Thread level  context
     */
    protected final static ThreadLocal<SchemaContext> current = new ThreadLocal<SchemaContext>();
    private Schema schema;
    private String entityType;
    private Long billId;

    /**
     * Defaults to true until setDebug is called.
     */
    private boolean debug = true;

    private FormatObject userFormatObject;

    /**
     * 当前会计期间
     * key:期间类型
     */
    private Map<Long,Long> currentGLPeriodId = new HashMap<>();

    /**
     * 当前总账所有账簿的科目表
     * key:组织+核算账簿
     */
    private Map<String, DynamicObject> currentGLAccountTable = new HashMap<>();


    /**
     * 启发拿取的外部数据参数,key:聚合表达式,value:信使接口请求参数
     */
    private Map<String, CourierParam> courierParam;


    private DynamicObject billObj;

    private boolean billControl;

    private Map<Long, Set<String>> lcTemplateFieldMap;

    private String traceId;

    private MainEntityType srcEntityType;
    /**
     * Makes a fresh context and replaces whatever was bound to this thread.
     */
    public static SchemaContext create() {
        SchemaContext context = new SchemaContext();
        current.set(context);
        return context;
    }

    /**
     * Binds the given context as is, without copying. If it is also bound on another thread, both
     * threads share the same object and its HashMaps, which are not synchronized.
     */
    public static SchemaContext create(SchemaContext context) {
        current.set(context);
        return context;
    }

    /**
     * Should end every run started with create, since a reused thread otherwise keeps the old
     * context and get returns it.
     */
    public static void remove() {
        current.remove();
    }

    public static SchemaContext get() {
        return current.get();
    }

    public Long getCurrentGLPeriodId(Long periodType) {
        return currentGLPeriodId.get(periodType);
    }

    public void setCurrentGLPeriodId(Long periodType,Long currentGLPeriodId) {
        this.currentGLPeriodId.put(periodType, currentGLPeriodId);
    }

    public DynamicObject getCurrentGLAccountTable(Number orgId, Number bookTypeId) {
        // The key joins both ids with an underscore through their string forms, so orgId 100 and
        // bookTypeId 7 give "100_7" as a Long or an Integer, while a Double 100 gives "100.0_7".
        return currentGLAccountTable.get(orgId+"_"+bookTypeId);
    }

    public void setCurrentGLAccountTable(Number orgId, Number bookTypeId,DynamicObject accountTable) {
        currentGLAccountTable.put(orgId+"_"+bookTypeId, accountTable);
    }

    public Schema getSchema() {
        return schema;
    }

    public void setSchema(Schema schema) {
        this.schema = schema;
    }

    public String getEntityType() {
        return entityType;
    }

    public void setEntityType(String entityType) {
        this.entityType = entityType;
    }

    public Long getBillId() {
        return billId;
    }

    public void setBillId(Long billId) {
        this.billId = billId;
    }

    public DynamicObject getSelfBill() {
        return billObj;
    }

    public void setSelfBill(DynamicObject bill) {
        this.billObj = bill;
    }

    public boolean isDebug() {
        return debug;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public FormatObject getUserFormatObject() {
        return userFormatObject;
    }

    public void setUserFormatObject(FormatObject userFormatObject) {
        this.userFormatObject = userFormatObject;
    }

    public Map<String, CourierParam> getCourierParam() {
        return courierParam;
    }

    public void setCourierParam(Map<String, CourierParam> courierParam) {
        this.courierParam = courierParam;
    }

    public boolean isBillControl() {
        return billControl;
    }

    public void setBillControl(boolean billControl) {
        this.billControl = billControl;
    }

    public Map<Long, Set<String>> getLcTemplateFieldMap() {
        return lcTemplateFieldMap;
    }

    public void setLcTemplateFieldMap(Map<Long, Set<String>> lcTemplateFieldMap) {
        this.lcTemplateFieldMap = lcTemplateFieldMap;
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public MainEntityType getSrcEntityType() {
        return srcEntityType;
    }

    public void setSrcEntityType(MainEntityType srcEntityType) {
        this.srcEntityType = srcEntityType;
    }
}
