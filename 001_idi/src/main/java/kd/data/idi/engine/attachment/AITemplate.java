/*
 * Serializable bean that names a recognition template by id, number and name, with a flag that
 * marks custom templates. AIRecognizerSuccessInfo holds one and includes this toString in its own.
 * The no-argument constructor and the setters let a JSON library rebuild it from stored text.
 */
package kd.data.idi.engine.attachment;

import java.io.Serializable;

/**
 * 识别模板：模板（或识别器、领创模板组）的 id、编码、名称，以及是否为自定义模板
 */
public class AITemplate implements Serializable {

    private static final long serialVersionUID = -3390524853153626404L;

    private Long id;

    private String number;

    private String name;

    /**
     * Custom templates key recognized data by field display name, others by field number.
     */
    private boolean customTemplate;

    /**
     * Used when the object is rebuilt from JSON; each field stays null or false until its setter
     * runs.
     */
    public AITemplate() {
    }

    /**
     * Leaves customTemplate false, so a custom template needs a separate call to
     * setCustomTemplate.
     */
    public AITemplate(Long id, String number, String name) {
        this.id = id;
        this.number = number;
        this.name = name;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isCustomTemplate() {
        return customTemplate;
    }

    public void setCustomTemplate(boolean customTemplate) {
        this.customTemplate = customTemplate;
    }

    @Override
    public String toString() {
        return "AITemplate{id=" + id + ", number='" + number + "', name='" + name + "', customTemplate="
            + customTemplate + '}';
    }
}
