// Stand-in for the host platform: receives clicks on hyperlink cells of a list.
package kd.bos.form.events;

public interface HyperLinkClickListener {

    default void hyperLinkClick(HyperLinkClickEvent event) {
    }
}
