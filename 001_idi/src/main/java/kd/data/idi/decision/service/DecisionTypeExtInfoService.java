/*
 * Reads decision extension records from the cached idi_decision_extinfo entity and turns each one
 * into an ExtDecisionInfo. findAvailableExtInfo picks the enabled records bound to a source
 * entity, and queryByMatchType looks up one record by its numeric id. Both rely on queryList for
 * the cache load and the field mapping.
 */
package kd.data.idi.decision.service;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.data.idi.decision.constant.CardRowDetailDisplayType;
import kd.data.idi.decision.constant.DecisionExtType;
import kd.data.idi.decision.constant.MicroServiceType;
import kd.data.idi.decision.model.ExtDecisionInfo;

public class DecisionTypeExtInfoService {

    /**
     * A null entity number returns an empty list. A record matches when the entity is in its
     * multi-valued srcentitynums or equals its single srcentitynum, and the record must also be
     * enabled.
     */
    public List<ExtDecisionInfo> findAvailableExtInfo(String srcEntityNum) {
        List<ExtDecisionInfo> extInfos = new ArrayList<>();
        if (srcEntityNum == null) {
            return extInfos;
        }
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("srcentitynums.fbasedataid", "=", srcEntityNum).or("srcentitynum", "=", srcEntityNum));
        filters.add(new QFilter("enable", "=", "1"));//只查询有效的微服务
        extInfos.addAll(queryList(filters));

        // The loaded map's order is not relied on; sorting ascending by id gives callers a stable
        // order.
        extInfos.sort(Comparator.comparingLong(ExtDecisionInfo::getId));
        return extInfos;
    }

    /**
     * The match type is the record id as text. A null or non-numeric value fails parsing and
     * yields null, and so does an id with no record. No enable filter applies here, so disabled
     * records are returned too.
     */
    public ExtDecisionInfo queryByMatchType(String matchType) {
        long matchTypeId = 0;
        try {
            matchTypeId = Long.parseLong(matchType);
        } catch (Exception e) {
            return null;
        }
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("id", "=", matchTypeId));
        List<ExtDecisionInfo> extInfos = queryList(filters);
        if (CollectionUtils.isNotEmpty(extInfos)) {
            return extInfos.get(0);
        }
        return null;
    }

    /**
     * The filters are passed together, so they combine as AND. Each loaded record maps to one
     * ExtDecisionInfo, and the enable flag is true only for the text 1.
     */
    private List<ExtDecisionInfo> queryList(List<QFilter> filters) {
        List<ExtDecisionInfo> extInfos = new ArrayList<>(8);
        Map<Object, DynamicObject> objectMap = BusinessDataServiceHelper.loadFromCache("idi_decision_extinfo",
                filters.toArray(new QFilter[0]));

        for (DynamicObject dObject : objectMap.values()) {
            ExtDecisionInfo extInfo = new ExtDecisionInfo();
            extInfo.setId(dObject.getLong("id"));
            extInfo.setNumber(dObject.getString("number"));
            extInfo.setName(dObject.getString("name"));
            extInfo.setExtType(DecisionExtType.parseType(dObject.getString("ext_type")));
            extInfo.setServiceType(MicroServiceType.parseType(dObject.getString("service_type")));
            extInfo.setCloudId(dObject.getString("cloudid"));
            extInfo.setAppId(dObject.getString("appid"));
            extInfo.setServiceName(dObject.getString("service_name"));
            extInfo.setMethodName(dObject.getString("method_name"));
            extInfo.setPluginClass(dObject.getString("pluginclass"));
            extInfo.setEnable("1".equals(dObject.getString("enable")));
            String detailDisplayType = dObject.getString("detaildisplaytype");
            // A configured display type must be numeric text, because it goes straight into
            // Integer.parseInt.
            if (StringUtils.isNotEmpty(detailDisplayType)) {
                extInfo.setDetailDisplayType(Integer.parseInt(detailDisplayType));
            } else {//未配置时 微服务判定结果默认通过hover展示
                extInfo.setDetailDisplayType(CardRowDetailDisplayType.HOVER.getType());
            }

            String methodparams = dObject.getString("methodparams_tag");
            // A blank parameter tag leaves the field unset; otherwise the trimmed JSON is read as
            // a List.
            if (!StringUtils.isBlank(methodparams)) {
                extInfo.setMethodParamsTag(SerializationUtils.fromJsonString(methodparams.trim(), List.class));
            }
            extInfos.add(extInfo);
        }
        return extInfos;
    }

}
