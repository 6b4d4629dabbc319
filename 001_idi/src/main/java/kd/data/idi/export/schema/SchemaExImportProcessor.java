/*
 * Registers a DynamicExSchema, built from the inherited dynMaps and primaryKeyValues, in the
 * processor's export/import list.
 */
package kd.data.idi.export.schema;

import java.util.List;

import kd.data.idi.export.DynamicExImport;
import kd.data.idi.export.DynamicExImportProcessor;

public class SchemaExImportProcessor extends DynamicExImportProcessor {
    public SchemaExImportProcessor(Object[] primaryKeyValues) {
        super(primaryKeyValues);
    }

    @Override
    protected void setExImportList(List<DynamicExImport> exImportList) {
        exImportList.add( new DynamicExSchema(dynMaps, primaryKeyValues));
    }
}
