package kd.data.idi.engine.front;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.util.StringUtils;
import kd.data.idi.data.Decision;
import kd.data.idi.data.DecisionFrontEndConfig;
import kd.data.idi.data.DecisionFrontEndConfigField;
import kd.data.idi.data.DecisionFrontEndResult;
import kd.data.idi.data.HoverContent;
import kd.data.idi.engine.BillCheckResult;
import kd.data.idi.engine.ExecutorHelper;
import kd.data.idi.engine.SchemaExecutorLogger;
import kd.data.idi.engine.customrule.EntryRowRelationDTO;
import kd.data.idi.engine.functions.CustomFuncInfoChain;
import kd.data.idi.engine.linkupbill.SubRelation;
import kd.data.idi.util.MetadataUtil;

/**
 * 上下游单据检查结果的悬浮框：每条检查结果一行，列为前端配置的源单/目标单字段和自定义函数的值。
 * 分录字段取检查结果所在的分录行；只有自定义函数的跨分录检查按跨分录关联的行对逐行列出函数参数字段。
 */
public class LinkUpBillFront implements IFront {

    private static final String SRC_BILL = "srcbill";
    private static final String BILL_OBJ = "_billObj.";
    private static final int MAX_ROWS = 100;

    private final Decision decision;
    private final List<BillCheckResult> billCheckResults;
    private final CustomFuncInfoChain customFuncInfoChain;
    private EntryRowRelationDTO relationDTO;
    private boolean onlyFunc;

    public LinkUpBillFront(Decision decision, List<BillCheckResult> billCheckResults,
                           CustomFuncInfoChain customFuncInfoChain) {
        this.decision = decision;
        this.billCheckResults = billCheckResults;
        this.customFuncInfoChain = customFuncInfoChain;
    }

    public void setRelationDTO(EntryRowRelationDTO relationDTO) {
        this.relationDTO = relationDTO;
    }

    public void setOnlyFunc(boolean onlyFunc) {
        this.onlyFunc = onlyFunc;
    }

    /**
     * 没有可显示的列或行时返回 null。一行时按"字段名、值"逐行显示，多行时以表格显示。
     */
    @Override
    public DecisionFrontEndResult build() {
        List<BillCheckResult> rows = billCheckResults == null ? new ArrayList<>(0) : billCheckResults;
        List<Column> columns = new ArrayList<>();
        DecisionFrontEndConfig config = decision == null ? null : decision.getFrontEndConfig();
        if (config != null && config.getHoverFieldContents() != null) {
            for (DecisionFrontEndConfigField field : config.getHoverFieldContents()) {
                if (field == null || StringUtils.isEmpty(field.getPropName())) {
                    continue;
                }
                String title = StringUtils.isNotEmpty(field.getDisplayName()) ? field.getDisplayName()
                    : StringUtils.isNotEmpty(field.getPropDisplayName()) ? field.getPropDisplayName() : field.getPropName();
                columns.add(Column.field(title, SRC_BILL.equalsIgnoreCase(field.getBillType()), field.getPropName()));
            }
        }
        Map<String, Object> funcValueMap = customFuncInfoChain == null ? null : customFuncInfoChain.getFuncValueMap();
        if (onlyFunc && relationDTO != null && !rows.isEmpty() && funcValueMap != null) {
            DynamicObject bill = rows.get(0).getSrcObj();
            if (bill != null) {
                addArgumentColumns(columns, funcValueMap, bill.getDataEntityType().getName());
                rows = relationRows(bill);
            }
        }
        if (funcValueMap != null) {
            for (Map.Entry<String, Object> entry : funcValueMap.entrySet()) {
                columns.add(Column.func(funcTitle(entry.getKey()), entry.getValue()));
            }
        }
        if (columns.isEmpty() || rows.isEmpty()) {
            return null;
        }
        List<List<HoverContent>> dataRows = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (BillCheckResult row : rows) {
            List<HoverContent> cells = new ArrayList<>(columns.size());
            StringBuilder key = new StringBuilder();
            for (Column column : columns) {
                HoverContent cell = column.func ? funcCell(column.funcValue, row) : fieldCell(column, row);
                cells.add(cell);
                key.append(cell.getContent()).append('\u0001');
            }
            // Results that show the same values (e.g. several link rows with source-only fields)
            // are listed once.
            if (seen.add(key.toString())) {
                dataRows.add(cells);
            }
            if (dataRows.size() >= MAX_ROWS) {
                break;
            }
        }
        DecisionFrontEndResult result = new DecisionFrontEndResult();
        if (dataRows.size() == 1) {
            List<HoverContent> cells = dataRows.get(0);
            for (int i = 0; i < columns.size(); i++) {
                List<HoverContent> line = new ArrayList<>(2);
                line.add(HoverContent.createTitle(columns.get(i).title));
                line.add(cells.get(i));
                result.addHoverContent(line);
            }
        } else {
            result.setTableStyle(true);
            List<HoverContent> titles = new ArrayList<>(columns.size());
            for (Column column : columns) {
                titles.add(HoverContent.createTitle(column.title));
            }
            result.addHoverContent(titles);
            for (List<HoverContent> cells : dataRows) {
                result.addHoverContent(cells);
            }
        }
        return result;
    }

