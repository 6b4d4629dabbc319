package kd.data.idi.decision.openapi;

import java.util.List;

import kd.data.idi.data.HoverContent;

/**
 * One result row returned by a custom check (microservice or plug-in) as JSON: its status
 * ("green" passes; "alarming" and others fail), the text shown, optional hover rows, and for type
 * "ANCHOR" the client event the row raises when clicked.
 */
public class ApiDecisionResultItem {

    /**
     * Only "green" passes; null and any other value, "alarming" included, count as a failure.
     */
    private String status;

    private String showText;

    /**
     * "ANCHOR" makes the row carry eventName and eventArgs; other values show plain rows.
     */
    private String type;

    /**
     * Read only for rows of type "ANCHOR", together with eventArgs.
     */
    private String eventName;

    private String eventArgs;

    /**
     * Optional; each inner list is one hover row.
     */
    private List<List<HoverContent>> hoverContents;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getShowText() {
        return showText;
    }

    public void setShowText(String showText) {
        this.showText = showText;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getEventName() {
        return eventName;
    }

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    public String getEventArgs() {
        return eventArgs;
    }

    public void setEventArgs(String eventArgs) {
        this.eventArgs = eventArgs;
    }

    public List<List<HoverContent>> getHoverContents() {
        return hoverContents;
    }

    public void setHoverContents(List<List<HoverContent>> hoverContents) {
        this.hoverContents = hoverContents;
    }
}
