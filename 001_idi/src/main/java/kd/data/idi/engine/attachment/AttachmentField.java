/*
 * Describes one field that recognition can fill: its internal name, the label shown to users,
 * whether it is a table, the template it belongs to and, for a field inside a table, its parent
 * field. Full names and full display names are built by walking up the parent chain and joining
 * each level with a dot, so table columns are addressed by path.
 */
package kd.data.idi.engine.attachment;

import java.io.Serializable;

/**
 * @description 附件字段封装类
 */
public class AttachmentField implements Serializable {
    private static final long serialVersionUID = -7503309279553379287L;

    private String name;                //字段名
    private String displayName;         //字段显示名
    private boolean isTable;            //是否为表格
    private AITemplate template;        //字段所在模板
    private AttachmentField parent;     //父字段 - 表格内字段所需

    public AttachmentField() {
    }

    public AttachmentField(String name, String displayName, boolean isTable) {
        this.name = name;
        this.displayName = displayName;
        this.isTable = isTable;
    }

    public AttachmentField(String name, String displayName, boolean isTable, AITemplate template) {
        this.name = name;
        this.displayName = displayName;
        this.isTable = isTable;
        this.template = template;
    }

    public AttachmentField(String name, String displayName, boolean isTable, AITemplate template, AttachmentField parent) {
        this.name = name;
        this.displayName = displayName;
        this.isTable = isTable;
        this.template = template;
        this.parent = parent;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public boolean isTable() {
        return isTable;
    }

    public void setTable(boolean table) {
        isTable = table;
    }

    public AITemplate getTemplate() {
        return template;
    }

    public void setTemplate(AITemplate template) {
        this.template = template;
    }

    public AttachmentField getParent() {
        return parent;
    }

    public void setParent(AttachmentField parent) {
        this.parent = parent;
    }

    /**
     * Recurses up to the top ancestor first; for a column amount under table field items it
     * returns items.amount, and a field with no parent returns just its name, possibly null. The
     * parent chain must end, since each level calls its parent again.
     */
    public String getFullName() {
        if (parent != null) {
            return getParent().getFullName() + "." + name;
        }
        return name;
    }


    /**
     * Same walk as getFullName but over display names, so labels join the same way.
     */
    public String getFullDisplayName() {
        if (parent != null) {
            return getParent().getFullDisplayName() + "." + displayName;
        }
        return displayName;
    }


}