    /**
     * One column per distinct source-bill field used as a function argument.
     */
    private void addArgumentColumns(List<Column> columns, Map<String, Object> funcValueMap, String srcEntity) {
        Set<String> args = new LinkedHashSet<>();
        for (String key : funcValueMap.keySet()) {
            args.addAll(funcArgs(key));
        }
        String prefix = srcEntity + BILL_OBJ;
        for (String arg : args) {
            if (arg.startsWith(prefix)) {
                columns.add(Column.field(argTitle(arg), true, arg.substring(prefix.length())));
            }
        }
    }

    /**
     * The related row pairs of the cross-entry relation, as check results on the bill itself.
     */
    private List<BillCheckResult> relationRows(DynamicObject bill) {
        List<BillCheckResult> rows = new ArrayList<>();
        for (Map.Entry<Integer, Set<Integer>> entry : relationDTO.getEntryIdMap().entrySet()) {
            for (Integer targetIndex : entry.getValue()) {
                BillCheckResult row = new BillCheckResult();
                row.setSrcObj(bill);
                row.setSrcEntryName(relationDTO.getEntryFlag());
                row.setSrcEntryIndex(entry.getKey());
                row.setLinkObj(bill);
                row.setLinkEntryName(relationDTO.getTargetEntryFlag());
                row.setLinkEntryIndex(targetIndex);
                rows.add(row);
                if (rows.size() >= MAX_ROWS) {
                    return rows;
                }
            }
        }
        return rows;
    }

    private HoverContent funcCell(Object funcValue, BillCheckResult row) {
        Object value = funcValue;
        if (funcValue instanceof Map) {
            // Target-bill functions keep one value per link bill.
            value = ((Map<?, ?>) funcValue).get(row.getLinkObj());
        }
        if (value == null) {
            return HoverContent.createText(" ");
        }
        return HoverContent.createText(value instanceof BigDecimal ? ((BigDecimal) value).toPlainString()
            : value.toString());
    }

    private HoverContent fieldCell(Column column, BillCheckResult row) {
        DynamicObject obj = column.srcBill ? row.getSrcObj() : row.getLinkObj();
        if (obj == null) {
            return HoverContent.createText(" ");
        }
        Map<String, Integer> rowContext = rowContext(row, obj);
        try {
            return cell(obj, column.path, rowContext);
        } catch (RuntimeException ex) {
            SchemaExecutorLogger.error("linkup front field " + column.path, ex);
            return HoverContent.createText(" ");
        }
    }

    /**
     * Entry name to row index for the side the object belongs to. When source and link are the
     * same bill (self and cross-entry checks), both sides' rows apply.
     */
    private Map<String, Integer> rowContext(BillCheckResult row, DynamicObject obj) {
        Map<String, Integer> context = new HashMap<>(4);
        SubRelation sr = row.getSubRelation();
        if (obj == row.getSrcObj()) {
            putIndex(context, row.getSrcEntryName(), row.getSrcEntryIndex());
            if (sr != null) {
                putIndex(context, sr.getSrcSubEntryName(), sr.getSrcSubEntryIndex());
            }
        }
        if (obj == row.getLinkObj()) {
            putIndex(context, row.getLinkEntryName(), row.getLinkEntryIndex());
            if (sr != null) {
                putIndex(context, sr.getLinkSubEntryName(), sr.getLinkSubEntryIndex());
            }
        }
        return context;
    }

    private static void putIndex(Map<String, Integer> context, String entryName, int index) {
        if (StringUtils.isNotEmpty(entryName) && index >= 0 && !context.containsKey(entryName)) {
            context.put(entryName, index);
        }
    }

