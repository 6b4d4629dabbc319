// Stand-in for the host platform: a list form (a FormView over the listed bill type) with its list
// control "billlistap"; operations work on the rows selected there.
package kd.bos.list;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.form.FormView;
import kd.bos.form.events.AfterQueryOfExportEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.plugin.AbstractListPlugin;

/**
 * The first selected row is the focused row. The list's own events are plain calls: packageData,
 * filterContainerInit, filterContainerBeforeF7Select, exportQuery.
 */
public class ListView extends FormView implements IListView {

    private final BillList billList;

    public ListView(ListShowParameter parameter, AbstractFormPlugin... plugins) {
        super(parameter, plugins);
        this.billList = declareControl("billlistap", BillList.class);
    }

    /** The listed bill type. */
    @Override
    public String getEntityId() {
        String billFormId = ((ListShowParameter) getFormShowParameter()).getBillFormId();
        return billFormId != null ? billFormId : getFormShowParameter().getFormId();
    }

    public ListSelectedRowCollection getSelectedRows() {
        return billList.getSelectedRows();
    }

    @Override
    protected ListSelectedRowCollection selectedRows() {
        return billList.getSelectedRows();
    }

    @Override
    protected ListSelectedRow focusRow() {
        ListSelectedRowCollection rows = billList.getSelectedRows();
        return rows.isEmpty() ? null : rows.get(0);
    }

    @Override
    public void refresh() {
        billList.refresh();
    }

    /** Stand-in only: a page of rows is about to go to the client. */
    public void packageData(DynamicObjectCollection pageData) {
        BeforePackageDataEvent e = new BeforePackageDataEvent(this, pageData);
        for (AbstractFormPlugin p : getPlugins()) {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).beforePackageData(e);
            }
        }
    }

    /** Stand-in only: the filter panel is built; the args hold the columns the plug-ins set up. */
    public FilterContainerInitArgs filterContainerInit() {
        FilterContainerInitArgs args = new FilterContainerInitArgs(this);
        for (AbstractFormPlugin p : getPlugins()) {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).filterContainerInit(args);
            }
        }
        return args;
    }

    /** Stand-in only: the user clicks F7 on a filter field; the event holds the filters added. */
    public BeforeFilterF7SelectEvent filterContainerBeforeF7Select(String fieldName) {
        BeforeFilterF7SelectEvent e = new BeforeFilterF7SelectEvent(this, fieldName);
        for (AbstractFormPlugin p : getPlugins()) {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).filterContainerBeforeF7Select(e);
            }
        }
        return e;
    }

    /** Stand-in only: the rows of an export were queried. */
    public void exportQuery(DynamicObject[] rows) {
        AfterQueryOfExportEvent e = new AfterQueryOfExportEvent(this, rows);
        for (AbstractFormPlugin p : getPlugins()) {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).afterQueryOfExport(e);
            }
        }
    }
}
