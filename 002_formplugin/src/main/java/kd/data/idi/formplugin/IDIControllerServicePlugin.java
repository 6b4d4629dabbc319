/*
 * Shows a confirmation dialog whose title and body come from the caller's custom parameters
 * "title" and "content". On the OK button it returns the string "ok" to the parent view and
 * closes. Closing any other way sends nothing back, so the parent can treat a missing "ok" as a
 * cancel.
 */
package kd.data.idi.formplugin;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * <p> 确认继续对话框：展示标题与内容，点击确定后向父页面返回 ok
 */
public class IDIControllerServicePlugin extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        Label titleLabel = this.getControl("labelap");
        String title = (String) this.getView().getFormShowParameter().getCustomParam("title");
        // Without a title the label keeps its designed text; with the title "Delete" it reads
        // "Delete，确认继续？".
        if (title != null) {
            titleLabel.setText(String.format(ResManager.loadKDString("%s，确认继续？", "IDIControllerServicePlugin_0", "data-idi-formplugin",
                        new Object[0]), title));
        }
        String content = (String) this.getView().getFormShowParameter().getCustomParam("content");
        this.getModel().setValue("textareafield", content);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        if (StringUtils.equals(source.getKey(), "btnok")) {
            this.getView().returnDataToParent("ok");
            this.getView().close();
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok");
    }
}
