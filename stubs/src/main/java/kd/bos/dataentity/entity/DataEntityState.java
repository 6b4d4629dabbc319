// Stand-in for the host platform: the state of a data entity; whether it came from the store is
// not tracked here (the store saves by primary key).
package kd.bos.dataentity.entity;

import java.io.Serializable;

public class DataEntityState implements Serializable {

    private static final long serialVersionUID = 1L;

    public void setFromDatabase(boolean fromDatabase) {
    }
}
