// Stand-in for the host platform's script language (KScript): !x, -x, +x, ++x, --x, x++, x--.
package kd.bos.kscript.dom.expr;

public class UnaryExpr extends CodeExpr {
    public String op;
    public CodeExpr expr;
    public boolean postfix;

    public UnaryExpr(String op, CodeExpr expr, boolean postfix) {
        this.op = op;
        this.expr = expr;
        this.postfix = postfix;
    }

    @Override
    public String toString() {
        return postfix ? expr + op : op + expr;
    }
}
