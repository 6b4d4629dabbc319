/*
 * Fills the form's entry grid from a JSON reconciliation result held in the result_tag field when
 * the check button is clicked. registerListener wires the button. click parses the JSON, declares
 * one column per name in KEY_FIELDS on a TableValueSetter, and passes each result's account and
 * journal arrays to fetTableData, which appends each non-empty array as one row. The old entry
 * rows are then deleted, the new ones are created in one batch between beginInit and endInit, and
 * the grid is refreshed.
 */
package kd.data.idi.formplugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.util.StringUtils;

public class IDIReconciliationFormPlugin extends AbstractFormPlugin {
    private static final String KEY_BTNCHECK = "btn_check";
    private static final String KEY_RESULTTAG = "result_tag";
    /**
     * Column order for the grid: the values in each row are matched to these names by position, so
     * element i of an account or journal array lands in field i.
     */
    private static final String[] KEY_FIELDS = new String[]{"isnot", "record", "intdata", "company", "date", "bizdate", "vouchertype", "voucherno", "settlementtype", "settlementno", "billtype", "billno", "desc", "debit", "credit"};
    private static final String KEY_ENTRYENTITY = "entryentity";

    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{"btn_check"});
    }

    public void click(EventObject evt) {
        Control control = (Control)evt.getSource();
        if ("btn_check".equalsIgnoreCase(control.getKey())) {
            IDataModel model = this.getModel();
            String dataStr = (String)model.getValue("result_tag");
            if (StringUtils.isNotEmpty(dataStr)) {
                JSONObject jsonObject = JSON.parseObject(dataStr);
                // Only a result whose description is exactly success rebuilds the grid; any other
                // description leaves the existing rows untouched.
                if ("success".equals(jsonObject.get("description"))) {
                    TableValueSetter tvs = new TableValueSetter(new String[0]);
                    for (String field : KEY_FIELDS) {
                        tvs.addField(field, new Object[0]);
                    }

                    JSONObject dataJosn = jsonObject.getJSONObject("data");
                    String resultsStr = dataJosn.getString("results");
                    if (StringUtils.isNotEmpty(resultsStr)) {
                        JSONArray jsonArray = JSON.parseArray(resultsStr);

                        int i;
                        // Each result element yields up to two grid rows, account first and then
                        // journal; two results with both arrays present give four rows in the
                        // order account, journal, account, journal.
                        for(i = 0; i < jsonArray.size(); ++i) {
                            JSONObject rowData = jsonArray.getJSONObject(i);
                            JSONArray sourceData = rowData.getJSONArray("account");
                            JSONArray checkData = rowData.getJSONArray("journal");
                            this.fetTableData(sourceData, tvs);
                            this.fetTableData(checkData, tvs);
                        }
                    }

                    // The old rows are deleted even when results is empty, and in that case no new
                    // rows are created, so the grid ends up blank.
                    AbstractFormDataModel dataModel = (AbstractFormDataModel)model;
                    dataModel.deleteEntryData("entryentity");
                    // The rows are built between beginInit and endInit, and updateView is called
                    // afterwards so the client grid shows them.
                    dataModel.beginInit();
                    dataModel.batchCreateNewEntryRow("entryentity", tvs);
                    dataModel.endInit();
                    this.getView().updateView("entryentity");
                }
            }
        }

    }

    /**
     * Copies the JSON array element by element into an Object array and adds it as one row; a null
     * or empty array adds nothing, so a result missing account or journal contributes one row or
     * none.
     */
    private void fetTableData(JSONArray datas, TableValueSetter tvs) {
        if (datas != null && !datas.isEmpty()) {
            Object[] values = new Object[datas.size()];
            int k = 0;

            for (Object value : datas) {
                values[k++] = value;
            }

            tvs.addRow(values);
        }

    }

    /**
     * Bean shape for a report: data maps each key to a list of maps from names to string lists,
     * alongside a description and an errorCode.
     */
    private static class ReportModel {
        private Map<String, List<Map<String, List<String>>>> data;
        private String description;
        private String errorCode;

        private ReportModel() {
        }

        public Map<String, List<Map<String, List<String>>>> getData() {
            return this.data;
        }

        public void setData(Map<String, List<Map<String, List<String>>>> data) {
            this.data = data;
        }

        public String getDescription() {
            return this.description;
        }

        public String getErrorCode() {
            return this.errorCode;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public void setErrorCode(String errorCode) {
            this.errorCode = errorCode;
        }
    }
}
