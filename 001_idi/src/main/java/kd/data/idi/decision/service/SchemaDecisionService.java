/*
 * Keeps link rows between schema numbers and decision numbers in the idi_schema_decision entity.
 * It finds the schemas linked to given decisions, saves new link rows, and deletes every link of
 * given schemas. Each row is read or written as a SchemaDecisionRelation that carries only those
 * two numbers.
 */
package kd.data.idi.decision.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.data.idi.decision.model.SchemaDecisionRelation;

public class SchemaDecisionService {
    /**
     * 方案与指标关系表单标识
     */
    public static final String FORMID_IDI_SCHEMA_DECISION = "idi_schema_decision";

    /**
     * 根据指标查询分组下执法方案
     */
    public List<SchemaDecisionRelation> querySchemaByDecision(String... decisionNums){
        // All the given decision numbers go into one IN filter, and only the two number columns
        // are fetched. Each row becomes one relation, so a schema linked to several of the
        // decisions appears once per link.
        QFilter filter = new QFilter("decision_num", "in", decisionNums);
        DynamicObjectCollection doc =
                QueryServiceHelper.query(FORMID_IDI_SCHEMA_DECISION, "schema_num,decision_num", new QFilter[]{filter});

        List<SchemaDecisionRelation> relations = new ArrayList<>();
        for(DynamicObject dObject : doc){
            SchemaDecisionRelation relation = new SchemaDecisionRelation();
            relation.setSchemaNum(dObject.getString("schema_num"));
            relation.setDecisionNum(dObject.getString("decision_num"));
            relations.add(relation);
        }
        return relations;
    }

    /**
     * 保存
     */
    public void save(List<SchemaDecisionRelation> relations){
        // A null or empty list does nothing. Otherwise each relation becomes a newly created
        // object rather than a loaded one, and all of them are saved in one call.
        if(CollectionUtils.isEmpty(relations)){
            return;
        }
        DynamicObject[] dos = relations.stream().map(relation->{
            DynamicObject decisionType = BusinessDataServiceHelper.newDynamicObject(FORMID_IDI_SCHEMA_DECISION);
            decisionType.set("schema_num", relation.getSchemaNum());
            decisionType.set("decision_num", relation.getDecisionNum());
            return decisionType;
        }).toArray(DynamicObject[]::new);

        SaveServiceHelper.save(dos);
    }

    /**
     * 根据执法方案编码删除
     */
    public void deleteBySchemaNum(String... schemaNums){
        // Removes every link row whose schema number is among the given ones, whatever decision
        // the row points to.
        QFilter filter = new QFilter("schema_num", "in", schemaNums);
        DeleteServiceHelper.delete(FORMID_IDI_SCHEMA_DECISION, new QFilter[]{filter});
    }
}
