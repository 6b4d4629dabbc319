// Stand-in for the host platform: the base of a bill or basedata form plug-in; it also hears of
// each row being imported.
package kd.bos.base;

import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractBasePlugIn extends AbstractFormPlugin {

    public void beforeImportData(BeforeImportDataEventArgs e) {
    }
}
