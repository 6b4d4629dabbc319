// Stand-in for the host platform: the button the user pressed in a confirm box (Yes stands for
// OK too, No for Cancel); getValue() is the key of a custom button caption.
package kd.bos.form;

public enum MessageBoxResult {
    Yes(6),
    No(7);

    private final int value;

    MessageBoxResult(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
