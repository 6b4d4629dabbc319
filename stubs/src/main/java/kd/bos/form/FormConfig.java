// Stand-in for the host platform: the configuration of a form: its caption and, for a list, the
// form that serves as its F7 picker (none is declared on the stand-in).
package kd.bos.form;

import kd.bos.dataentity.entity.LocaleString;

public class FormConfig {

    private LocaleString caption;
    private String f7ListFormId;

    public LocaleString getCaption() {
        return caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public String getF7ListFormId() {
        return f7ListFormId;
    }
}
