// Stand-in for the host platform: the grid of an entry: its selected rows (selecting moves the
// entry's current row) and its select-rows listeners; userSelectRows() plays the user's selection.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.form.control.events.SelectRowsEvent;
import kd.bos.form.control.events.SelectRowsEventListener;

public class EntryGrid extends AbstractGrid {

    private int[] selectedRows = new int[0];
    private final List<SelectRowsEventListener> selectRowsListeners = new ArrayList<>();

    public void addSelectRowsListener(SelectRowsEventListener listener) {
        addOnce(selectRowsListeners, listener);
    }

    public void selectRows(int row) {
        selectRows(row < 0 ? new int[0] : new int[] {row}, row);
    }

    public void selectRows(int[] rows, int focusRow) {
        selectedRows = rows.clone();
        if (focusRow >= 0 && focusRow < getView().getModel().getEntryRowCount(getKey())) {
            getView().getModel().setEntryCurrentRowIndex(getKey(), focusRow);
        }
    }

    public int[] getSelectRows() {
        return selectedRows.clone();
    }

    public EntryState getEntryState() {
        return new EntryState(selectedRows);
    }

    /** Stand-in only: the user selects these rows; the listeners get the old and new selection. */
    public void userSelectRows(int... rows) {
        List<Integer> oldRows = Arrays.stream(selectedRows).boxed().collect(Collectors.toList());
        selectRows(rows, rows.length > 0 ? rows[0] : -1);
        List<Integer> newRows = Arrays.stream(rows).boxed().collect(Collectors.toList());
        SelectRowsEvent evt = new SelectRowsEvent(this, oldRows, newRows);
        for (SelectRowsEventListener l : new ArrayList<>(selectRowsListeners)) {
            l.selectRowsChange(evt);
        }
    }
}
