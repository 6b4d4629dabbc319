package kd.data.idi.util;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.data.idi.data.Area;
import kd.data.idi.data.Decision;
import kd.data.idi.data.MatchType;
import kd.data.idi.data.Schema;
import kd.data.idi.engine.CacheManager;
import kd.data.idi.engine.ParamFactory;

/**
 * 数据安全免责声明：新闻类检查项只有在免责声明被接受、且没有标记数据安全问题时才可用。
 * Both flags are idi_param_config rows: "data_disclaimer" is "true" once accepted, and
 * "data_disclaimer_security" is "true" while a data security issue closes the function.
 */
public class IDIDisclaimerUtil {

    public static final String PARAM_DISCLAIMER = "data_disclaimer";

    public static final String PARAM_DISCLAIMER_SECURITY = "data_disclaimer_security";

    /**
     * Form that shows the disclaimer text (IDIDisclaimerFormPlugin); it returns "true" when
     * accepted.
     */
    public static final String FORMID_DISCLAIMER = "idi_disclaimer";

    public static final String CLOSED_CALLBACK_DISCLAIMER = "closedCallbackDisclaimer";

    private static final String FORMID_PARAM_CONFIG = "idi_param_config";

    private IDIDisclaimerUtil() {
        // do nothing
    }

    /**
     * True when the disclaimer was accepted and no data security issue is flagged.
     */
    public static boolean disclaimerStatus() {
        // The security flag wins over acceptance: accepted but flagged gives false. A missing row
        // reads as false, so before any acceptance this is false.
        return ParamFactory.getBoolean(PARAM_DISCLAIMER, false)
            && !ParamFactory.getBoolean(PARAM_DISCLAIMER_SECURITY, false);
    }

    /**
     * Records the acceptance and clears a flagged security issue, creating the parameter rows
     * when missing; the cached parameter values are dropped so the next read sees them.
     */
    public static void acceptDisclaimer() {
        saveParam(PARAM_DISCLAIMER, "true");
        // The security row is only written when it already exists. An absent row already reads as
        // false, so acceptance never creates it.
        if (QueryServiceHelper.exists(FORMID_PARAM_CONFIG,
            new QFilter[]{new QFilter("param_key", "=", PARAM_DISCLAIMER_SECURITY)})) {
            saveParam(PARAM_DISCLAIMER_SECURITY, "false");
        }
    }

    /**
     * Opens the disclaimer as a modal form; its answer comes back to the plug-in's closedCallBack
     * with the action id "closedCallbackDisclaimer".
     */
    public static void showDisclaimer(IFormView view, AbstractFormPlugin plugin) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(FORMID_DISCLAIMER);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // This action id must match the one the plug-in's closedCallBack checks, or the answer is
        // ignored.
        showParameter.setCloseCallBack(new CloseCallBack(plugin, CLOSED_CALLBACK_DISCLAIMER));
        view.showForm(showParameter);
    }

    /**
     * True when the schema rule JSON holds an enabled news decision.
     */
    public static boolean isNewsAndEnabled(String ruleJson) {
        // Blank or null JSON casts to null, which gives false.
        Schema schema = IDIJSONUtils.cast(ruleJson, Schema.class);
        if (schema == null || schema.getArea() == null) {
            return false;
        }
        // Null areas and null decisions are skipped instead of failing. The first enabled news
        // decision ends the search.
        for (Area area : schema.getArea()) {
            if (area == null || area.getDecision() == null) {
                continue;
            }
            for (Decision decision : area.getDecision()) {
                if (decision != null && decision.isEnabled()
                    && MatchType.NEWS.getType().equalsIgnoreCase(decision.getMatchType())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True when any of the idi_schema rows with these ids holds an enabled news decision.
     */
    public static boolean isNewsAndEnabled(Object[] ids) {
        // Null or empty ids give false without a query.
        if (ids == null || ids.length == 0) {
            return false;
        }
        List<Object> idList = Arrays.asList(ids);
        // Ids that match no row leave the loop empty, so the result is false.
        DynamicObjectCollection rows = QueryServiceHelper.query("idi_schema", "id,rule_tag",
            new QFilter[]{new QFilter("id", "in", idList)});
        for (DynamicObject row : rows) {
            if (isNewsAndEnabled(row.getString("rule_tag"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sets the value on every row of the key (ParamFactory reads the last one), or adds a row.
     */
    private static void saveParam(String key, String value) {
        DynamicObject[] rows = BusinessDataServiceHelper.load(FORMID_PARAM_CONFIG, "id,param_key,param_val",
            new QFilter("param_key", "=", key).toArray());
        // With no row for the key, exactly one new row carrying the key is saved.
        if (rows.length == 0) {
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject(FORMID_PARAM_CONFIG);
            row.set("param_key", key);
            rows = new DynamicObject[]{row};
        }
        // Every row of the key gets the value, so duplicate rows agree whichever one is read.
        for (DynamicObject row : rows) {
            row.set("param_val", value);
        }
        SaveServiceHelper.save(rows);
        // The cache entry is dropped only after the save. A read in between would otherwise cache
        // the old value again.
        CacheManager.del("param", key);
    }
}
