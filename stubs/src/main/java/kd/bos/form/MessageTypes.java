// Stand-in for the host platform: the kind of message box.
package kd.bos.form;

public enum MessageTypes {
    Default
}
