// Stand-in for the host platform: receives F7 clicks on basedata fields.
package kd.bos.form.field.events;

public interface BeforeF7SelectListener {

    void beforeF7Select(BeforeF7SelectEvent evt);
}
