// Stand-in for the host platform: rows of an entry were deleted.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

public class AfterDeleteRowEventArgs extends EventObject {

    private static final long serialVersionUID = 1L;

    public AfterDeleteRowEventArgs(Object source) {
        super(source);
    }
}
