// Stand-in for the host platform's script language (KScript): a literal (number, string, true, false, null).
package kd.bos.kscript.dom.expr;

public class ConstExpr extends CodeExpr {
    public Object value;

    public ConstExpr(Object value) {
        this.value = value;
    }

    @Override
    public String toString() {
        if (value instanceof String) {
            return "\"" + ((String) value).replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
        }
        return String.valueOf(value);
    }
}
