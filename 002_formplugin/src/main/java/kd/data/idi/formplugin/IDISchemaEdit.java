/*
 * Checks each imported schema row before it is written. A rule_tag value starting with ERROR:
 * cancels the row with a message, prefixed by the row's number when one is present, and the rule
 * value of every row is overwritten with a single space.
 */
package kd.data.idi.formplugin;

import java.util.Map;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.util.StringUtils;

public class IDISchemaEdit extends AbstractBasePlugIn {

    public void beforeImportData(BeforeImportDataEventArgs e) {
        Map<String, Object> sourceData = e.getSourceData();
        Object val = sourceData.get("rule_tag");
        if (val != null) {
            String value = (String)val;
            if (value.startsWith("ERROR:")) {
                // 结构有误
                e.setCancel(true);
                String number = (String)sourceData.get("number");
                // Example: number S01 with tag ERROR:x gives the message S01 - ERROR:x, while an
                // empty number gives just ERROR:x.
                String cancelMessage = StringUtils.isEmpty(number) ? value : number + " - " + value;
                e.addCancelMessage(0, 0, cancelMessage);
            }
        }
        sourceData.put("rule", " ");
    }

}
