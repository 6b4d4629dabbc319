/*
 * Fills a mobile detail grid from the JSON list passed in the "detail" show parameter, adding one
 * row per item with its status and display text.
 */
package kd.data.idi.formplugin.mobile;

import java.util.EventObject;
import java.util.List;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.util.StringUtils;
import kd.data.idi.data.MobileRelationItem;
import kd.data.idi.util.IDIJSONUtils;

public class IDIDetailMobileFormPlugin extends AbstractMobFormPlugin {
    private static final String KEY_CUSTOME_DETAIL = "detail";

    private static final String KEY_ENTRY_DETAIL = "entryentity";

    private static final String KEY_FIELD_STATUS = "status";

    private static final String KEY_FIELD_KEY_FIELD_SHOWTEXT = "showtext";


    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter fsp = getView().getFormShowParameter();
        String detailResultStr = (String) fsp.getCustomParam(KEY_CUSTOME_DETAIL);
        // A missing or empty parameter leaves the grid with no rows.
        if (StringUtils.isNotEmpty(detailResultStr)){
            List<MobileRelationItem> dataList = IDIJSONUtils.jsonCastToList(detailResultStr, MobileRelationItem.class);
            IDataModel dataModel = getModel();
            for (MobileRelationItem item:dataList){
                // The index of the new row is used for both values, so items fill rows in list
                // order; two items give rows 0 and 1.
                int rowIndex = dataModel.createNewEntryRow(KEY_ENTRY_DETAIL);
                dataModel.setValue(KEY_FIELD_STATUS,item.getStatus(),rowIndex);
                dataModel.setValue(KEY_FIELD_KEY_FIELD_SHOWTEXT,item.getShowText(),rowIndex);
            }
        }
    }
}
