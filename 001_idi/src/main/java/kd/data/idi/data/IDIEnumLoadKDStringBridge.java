package kd.data.idi.data;

import kd.data.idi.constant.MultiLangEnumBridge;

/**
 * The enum caption bridge under the name the data enums use; see MultiLangEnumBridge.
 */
public class IDIEnumLoadKDStringBridge extends MultiLangEnumBridge {

    public IDIEnumLoadKDStringBridge(String defaultText, String resKey, String project) {
        // Adds no behaviour; all three values go straight to the parent.
        super(defaultText, resKey, project);
    }
}
