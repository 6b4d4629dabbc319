// Stand-in for the host platform: the kind of confirm box.
package kd.bos.form;

public enum ConfirmTypes {
    Default
}
