/*
 * Exports the chosen decision schemes as text. Each item in the inherited export list turns itself
 * into a string, and the non-empty strings are joined one per line with CRLF. The file name comes
 * from the first scheme's number and the count of schemes.
 */
package kd.data.idi.export.schema;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.data.idi.engine.SchemaExecutorLogger;
import kd.data.idi.export.IDataExImport;

public class SchemaExportBuilder extends SchemaExImportProcessor {
    private final String filename;

    private final StringBuilder sb;

    public SchemaExportBuilder(Object[] primaryKeyValues) {
        super(primaryKeyValues);
        //文件名取第一条方案的编码
        DynamicObject rec = BusinessDataServiceHelper.loadSingleFromCache(primaryKeyValues[0], "idi_schema", "number");
        String number = rec.getString("number");
        // One scheme gives the bare number; three schemes whose first number is S01 give S01_3,
        // and so the file name schema-S01_3.dts.
        this.filename = primaryKeyValues.length == 1 ? number : number + "_" + primaryKeyValues.length;
        sb = new StringBuilder();
    }

    public String build() {
        for (IDataExImport item : exImportList) {
            try {
                String toBase64 = item.exportToString();
                if (StringUtils.isNotEmpty(toBase64)) {
                    sb.append(toBase64).append("\r\n");
                }
            } catch (Exception ex) {
                SchemaExecutorLogger.error("export schema error", ex);
                // A failure in any one item stops the whole export, and its message is wrapped in
                // a localised business exception.
                throw new KDBizException(String.format(ResManager.loadKDString("引出决策方案发生错误：%s。", "SchemaExportBuilder_0", "data-idi-core",
                        new Object[0]), ex.getMessage()));
            }
        }
        return sb.toString();
    }

    public String getExportFileName() {
        return "schema-" + filename + ".dts";
    }

}
