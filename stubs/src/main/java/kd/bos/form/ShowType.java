// Stand-in for the host platform: how a form is shown (modal dialog, floating, new main tab).
package kd.bos.form;

public enum ShowType {
    Modal,
    Floating,
    MainNewTabPage
}
