// Stand-in for the host platform: raised before one imported row is saved: its source values; a
// plug-in may cancel the row with messages.
package kd.bos.entity.datamodel.events;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.events.CancelEventArgs;

public class BeforeImportDataEventArgs extends CancelEventArgs {

    private static final long serialVersionUID = 1L;

    private final Map<String, Object> sourceData;
    private final List<String> cancelMessages = new ArrayList<>();

    public BeforeImportDataEventArgs(Object source, Map<String, Object> sourceData) {
        super(source);
        this.sourceData = sourceData;
    }

    public Map<String, Object> getSourceData() {
        return sourceData;
    }

    /** The row and column index locate the message in the import file. */
    public void addCancelMessage(int rowIndex, int columnIndex, String message) {
        cancelMessages.add(message);
    }

    public List<String> getCancelMessages() {
        return cancelMessages;
    }
}
