package kd.data.idi.constant;

import kd.bos.dataentity.resource.ResManager;

/**
 * Holds the default text and resource key of an enum caption; the text is loaded on each call,
 * so it follows the current language.
 */
public class MultiLangEnumBridge {

    private final String defaultText;

    private final String resKey;

    private final String project;

    /**
     * No null checks; the three values reach ResManager unchanged on every load.
     */
    public MultiLangEnumBridge(String defaultText, String resKey, String project) {
        this.defaultText = defaultText;
        this.resKey = resKey;
        this.project = project;
    }

    /**
     * Loads the localized text; falls back to the default text when no resource is found.
     */
    public String loadKDString() {
        // The empty argument array means the text has no placeholders to fill.
        return ResManager.loadKDString(defaultText, resKey, project, new Object[0]);
    }
}
