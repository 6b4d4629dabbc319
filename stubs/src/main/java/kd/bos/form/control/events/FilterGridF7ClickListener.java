// Stand-in for the host platform: receives F7 clicks on the value cell of a filter grid row.
package kd.bos.form.control.events;

public interface FilterGridF7ClickListener {

    default void filterGridF7Click(FilterGridF7ClickEvent evt) {
    }
}