    /**
     * Reads the field on the entry row of the check result when the path goes through that entry;
     * otherwise all values of the path are joined.
     */
    private HoverContent cell(DynamicObject obj, String path, Map<String, Integer> rowContext) {
        String[] segs = path.split("\\.");
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(obj.getDataEntityType().getName());
        Set<String> entryNames = mainType == null ? new HashSet<>(0) : mainType.getAllEntities().keySet();
        int entryCount = 0;
        while (entryCount < segs.length - 1 && entryNames.contains(segs[entryCount])) {
            entryCount++;
        }
        DynamicObject target = obj;
        int start = 0;
        for (int k = entryCount - 1; k >= 0; k--) {
            DynamicObject row = entryRow(obj, segs, k, rowContext);
            if (row != null) {
                target = row;
                start = k + 1;
                break;
            }
        }
        StringBuilder rest = new StringBuilder();
        for (int i = start; i < segs.length; i++) {
            if (rest.length() > 0) {
                rest.append('.');
            }
            rest.append(segs[i]);
        }
        ExecutorHelper.ValueAndName valueAndName = ExecutorHelper.getValueAndNameByName(target, rest.toString(), true);
        Object value = valueAndName.getValue();
        String text;
        Object userId = valueAndName.getRefValue();
        if (value instanceof Collection) {
            StringBuilder sb = new StringBuilder();
            for (Object item : (Collection<?>) value) {
                if (item != null && StringUtils.isNotEmpty(item.toString())) {
                    sb.append(sb.length() > 0 ? "," : "").append(item);
                }
            }
            text = sb.toString();
            userId = null;
        } else {
            text = value == null ? "" : value.toString();
        }
        if (StringUtils.isEmpty(text)) {
            return HoverContent.createText(" ");
        }
        IDataEntityType type = obj.getDataEntityType();
        if (type instanceof BillEntityType && path.equalsIgnoreCase(((BillEntityType) type).getBillNo())) {
            return HoverContent.createHref(text, obj);
        }
        if (valueAndName.isUser() && userId != null) {
            return HoverContent.createChat(text, userId);
        }
        return HoverContent.createText(text);
    }

    /**
     * The row of the k-th path segment (an entry) for this check result: from the cross-entry
     * relation's collections when it holds that entry, else from the bill (a child entry through
     * its parent row).
     */
    private DynamicObject entryRow(DynamicObject obj, String[] segs, int k, Map<String, Integer> rowContext) {
        String entryName = segs[k];
        Integer index = rowContext.get(entryName);
        if (index == null) {
            return null;
        }
        if (relationDTO != null) {
            DynamicObjectCollection rows = null;
            if (relationDTO.isTrueSubEntry() && entryName.equals(relationDTO.getTargetEntryFlag())) {
                Integer parentIndex = rowContext.get(relationDTO.getEntryFlag());
                rows = parentIndex == null ? null : relationDTO.getTrueSubEntryCollectionMap().get(parentIndex);
            } else if (relationDTO.getEntryCollectionMap() != null) {
                rows = relationDTO.getEntryCollectionMap().get(entryName);
            }
            if (rows != null) {
                return index < rows.size() ? rows.get(index) : null;
            }
        }
        DynamicObject owner = obj;
        if (k > 0) {
            owner = entryRow(obj, segs, k - 1, rowContext);
            if (owner == null) {
                return null;
            }
        }
        DynamicObjectCollection rows = owner.getDynamicObjectCollection(entryName);
        return rows != null && index < rows.size() ? rows.get(index) : null;
    }

    /**
     * "sum_entry(a_billObj.e.qty)" becomes "sum_entry(分录.数量)".
     */
    private static String funcTitle(String funcKey) {
        int open = funcKey.indexOf('(');
        if (open < 0) {
            return funcKey;
        }
        StringBuilder sb = new StringBuilder(funcKey.substring(0, open)).append('(');
        List<String> args = funcArgs(funcKey);
        for (int i = 0; i < args.size(); i++) {
            sb.append(i > 0 ? "," : "").append(argTitle(args.get(i)));
        }
        return sb.append(')').toString();
    }

    private static List<String> funcArgs(String funcKey) {
        List<String> args = new ArrayList<>(2);
        int open = funcKey.indexOf('(');
        int close = funcKey.lastIndexOf(')');
        if (open < 0 || close <= open) {
            return args;
        }
        for (String arg : funcKey.substring(open + 1, close).split(",")) {
            if (StringUtils.isNotEmpty(arg.trim())) {
                args.add(arg.trim());
            }
        }
        return args;
    }

    private static String argTitle(String arg) {
        if (!arg.contains(BILL_OBJ)) {
            return arg;
        }
        try {
            String name = MetadataUtil.getDisplayNameByScriptStr(arg);
            return StringUtils.isEmpty(name) ? arg : name;
        } catch (RuntimeException ex) {
            return arg;
        }
    }

    private static final class Column {
        private String title;
        private boolean func;
        private boolean srcBill;
        private String path;
        private Object funcValue;

        private static Column field(String title, boolean srcBill, String path) {
            Column column = new Column();
            column.title = title;
            column.srcBill = srcBill;
            column.path = path;
            return column;
        }

        private static Column func(String title, Object value) {
            Column column = new Column();
            column.title = title;
            column.func = true;
            column.funcValue = value;
            return column;
        }
    }
}
