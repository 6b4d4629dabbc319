// Stand-in for the host platform: a compare type offered for a filter field (id and caption).
package kd.bos.entity.filter;

import java.io.Serializable;

import kd.bos.dataentity.entity.LocaleString;

public class CompareType implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private LocaleString name;

    public CompareType(String id, LocaleString name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return id;
    }
}
