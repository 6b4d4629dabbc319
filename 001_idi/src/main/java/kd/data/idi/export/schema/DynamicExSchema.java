/*
 * Describes the decision-scheme export/import item for the base DynamicExImport machinery: it
 * names the idi_schema entity, supplies the key and tip strings, and limits the rows handled to
 * the given primary keys.
 */
package kd.data.idi.export.schema;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.data.idi.export.DynamicExImport;

/**
 * 导入导出决策方案
 */
public class DynamicExSchema extends DynamicExImport {

    public DynamicExSchema() {
    }

    public DynamicExSchema(Map<String, Map<Object, DynamicObject>> map, Object[] primaryKeyValues) {
        super(map, primaryKeyValues);
    }

    @Override
    public String getKey() {
        return "schema:";
    }

    @Override
    public String getTip() {
        return "schemaTip";
    }

    @Override
    public String getEntityName() {
        return "idi_schema";
    }

    @Override
    protected String getSelect() {
        return super.getSelect();
    }

    @Override
    public QFilter getQFilter() {
        // Selects only the schemes whose id is among the primary keys handed to the constructor.
        return new QFilter("id", "in", getPrimaryKeyValues());
    }

    @Override
    protected DynamicObject validDynamic(DynamicObject obj) {
        return super.validDynamic(obj);
    }

}
