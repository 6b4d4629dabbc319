package kd.idit.ext.servicehelper;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mservice.result.ServiceResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * A custom check service of the test app (cloud IDIT, app EXT) as an extension decision names it:
 * the stored bill's amount against the "limit" parameter.
 */
public class AmountLimitServiceImpl {

    /**
     * Loads the saved bill by pk, so the amount checked is the stored one. A missing "limit" makes
     * new BigDecimal throw.
     */
    public ServiceResult<Object> checkAmount(String entity, Object pk, String decisionName, Map<String, String> params) {
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(pk, entity);
        // An amount equal to the limit counts as within.
        boolean over = bill.getBigDecimal("amount").compareTo(new BigDecimal(params.get("limit"))) > 0;
        Map<String, Object> item = new HashMap<>();
        item.put("status", over ? "alarming" : "green");
        item.put("showText", decisionName + (over ? ": over " : ": within ") + params.get("limit"));
        // Answers with one result item holding a status and a showText.
        return ServiceResult.success(Collections.singletonMap("results", Collections.singletonList(item)));
    }
}
