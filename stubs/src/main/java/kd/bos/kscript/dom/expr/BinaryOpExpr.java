// Stand-in for the host platform's script language (KScript): left op right (assignments too, with op "=", "+=", ...).
package kd.bos.kscript.dom.expr;

public class BinaryOpExpr extends CodeExpr {
    public String op;
    public CodeExpr left;
    public CodeExpr right;

    public BinaryOpExpr(String op, CodeExpr left, CodeExpr right) {
        this.op = op;
        this.left = left;
        this.right = right;
    }

    @Override
    public String toString() {
        return left + " " + op + " " + right;
    }
}
