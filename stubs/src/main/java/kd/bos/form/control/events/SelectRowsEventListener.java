// Stand-in for the host platform: receives changes of the selected rows of a grid.
package kd.bos.form.control.events;

public interface SelectRowsEventListener {

    default void selectRowsChange(SelectRowsEvent evt) {
    }
}
